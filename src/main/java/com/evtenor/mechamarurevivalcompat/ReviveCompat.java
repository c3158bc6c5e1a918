/*
 * Lets two optional revive mods, reached only through reflection, have a player's downed state
 * captured, restored, cleared or started without a compile-time dependency on either mod. capture
 * serializes each loaded mod's per-player data into a StoredState, and save and load turn that
 * into one CompoundTag with a fixed key per mod. apply writes a state back and clears a mod's data
 * when the state has no section for it. Every reflective step goes through call or callStatic, and
 * the wrapping methods catch ReflectiveOperationException and LinkageError, so an absent class or
 * method yields false, null or no change. Public entry points touch a mod only after ModList
 * reports it loaded.
 */
package com.evtenor.mechamarurevivalcompat;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;

/**
 * Holds static methods only; the private constructor keeps it from being instantiated.
 */
public final class ReviveCompat {
    private static final String PLAYER_REVIVE = "playerrevive";
    private static final String HARDCORE_REVIVAL = "hardcorerevival";
    private static final String PLAYER_REVIVE_TAG = "PlayerRevive";
    private static final String HARDCORE_REVIVAL_TAG = "HardcoreRevival";
    /**
     * Extra key written inside the PlayerRevive section, because downedTime is read separately
     * from serializeNBT and written back to a field in applyPlayerRevive.
     */
    private static final String PLAYER_REVIVE_DOWNED_TIME = "MechamaruAdditionsDownedTime";

    private ReviveCompat() {
    }

    /**
     * A mod that is not loaded, or whose capture returns null, leaves its section out, and apply
     * later reads that absence as a request to clear that mod.
     */
    public static StoredState capture(Player player) {
        CompoundTag tag = new CompoundTag();

        if (isPlayerReviveLoaded()) {
            CompoundTag playerRevive = capturePlayerRevive(player);
            if (playerRevive != null) {
                tag.m_128365_(PLAYER_REVIVE_TAG, playerRevive);
            }
        }

        if (isHardcoreRevivalLoaded()) {
            CompoundTag hardcoreRevival = captureHardcoreRevival(player);
            if (hardcoreRevival != null) {
                tag.m_128365_(HARDCORE_REVIVAL_TAG, hardcoreRevival);
            }
        }

        // Passing through load copies each section again, so the returned state shares no tag with
        // the one built here.
        return StoredState.load(tag);
    }

    public static void apply(Player player, StoredState state) {
        // A null state is treated as empty, which clears every loaded mod's data.
        StoredState safeState = state == null ? StoredState.empty() : state;

        if (isPlayerReviveLoaded()) {
            // A missing section clears the mod's state rather than leaving it as it is.
            if (safeState.hasPlayerRevive()) {
                applyPlayerRevive(player, safeState.playerRevive());
            } else {
                clearPlayerRevive(player);
            }
        }

        if (isHardcoreRevivalLoaded()) {
            if (safeState.hasHardcoreRevival()) {
                applyHardcoreRevival(player, safeState.hardcoreRevival());
            } else {
                clearHardcoreRevival(player);
            }
        }
    }

    public static void clear(Player player) {
        clearPlayerRevive(player);
        clearHardcoreRevival(player);
    }

    public static boolean hasSupportedReviveMod() {
        return isPlayerReviveLoaded() || isHardcoreRevivalLoaded();
    }

    /**
     * True whenever PlayerRevive is loaded, whether or not Hardcore Revival is.
     */
    public static boolean canHandleDeathEventKnockdown() {
        return isPlayerReviveLoaded();
    }

    public static boolean isAnyDowned(Player player) {
        return isPlayerReviveBleeding(player) || isHardcoreRevivalKnockedOut(player);
    }

