/*
 * Decides whether a player or other entity may use Puppet Manipulation, either natively through
 * the Technique field of the Cursed Fate player capability or as a copied or borrowed technique.
 * The public checks combine capability fields (ability ids, copy and held slots) with reflective
 * calls into optional addon helper classes. Each reflective Method is looked up on first use and
 * cached in a volatile static field, and a failed lookup or call ends in false rather than an
 * exception. For players, copied access is gated by the server config, and native access only
 * counts while the ancient sorcerer relay is not sourcing the technique.
 */
package com.evtenor.mechamarurevivalcompat;

import com.evtenor.mechamarurevivalcompat.config.MechamaruServerConfig;

import cursedfate.network.CursedfateModVariables;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class PuppetTechniqueAccess {
   /**
    * Compared against the capability's Technique and also passed as the source name to the relay's
    * isRelaySource check.
    */
   public static final String PUPPET_TECHNIQUE = "Puppet Manipulation";

   /**
    * Inclusive bounds used by isPuppetAbility, so 44.0 and 49.0 qualify while 43.9 and 49.5 do
    * not.
    */
   private static final double FIRST_PUPPET_ABILITY = 44.0D;
   private static final double LAST_PUPPET_ABILITY = 49.0D;
   /**
    * Loaded with Class.forName; when the addon is absent the resulting ClassNotFoundException is
    * caught and the check yields false.
    */
   private static final String ANCIENT_PUPPET_HELPER = "com.cursedfate.ancientsorcerer.helpers.AncientPuppetCompatibilityHelper";
   private static final String ANCIENT_RELAY = "com.cursedfate.ancientsorcerer.procedures.AbilityRelayProcedure";
   private static final String CURSED_PARTNERS_KNOWN = "com.baki.cursedpartnersunleashed.KnownCopiesHelper";
   private static final String CURSED_PARTNERS_ACTIVE = "com.baki.cursedpartnersunleashed.AbilityCopyGetter";

   // Lazily resolved reflective handles into optional addon mods.
   private static volatile Method ancientHasCopiedPuppet;
   /**
    * Kept apart from the ServerPlayer handle because getMethod resolves hasCopiedPuppet by
    * parameter type, so each overload needs its own cache slot.
    */
   private static volatile Method ancientHasCopiedPuppetEntity;
   private static volatile Method ancientAcceptsPuppetTechnique;
   private static volatile Method ancientHasSession;
   private static volatile Method ancientIsRelayExecuting;
   private static volatile Method ancientIsRelaySource;
   private static volatile Method partnersKnownRaw;
   private static volatile Method partnersActiveGet;

   private PuppetTechniqueAccess() {
   }

   public static boolean isNativePuppetManipulation(ServerPlayer player) {
      return isNativePuppetManipulation(cursedFateCap(player));
   }

   /**
    * Exact, case-sensitive match; a null capability counts as not native.
    */
   public static boolean isNativePuppetManipulation(CursedfateModVariables.PlayerVariables cap) {
      return cap != null && "Puppet Manipulation".equals(cap.Technique);
   }

   public static boolean hasPuppetManipulationAccess(ServerPlayer player) {
      return hasPuppetManipulationAccess(player, cursedFateCap(player));
   }

   /**
    * Native access wins only when it is not being relayed; a relayed native technique falls
    * through to the copy checks, which need a non-null player with copied access enabled in
    * config, then any one of three sources: a Cursed Partners known copy, an ancient copied
    * puppet, or an active puppet cast.
    */
   public static boolean hasPuppetManipulationAccess(ServerPlayer player, CursedfateModVariables.PlayerVariables cap) {
      if (isNativePuppetManipulation(cap) && !isNativeBorrowedPuppetManipulation(player, cap)) {
         return true;
      }

      if (player == null || !copiedAccessEnabled(player)) {
         return false;
      }

      return hasCursedPartnersKnownCopy(player)
            || hasAncientCopiedPuppet(player)
            || isActivePuppetManipulationCast(player, cap);
   }

   /**
    * Non-player entities skip both the config gate and the relay check, so a native technique or
    * any copy signal grants access directly.
    */
   public static boolean hasPuppetManipulationAccess(Entity entity, CursedfateModVariables.PlayerVariables cap) {
      if (entity instanceof ServerPlayer player) {
         return hasPuppetManipulationAccess(player, cap);
      }

      return isNativePuppetManipulation(cap)
            || hasBaseCopySignal(cap)
            || hasCursedPartnersKnownCopy(entity)
            || hasAncientCopiedPuppet(entity);
   }

   /**
    * The cast must target ability 44..49 first; afterwards the same native-versus-relayed rule
    * applies, and a borrowed cast counts only when copied access is enabled.
    */
   public static boolean isActivePuppetManipulationCast(ServerPlayer player, CursedfateModVariables.PlayerVariables cap) {
      if (cap == null || !isPuppetAbility(cap.AbilityToCast)) {
         return false;
      }

      boolean borrowed = hasBorrowedPuppetManipulationSignal(player, cap);
      if (isNativePuppetManipulation(cap) && !isNativeBorrowedPuppetManipulation(player, cap)) {
         return true;
      }

      if (player == null || !copiedAccessEnabled(player)) {
         return false;
      }

      return borrowed;
   }

   /**
    * Same condition as the native branch of the access checks: a native technique that is not
    * currently relayed.
    */
   public static boolean shouldApplyHeavenlyRestriction(ServerPlayer player, CursedfateModVariables.PlayerVariables cap) {
      return isNativePuppetManipulation(cap) && !isNativeBorrowedPuppetManipulation(player, cap);
   }

   public static boolean isPuppetAbility(double abilityId) {
      return abilityId >= FIRST_PUPPET_ABILITY && abilityId <= LAST_PUPPET_ABILITY;
   }

   public static boolean hasBaseCopySignal(CursedfateModVariables.PlayerVariables cap) {
      // && binds tighter than ||, so a CopyId in range suffices alone; otherwise AbilityToCast
      // must be in range with CopyNumHeld above zero, e.g. CopyId 0, AbilityToCast 45, CopyNumHeld
      // 2 gives true.
      return cap != null && (isPuppetAbility(cap.CopyId) || isPuppetAbility(cap.AbilityToCast) && cap.CopyNumHeld > 0.0D);
   }

   // Prefers the held copy slot, then the held ability slot; 0 when neither is in 1..22.
   public static int activeTransferSlot(CursedfateModVariables.PlayerVariables cap) {
      if (cap == null) {
         return 0;
      }

      // The cast truncates, so 3.7 becomes slot 3; with CopyNumHeld 0 and AbilityNumHeld 5 the
      // result is 5.
      int copySlot = (int) cap.CopyNumHeld;
      if (copySlot >= 1 && copySlot <= 22) {
         return copySlot;
      }

      int heldSlot = (int) cap.AbilityNumHeld;
      return heldSlot >= 1 && heldSlot <= 22 ? heldSlot : 0;
   }

   /**
    * True if any of four independent signals reports a puppet ability; evaluation stops at the
    * first one that does.
    */
   private static boolean hasBorrowedPuppetManipulationSignal(ServerPlayer player, CursedfateModVariables.PlayerVariables cap) {
      return hasBaseCopySignal(cap)
            || hasCursedPartnersActiveCopy(player)
            || isAncientActivePuppetRelay(player)
            || hasGenericCopyTechniqueMarker(cap);
   }

   // The technique reads as native, but is actually being relayed through the ancient sorcerer addon.
   private static boolean isNativeBorrowedPuppetManipulation(ServerPlayer player, CursedfateModVariables.PlayerVariables cap) {
      return isNativePuppetManipulation(cap) && isAncientActivePuppetRelay(player);
   }

   private static boolean copiedAccessEnabled(ServerPlayer player) {
      if (player == null) {
         return false;
      }

      try {
         // Any RuntimeException while reading the config is treated as copied access being
         // disabled.
         return MechamaruServerConfig.get(player.m_284548_()).allowCopiedPuppetManipulation();
      } catch (RuntimeException ignored) {
         return false;
      }
   }

   private static boolean hasAncientCopiedPuppet(ServerPlayer player) {
      try {
         // The volatile field is read once into a local; concurrent first calls may each look up
         // the method and store an equivalent handle.
         Method method = ancientAcceptsPuppetTechnique;
         if (method == null) {
            Class<?> helper = Class.forName(ANCIENT_PUPPET_HELPER);
            method = helper.getMethod("acceptsPuppetTechnique", ServerPlayer.class);
            ancientAcceptsPuppetTechnique = method;
         }

         return Boolean.TRUE.equals(method.invoke(null, player));
      } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
         // When acceptsPuppetTechnique is missing or throws, the narrower hasCopiedPuppet check is
         // tried instead.
         return hasAncientCopiedPuppet((Entity) player);
      }
   }

   private static boolean hasAncientCopiedPuppet(Entity entity) {
      try {
         // The runtime type of the entity chooses both the cached handle and the parameter type
         // used for lookup.
         Method method = entity instanceof ServerPlayer ? ancientHasCopiedPuppet : ancientHasCopiedPuppetEntity;
         if (method == null) {
            Class<?> helper = Class.forName(ANCIENT_PUPPET_HELPER);
            Class<?> argument = entity instanceof ServerPlayer ? ServerPlayer.class : Entity.class;
            method = helper.getMethod("hasCopiedPuppet", argument);
            if (entity instanceof ServerPlayer) {
               ancientHasCopiedPuppet = method;
            } else {
               ancientHasCopiedPuppetEntity = method;
            }
         }

         return Boolean.TRUE.equals(method.invoke(null, entity));
      } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
         return false;
      }
   }

   private static boolean isAncientActivePuppetRelay(ServerPlayer player) {
      if (player == null) {
         return false;
      }

      try {
         Method hasSession = ancientHasSession;
         if (hasSession == null) {
            Class<?> relay = Class.forName(ANCIENT_RELAY);
            hasSession = relay.getMethod("hasSession", Entity.class);
            ancientHasSession = hasSession;
         }

         Method executing = ancientIsRelayExecuting;
         if (executing == null) {
            Class<?> relay = Class.forName(ANCIENT_RELAY);
            executing = relay.getMethod("isRelayExecuting", Entity.class);
            ancientIsRelayExecuting = executing;
         }

         // The player must have a relay session or a relay in progress; only then is the relay
         // source compared against the puppet technique.
         if (!Boolean.TRUE.equals(hasSession.invoke(null, player))
               && !Boolean.TRUE.equals(executing.invoke(null, player))) {
            return false;
         }

         Method source = ancientIsRelaySource;
         if (source == null) {
            Class<?> relay = Class.forName(ANCIENT_RELAY);
            source = relay.getMethod("isRelaySource", Entity.class, String.class);
            ancientIsRelaySource = source;
         }

         return Boolean.TRUE.equals(source.invoke(null, player, PUPPET_TECHNIQUE));
      } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
         return false;
      }
   }

   private static boolean hasCursedPartnersKnownCopy(Entity entity) {
      try {
         Method method = partnersKnownRaw;
         if (method == null) {
            Class<?> helper = Class.forName(CURSED_PARTNERS_KNOWN);
            method = helper.getMethod("getRaw", Entity.class);
            partnersKnownRaw = method;
         }

         Object raw = method.invoke(null, entity);
         // Any non-String result, including null, counts as no known copy.
         return raw instanceof String text && containsPuppetAbility(text);
      } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
         return false;
      }
   }

   private static boolean hasCursedPartnersActiveCopy(ServerPlayer player) {
      if (player == null) {
         return false;
      }

      try {
         Method method = partnersActiveGet;
         if (method == null) {
            Class<?> helper = Class.forName(CURSED_PARTNERS_ACTIVE);
            method = helper.getMethod("get", UUID.class);
            partnersActiveGet = method;
         }

         Object value = method.invoke(null, player.m_20148_());
         // The addon's result must be a Number in the puppet range; anything else, including null,
         // is false.
         return value instanceof Number number && isPuppetAbility(number.doubleValue());
      } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
         return false;
      }
   }

   private static boolean hasGenericCopyTechniqueMarker(CursedfateModVariables.PlayerVariables cap) {
      if (cap == null || !isPuppetAbility(cap.AbilityToCast)) {
         return false;
      }

      // A null technique becomes empty and matches nothing; matching ignores case, so "Ancient
      // Copy" matches on two markers.
      String technique = cap.Technique == null ? "" : cap.Technique.toLowerCase(Locale.ROOT);
      return technique.contains("copy")
            || technique.contains("partner")
            || technique.contains("yuta")
            || technique.contains("ancient");
   }

   // Checks every number found in the raw text for a puppet ability id.
   private static boolean containsPuppetAbility(String raw) {
      if (raw == null || raw.isBlank()) {
         return false;
      }

      // Runs of characters other than digits and dots split the text, e.g. "12,45;3" gives 12, 45
      // and 3, and 45 matches; a leading separator yields an empty first part, which is skipped.
      for (String part : raw.split("[^0-9.]+")) {
         if (part.isBlank()) {
            continue;
         }

         try {
            // Fragments like "1.2.3" fail to parse and are skipped by the catch instead of ending
            // the scan.
            if (isPuppetAbility(Double.parseDouble(part))) {
               return true;
            }
         } catch (NumberFormatException ignored) {
         }
      }

      return false;
   }

   public static CursedfateModVariables.PlayerVariables cursedFateCap(Entity entity) {
      if (entity == null) {
         return null;
      }

      // The lambda cannot assign a local, so the reference holds the capability; it stays null
      // when the capability is absent.
      AtomicReference<CursedfateModVariables.PlayerVariables> ref = new AtomicReference<>();
      entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .ifPresent(ref::set);
      return ref.get();
   }
}
