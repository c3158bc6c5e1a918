/*
 * Stores a puppet's variant in the entity's persistent data and applies upgrades on behalf of
 * players. applyUpgrade checks the player's technique access, ownership, that the variant actually
 * changes and PuppetTracker's approval. It then drops the replaced upgrade's item at the puppet,
 * writes the new variant to both the entity and the tracker, and sends a
 * ControlledPuppetVisualPacket to installed clients. upgradeStack maps each non-standard variant
 * to its upgrade item, which is what dropUpgradeAt spawns.
 */
package com.evtenor.mechamarurevivalcompat.variant;

import com.evtenor.mechamarurevivalcompat.PuppetTechniqueAccess;
import com.evtenor.mechamarurevivalcompat.init.MechamaruAdditionsItems;
import com.evtenor.mechamarurevivalcompat.network.ControlledPuppetVisualPacket;
import com.evtenor.mechamarurevivalcompat.network.NetworkHandler;
import com.evtenor.mechamarurevivalcompat.puppet.PuppetTracker;

import cursedfate.entity.UltimateMechamaruEntity;
import cursedfate.network.CursedfateModVariables;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class PuppetVariantManager {
    /**
     * STANDARD is stored by removing this key, so an absent or unknown value reads back as
     * STANDARD through byId.
     */
    public static final String VARIANT_TAG = "MechamaruAdditionsPuppetVariant";

    private PuppetVariantManager() {
    }

    public static PuppetVariant variant(Entity entity) {
        if (entity == null) {
            return PuppetVariant.STANDARD;
        }
        return PuppetVariant.byId(entity.getPersistentData().m_128461_(VARIANT_TAG));
    }

    /**
     * A null variant counts as STANDARD and so clears the key.
     */
    public static void setVariant(Entity entity, PuppetVariant variant) {
        if (entity == null) {
            return;
        }
        PuppetVariant safeVariant = safe(variant);
        if (safeVariant == PuppetVariant.STANDARD) {
            entity.getPersistentData().m_128473_(VARIANT_TAG);
        } else {
            entity.getPersistentData().m_128359_(VARIANT_TAG, safeVariant.id());
        }
    }

    /**
     * Reads the variant id PuppetTracker keeps for the player's controlled puppet, not any entity
     * tag.
     */
    public static PuppetVariant controlledVariant(ServerPlayer player) {
        if (player == null) {
            return PuppetVariant.STANDARD;
        }
        return PuppetVariant.byId(PuppetTracker.controlledPuppetVariant(player));
    }

    /**
     * Each refusal returns false; the first three also message the player, while a tracker refusal
     * returns without a message here. Passing STANDARD strips an upgrade: the previous item is
     * dropped and the tag removed.
     */
    public static boolean applyUpgrade(
            ServerPlayer player,
            UltimateMechamaruEntity puppet,
            PuppetVariant variant
    ) {
        if (player == null || puppet == null) {
            return false;
        }
        if (!isPuppetTechnique(player)) {
            player.m_5661_(Component.m_237113_("Puppet upgrades require Puppet Manipulation."), true);
            return false;
        }
        if (!isOwnedBy(puppet, player)) {
            player.m_5661_(Component.m_237113_("That Puppet is not yours."), true);
            return false;
        }

        PuppetVariant safeVariant = safe(variant);
        PuppetVariant previous = variant(puppet);
        if (previous == safeVariant) {
            player.m_5661_(Component.m_237113_("That Puppet already has that upgrade."), true);
            return false;
        }
        if (!PuppetTracker.canApplyVariant(player, puppet.m_20149_(), safeVariant)) {
            return false;
        }

        // Dropping before overwriting hands the replaced upgrade back as an item; when the
        // previous variant is STANDARD its stack is empty and nothing spawns.
        dropUpgradeAtPuppet(puppet, previous);
        setVariant(puppet, safeVariant);
        // The tracker copy is written too so its stored variant matches the entity tag.
        PuppetTracker.setPuppetVariant(player, puppet.m_20149_(), safeVariant.id());
        NetworkHandler.sendToInstalledClients(player, new ControlledPuppetVisualPacket(puppet.m_19879_(), safeVariant.id(), true));
        player.m_5661_(Component.m_237113_("Applied " + safeVariant.displayName() + " Puppet upgrade."), true);
        return true;
    }

    /**
     * STANDARD and null map to the empty stack, which dropUpgradeAt treats as nothing to drop.
     */
    public static ItemStack upgradeStack(PuppetVariant variant) {
        return switch (safe(variant)) {
            case MODELED -> new ItemStack((ItemLike) MechamaruAdditionsItems.MODELED_PUPPET_UPGRADE.get());
            case DRILL -> new ItemStack((ItemLike) MechamaruAdditionsItems.DRILL_PUPPET_UPGRADE.get());
            case SCOUT -> new ItemStack((ItemLike) MechamaruAdditionsItems.SCOUT_PUPPET_UPGRADE.get());
            case REINFORCED -> new ItemStack((ItemLike) MechamaruAdditionsItems.REINFORCED_PUPPET_UPGRADE.get());
            default -> ItemStack.f_41583_;
        };
    }

    /**
     * Does nothing for a null puppet or one not in a ServerLevel, so calls on the client side have
     * no effect.
     */
    public static void dropUpgradeAtPuppet(UltimateMechamaruEntity puppet, PuppetVariant variant) {
        if (puppet == null || !(puppet.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        dropUpgradeAt(level, puppet.m_20185_(), puppet.m_20186_() + puppet.m_20206_() + 0.25D, puppet.m_20189_(), variant);
    }

    /**
     * The empty-stack check makes a STANDARD drop a no-op, so callers need not filter variants
     * first.
     */
    public static void dropUpgradeAt(ServerLevel level, double x, double y, double z, PuppetVariant variant) {
        ItemStack stack = upgradeStack(variant);
        if (level == null || stack.m_41619_()) {
            return;
        }
        ItemEntity item = new ItemEntity(level, x, y, z, stack);
        item.m_32010_(10);
        item.m_20334_(0.0D, 0.08D, 0.0D);
        level.m_7967_(item);
    }

    private static PuppetVariant safe(PuppetVariant variant) {
        return variant == null ? PuppetVariant.STANDARD : variant;
    }

    /**
     * A puppet with no owner belongs to nobody, so the check fails.
     */
    private static boolean isOwnedBy(TamableAnimal tameable, ServerPlayer player) {
        UUID owner = tameable.m_21805_();
        return owner != null && owner.equals(player.m_20148_());
    }

    private static boolean isPuppetTechnique(ServerPlayer player) {
        return PuppetTechniqueAccess.hasPuppetManipulationAccess(player, cursedFateCap(player));
    }

    /**
     * Returns null when the capability is absent; the AtomicReference only carries the value out
     * of the ifPresent lambda.
     */
    private static CursedfateModVariables.PlayerVariables cursedFateCap(ServerPlayer player) {
        AtomicReference<CursedfateModVariables.PlayerVariables> ref = new AtomicReference<>();
        player.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(ref::set);
        return ref.get();
    }
}