    public static boolean isPlayerReviveBleedOutImminent(Player player) {
        if (!isPlayerReviveLoaded()) {
            return false;
        }

        try {
            Object bleeding = playerReviveBleeding(player);
            // True only if bleeding and not revived and timeLeft is at most 1; for example
            // timeLeft 1 gives true and 2 gives false. intMethod gives 0 for a non-number, which
            // also counts as at most 1.
            return bleeding != null
                    && booleanMethod(bleeding, "isBleeding")
                    && !booleanMethod(bleeding, "revived")
                    && intMethod(bleeding, "timeLeft") <= 1;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    public static boolean downPlayer(Player player, DamageSource source) {
        boolean downed = false;

        if (isPlayerReviveLoaded()) {
            // The non-short-circuit |= makes both mods attempt a knockdown even when the first
            // succeeds.
            downed |= startPlayerReviveBleeding(player, source);
        }

        if (isHardcoreRevivalLoaded()) {
            downed |= startHardcoreRevivalKnockout(player, source);
        }

        // Once either mod reports the player downed, a value of zero or below from m_21223_ is
        // raised to 1.0 with m_21153_.
        if (downed && player.m_21223_() <= 0.0F) {
            player.m_21153_(1.0F);
        }

        return downed;
    }

    public static boolean isPlayerReviveLoaded() {
        return ModList.get().isLoaded(PLAYER_REVIVE);
    }

    public static boolean isHardcoreRevivalLoaded() {
        return ModList.get().isLoaded(HARDCORE_REVIVAL);
    }

    public static boolean isPlayerReviveBleeding(Player player) {
        if (!isPlayerReviveLoaded()) {
            return false;
        }

        try {
            Object bleeding = playerReviveBleeding(player);
            return bleeding != null && booleanMethod(bleeding, "isBleeding");
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    public static boolean isHardcoreRevivalKnockedOut(Player player) {
        if (!isHardcoreRevivalLoaded()) {
            return false;
        }

        try {
            // Class and method are looked up by name on each call; nothing is cached.
            Object data = callStatic("net.blay09.mods.hardcorerevival.HardcoreRevival", "getRevivalData", new Class[]{Entity.class}, player);
            return data != null && booleanMethod(data, "isKnockedOut");
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    private static CompoundTag capturePlayerRevive(Player player) {
        try {
            Object bleeding = playerReviveBleeding(player);
            Object tag = bleeding == null ? null : call(bleeding, "serializeNBT");
            // Anything other than a CompoundTag, including a null bleeding object, gives null and
            // so no PlayerRevive section.
            if (!(tag instanceof CompoundTag compound)) {
                return null;
            }

            // The downed-time key is added to a copy, so the tag the mod returned is not changed.
            CompoundTag copy = compound.m_6426_();
            copy.m_128405_(PLAYER_REVIVE_DOWNED_TIME, intMethod(bleeding, "downedTime"));
            return copy;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    private static void applyPlayerRevive(Player player, CompoundTag tag) {
        try {
            Object bleeding = playerReviveBleeding(player);
            if (bleeding == null) {
                return;
            }

            // Removes the player as a helper of others and empties this player's own helper
            // collection before deserializing a copy, so the stored tag stays unchanged and can be
            // applied again.
            removePlayerReviveAsHelper(player);
            clearPlayerReviveHelpers(bleeding);
            CompoundTag applied = tag.m_6426_();
            call(bleeding, "deserializeNBT", new Class[]{CompoundTag.class}, applied);

            // The branch follows the state after deserialization: still bleeding restores
            // downedTime from the extra key, sets the persistent flag and forces the swimming
            // pose; otherwise the player is revived, the flag removed and the forced pose cleared.
            boolean isBleeding = booleanMethod(bleeding, "isBleeding");
            if (isBleeding) {
                setIntFieldIfPresent(bleeding, "downedTime", applied.m_128451_(PLAYER_REVIVE_DOWNED_TIME));
                player.getPersistentData().m_128379_("playerrevive:bleeding", true);
                player.setForcedPose(Pose.SWIMMING);
            } else {
                clearPlayerReviveHelpers(bleeding);
                call(bleeding, "revive");
                player.getPersistentData().m_128473_("playerrevive:bleeding");
                player.setForcedPose(null);
            }
            // The update packet is sent in both branches.
            sendPlayerReviveUpdate(player);
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
    }

    private static void clearPlayerRevive(Player player) {
        if (!isPlayerReviveLoaded()) {
            return;
        }

        try {
            Object bleeding = playerReviveBleeding(player);
            // Runs even when there is no bleeding object, so the player stops helping anyone else
            // in every case.
            removePlayerReviveAsHelper(player);
            if (bleeding != null) {
                clearPlayerReviveHelpers(bleeding);
                call(bleeding, "revive");
            }
            player.getPersistentData().m_128473_("playerrevive:bleeding");
            player.setForcedPose(null);
            sendPlayerReviveUpdate(player);
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
    }

    private static boolean startPlayerReviveBleeding(Player player, DamageSource source) {
        try {
            removePlayerReviveAsHelper(player);
            // Success is checked by asking isPlayerReviveBleeding afterwards, not by trusting this
            // call.
            callStatic("team.creative.playerrevive.server.PlayerReviveServer", "startBleeding", new Class[]{Player.class, DamageSource.class}, player, source);
            // Health is set from the configured bleeding health, passed through Mth.m_14036_ with
            // the bounds 1.0 and m_21233_.
            player.m_21153_(Mth.m_14036_(playerReviveBleedingHealth(), 1.0F, player.m_21233_()));
            player.setForcedPose(Pose.SWIMMING);
            return isPlayerReviveBleeding(player);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Follows CONFIG, then bleeding, then bleedingHealth through fields found anywhere up each
     * class hierarchy; a missing link, a null value, a non-number or any reflective, security or
     * linkage failure gives 10.0.
     */
    private static float playerReviveBleedingHealth() {
        try {
            Class<?> playerRevive = Class.forName("team.creative.playerrevive.PlayerRevive");
            Field configField = findField(playerRevive, "CONFIG");
            if (configField == null) {
                return 10.0F;
            }
            configField.setAccessible(true);
            Object config = configField.get(null);

            Field bleedingField = config == null ? null : findField(config.getClass(), "bleeding");
            if (bleedingField == null) {
                return 10.0F;
            }
            bleedingField.setAccessible(true);
            Object bleeding = bleedingField.get(config);

            Field healthField = bleeding == null ? null : findField(bleeding.getClass(), "bleedingHealth");
            if (healthField == null) {
                return 10.0F;
            }
            healthField.setAccessible(true);
            Object value = healthField.get(bleeding);
            return value instanceof Number number ? number.floatValue() : 10.0F;
        } catch (ReflectiveOperationException | SecurityException | LinkageError ignored) {
            return 10.0F;
        }
    }

    private static boolean startHardcoreRevivalKnockout(Player player, DamageSource source) {
        try {
            // Health at or below 1.0 is set to 1.0 before the knockout call.
            if (player.m_21223_() <= 1.0F) {
                player.m_21153_(1.0F);
            }

            Object manager = callStatic("net.blay09.mods.hardcorerevival.HardcoreRevival", "getManager", new Class[0]);
            if (manager == null) {
                return false;
            }

            call(manager, "knockout", new Class[]{Player.class, DamageSource.class}, player, source);
            // As with PlayerRevive, success is confirmed by querying the mod afterwards.
            return isHardcoreRevivalKnockedOut(player);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    private static void removePlayerReviveAsHelper(Player player) throws ReflectiveOperationException {
        callStatic("team.creative.playerrevive.server.PlayerReviveServer", "removePlayerAsHelper", new Class[]{Player.class}, player);
    }

    private static void clearPlayerReviveHelpers(Object bleeding) throws ReflectiveOperationException {
        Object revivingPlayers = call(bleeding, "revivingPlayers");
        // The helper collection is cleared in place, and only when revivingPlayers returns a
        // Collection; any other result leaves it untouched.
        if (revivingPlayers instanceof Collection<?> helpers) {
            helpers.clear();
        }
    }

    private static void sendPlayerReviveUpdate(Player player) throws ReflectiveOperationException {
        callStatic("team.creative.playerrevive.server.PlayerReviveServer", "sendUpdatePacket", new Class[]{Player.class}, player);
    }

    private static Object playerReviveBleeding(Player player) throws ReflectiveOperationException {
        return callStatic("team.creative.playerrevive.server.PlayerReviveServer", "getBleeding", new Class[]{Player.class}, player);
    }

    private static CompoundTag captureHardcoreRevival(Player player) {
        try {
            Object data = callStatic("net.blay09.mods.hardcorerevival.HardcoreRevival", "getRevivalData", new Class[]{Entity.class}, player);
            Object tag = data == null ? null : call(data, "serialize");
            // Returns a copy so that later changes to the mod's data cannot alter the captured
            // tag.
            return tag instanceof CompoundTag compound ? compound.m_6426_() : null;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    private static void applyHardcoreRevival(Player player, CompoundTag tag) {
        try {
            Object data = callStatic("net.blay09.mods.hardcorerevival.HardcoreRevival", "getRevivalData", new Class[]{Entity.class}, player);
            if (data == null) {
                return;
            }

            // Rescue time and target are cleared both before and after deserialization, so the
            // restored data has no rescue in progress whatever the tag held.
            clearHardcoreRescueState(data);
            call(data, "deserialize", new Class[]{CompoundTag.class}, tag.m_6426_());
            clearHardcoreRescueState(data);
            updateHardcoreRevivalEffects(player);
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
    }

    private static void clearHardcoreRevival(Player player) {
        if (!isHardcoreRevivalLoaded()) {
            return;
        }

        try {
            // Manager and data are fetched separately; reset runs only with a manager, and the
            // rescue state is cleared around it only when data exists.
            Object manager = callStatic("net.blay09.mods.hardcorerevival.HardcoreRevival", "getManager", new Class[0]);
            Object data = callStatic("net.blay09.mods.hardcorerevival.HardcoreRevival", "getRevivalData", new Class[]{Entity.class}, player);
            if (data != null) {
                clearHardcoreRescueState(data);
            }

            if (manager != null) {
                call(manager, "reset", new Class[]{Player.class}, player);
            }
            if (data != null) {
                clearHardcoreRescueState(data);
            }
            player.setForcedPose(null);
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
    }

    private static void updateHardcoreRevivalEffects(Player player) throws ReflectiveOperationException {
        Object manager = callStatic("net.blay09.mods.hardcorerevival.HardcoreRevival", "getManager", new Class[0]);
        if (manager != null) {
            call(manager, "updateKnockoutEffects", new Class[]{Player.class}, player);
        }
    }

    private static void clearHardcoreRescueState(Object data) throws ReflectiveOperationException {
        call(data, "setRescueTime", new Class[]{int.class}, 0);
        // Wrapping null in a one-element array passes a single null argument; a bare null would
        // become the varargs array itself, giving invoke no arguments for a one-parameter method.
        call(data, "setRescueTarget", new Class[]{Player.class}, new Object[]{null});
    }

    private static boolean booleanMethod(Object target, String methodName) throws ReflectiveOperationException {
        Object value = call(target, methodName);
        // A null or non-Boolean result counts as false.
        return value instanceof Boolean result && result;
    }

    private static int intMethod(Object target, String methodName) throws ReflectiveOperationException {
        Object value = call(target, methodName);
        // A null or non-Number result counts as 0.
        return value instanceof Number result ? result.intValue() : 0;
    }

    /**
     * An int field is set with setInt and a field of a Number type is set with the boxed value;
     * any other type is left unchanged, and reflective or security failures are ignored.
     */
    private static void setIntFieldIfPresent(Object target, String fieldName, int value) {
        Field field = findField(target.getClass(), fieldName);
        if (field == null) {
            return;
        }

        try {
            field.setAccessible(true);
            if (field.getType() == int.class) {
                field.setInt(target, value);
            } else if (Number.class.isAssignableFrom(field.getType())) {
                field.set(target, value);
            }
        } catch (ReflectiveOperationException | SecurityException ignored) {
        }
    }

    /**
     * Checks declared fields, private ones included, from the given class up through its
     * superclasses and returns the first match, or null once the chain ends; interfaces are not
     * searched.
     */
    private static Field findField(Class<?> type, String fieldName) {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField(fieldName);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    private static Object call(Object target, String methodName) throws ReflectiveOperationException {
        return call(target, methodName, new Class[0]);
    }

    private static Object call(Object target, String methodName, Class<?>[] parameterTypes, Object... args) throws ReflectiveOperationException {
        // getMethod finds only public methods, inherited ones included, on the target's runtime
        // class.
        Method method = target.getClass().getMethod(methodName, parameterTypes);
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof ReflectiveOperationException reflective) {
                throw reflective;
            }
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw exception;
        }
    }

    private static Object callStatic(String className, String methodName, Class<?>[] parameterTypes, Object... args) throws ReflectiveOperationException {
        // A mod that is not present fails here with ClassNotFoundException, which every caller
        // catches; a null receiver is passed because the target is static.
        Method method = Class.forName(className).getMethod(methodName, parameterTypes);
        try {
            return method.invoke(null, args);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof ReflectiveOperationException reflective) {
                throw reflective;
            }
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw exception;
        }
    }

    /**
     * A null section means the state holds nothing for that mod.
     */
    public record StoredState(CompoundTag playerRevive, CompoundTag hardcoreRevival) {
        public static StoredState empty() {
            return new StoredState(null, null);
        }

        /**
         * Each section is copied into the new tag, so changing the saved tag does not change this
         * record.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            if (playerRevive != null) {
                tag.m_128365_(PLAYER_REVIVE_TAG, playerRevive.m_6426_());
            }
            if (hardcoreRevival != null) {
                tag.m_128365_(HARDCORE_REVIVAL_TAG, hardcoreRevival.m_6426_());
            }
            return tag;
        }

        /**
         * A null tag gives the empty state, which apply turns into clearing each loaded mod.
         */
        public static StoredState load(CompoundTag tag) {
            if (tag == null) {
                return empty();
            }

            // A section is read only when m_128425_ accepts its key with type 10; otherwise it is
            // null. A copy is kept, so the record does not share the caller's tag.
            CompoundTag playerRevive = tag.m_128425_(PLAYER_REVIVE_TAG, 10) ? tag.m_128469_(PLAYER_REVIVE_TAG).m_6426_() : null;
            CompoundTag hardcoreRevival = tag.m_128425_(HARDCORE_REVIVAL_TAG, 10) ? tag.m_128469_(HARDCORE_REVIVAL_TAG).m_6426_() : null;
            return new StoredState(playerRevive, hardcoreRevival);
        }

        public boolean hasPlayerRevive() {
            return playerRevive != null;
        }

        public boolean hasHardcoreRevival() {
            return hardcoreRevival != null;
        }
    }
}
