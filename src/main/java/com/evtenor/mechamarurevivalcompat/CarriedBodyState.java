/*
 * Tracks whether a PlayerCloneEntity counts as a carried body by combining a flag in the entity's
 * persistent data with two static sets, one keyed by entity id and one by UUID. apply updates the
 * flag and the sets together, while setClientState and clearClientState change only the sets.
 */
package com.evtenor.mechamarurevivalcompat;

import cursedfate.entity.PlayerCloneEntity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;

public final class CarriedBodyState {
    public static final String CARRIED_BODY_TAG = "MechamaruAdditionsCarriedParkedBody";

    /**
     * Both sets are static concurrent key sets shared by every caller, and their entries stay
     * until they are removed one by one or clearClientState empties them.
     */
    private static final Set<Integer> CLIENT_ENTITY_IDS = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> CLIENT_ENTITY_UUIDS = ConcurrentHashMap.newKeySet();

    private CarriedBodyState() {}

    public static boolean isCarried(Entity entity) {
        if (!(entity instanceof PlayerCloneEntity)) {
            return false;
        }
        // Any one of the three sources is enough, so a clone found only in the UUID set still
        // reads as carried even when its numeric id is not recorded.
        return entity.getPersistentData().m_128471_(CARRIED_BODY_TAG)
                || CLIENT_ENTITY_IDS.contains(entity.m_19879_())
                || CLIENT_ENTITY_UUIDS.contains(entity.m_20148_());
    }

    public static void setClientState(int entityId, UUID entityUuid, boolean carried) {
        if (carried) {
            // Negative ids are not recorded when marking a body as carried, but the removal path
            // below tries the id whatever its sign.
            if (entityId >= 0) {
                CLIENT_ENTITY_IDS.add(entityId);
            }
            if (entityUuid != null) {
                CLIENT_ENTITY_UUIDS.add(entityUuid);
            }
            return;
        }

        CLIENT_ENTITY_IDS.remove(entityId);
        if (entityUuid != null) {
            CLIENT_ENTITY_UUIDS.remove(entityUuid);
        }
    }

    public static void clearClientState() {
        CLIENT_ENTITY_IDS.clear();
        CLIENT_ENTITY_UUIDS.clear();
    }

    public static void apply(Entity entity, boolean carried) {
        if (!(entity instanceof PlayerCloneEntity)) {
            return;
        }
        setClientState(entity.m_19879_(), entity.m_20148_(), carried);
        if (carried) {
            entity.getPersistentData().m_128379_(CARRIED_BODY_TAG, true);
        } else {
            entity.getPersistentData().m_128473_(CARRIED_BODY_TAG);
        }
    }
}
