/*
 * Tracks the puppet variant each client entity should be drawn as while it is controlled, keyed by
 * entity id, plus a separate variant for the local f_91074_. set updates the map and mirrors the
 * variant into the entity's persistent data under a fixed key. That key is removed for STANDARD or
 * on release. variantFor checks the local override first, then the map, and falls back to
 * PuppetVariantManager.
 */
package com.evtenor.mechamarurevivalcompat.client;

import com.evtenor.mechamarurevivalcompat.variant.PuppetVariant;
import com.evtenor.mechamarurevivalcompat.variant.PuppetVariantManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public final class ClientPuppetVariantVisuals {
    private static final Map<Integer, PuppetVariant> CONTROLLED_VARIANTS = new ConcurrentHashMap<>();
    /**
     * STANDARD means no local override; variantFor and isControlled both treat it as inactive.
     */
    private static PuppetVariant localControlledVariant = PuppetVariant.STANDARD;

    private ClientPuppetVariantVisuals() {
    }

    public static void set(int entityId, String variant, boolean controlling) {
        // Negative ids are ignored entirely.
        if (entityId < 0) {
            return;
        }
        if (!controlling) {
            CONTROLLED_VARIANTS.remove(entityId);
            Entity entity = entityById(entityId);
            if (entity != null) {
                // If the entity is not loaded, only the map changes and any existing tag on the
                // entity stays.
                entity.getPersistentData().m_128473_("MechamaruAdditionsPuppetVariant");
            }
            return;
        }
        PuppetVariant safeVariant = PuppetVariant.byId(variant);
        // The entry is stored even when the entity is absent, so variantFor finds it once that id
        // resolves.
        CONTROLLED_VARIANTS.put(entityId, safeVariant);
        Entity entity = entityById(entityId);
        if (entity != null) {
            if (safeVariant == PuppetVariant.STANDARD) {
                entity.getPersistentData().m_128473_("MechamaruAdditionsPuppetVariant");
            } else {
                entity.getPersistentData().m_128359_("MechamaruAdditionsPuppetVariant", safeVariant.id());
            }
        }
    }

    public static PuppetVariant variantFor(Entity entity) {
        if (entity == null) {
            return PuppetVariant.STANDARD;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // A STANDARD local variant does not override, so the local f_91074_ still resolves through
        // the map or the manager.
        if (entity == minecraft.f_91074_ && localControlledVariant != PuppetVariant.STANDARD) {
            return localControlledVariant;
        }
        PuppetVariant controlled = CONTROLLED_VARIANTS.get(entity.m_19879_());
        // Without a map entry, the variant comes from PuppetVariantManager.
        return controlled == null ? PuppetVariantManager.variant(entity) : controlled;
    }

    public static boolean isControlled(Entity entity) {
        Minecraft minecraft = Minecraft.m_91087_();
        return entity != null
                && (CONTROLLED_VARIANTS.containsKey(entity.m_19879_())
                || entity == minecraft.f_91074_ && localControlledVariant != PuppetVariant.STANDARD);
    }

    public static void setLocalControlledVariant(String variant) {
        localControlledVariant = PuppetVariant.byId(variant);
    }

    public static void clear() {
        CONTROLLED_VARIANTS.clear();
        localControlledVariant = PuppetVariant.STANDARD;
    }

    private static Entity entityById(int entityId) {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91073_ == null ? null : minecraft.f_91073_.m_6815_(entityId);
    }
}
