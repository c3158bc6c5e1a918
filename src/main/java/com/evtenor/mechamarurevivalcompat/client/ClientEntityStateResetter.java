/*
 * Applies a server-synced reset to one entity in the client world, looked up by id. It returns
 * silently when there is no world or no matching entity. For a found entity it queues particle
 * cleanup at its position, then applies only the flagged parts of the reset.
 */
package com.evtenor.mechamarurevivalcompat.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

/** Applies a synced entity state reset on the client side. */
public final class ClientEntityStateResetter {
    private ClientEntityStateResetter() {
    }

    public static void reset(int entityId, float health, boolean clearFire, boolean resetDeath, boolean refreshDimensions) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }

        Entity entity = minecraft.f_91073_.m_6815_(entityId);
        if (entity == null) {
            return;
        }

        // Runs for every found entity, whatever the flags are.
        ClientParticleCleaner.queueEntityCleanup(entityId, entity.m_20182_());
        if (clearFire) {
            entity.m_20095_();
            entity.m_7311_(0);
        }

        if (entity instanceof LivingEntity living) {
            if (resetDeath) {
                living.f_20919_ = 0;
                living.f_20916_ = 0;
                living.f_20917_ = 0;
            }
            // Health is raised only when at or below zero, with a floor of 1: a requested 0
            // becomes 1, while 12.5 stays 12.5.
            if (resetDeath && living.m_21223_() <= 0.0F) {
                living.m_21153_(Math.max(1.0F, health));
            }
            // The forced pose is cleared and the pose set to STANDING before the dimension
            // refresh, so the refresh works from the standing pose. Entities that are not living
            // only get the dimension refresh.
            if (refreshDimensions && living instanceof Player player) {
                player.setForcedPose(null);
                player.m_20124_(Pose.STANDING);
            }
            if (refreshDimensions) {
                living.m_6210_();
            }
        } else if (refreshDimensions) {
            entity.m_6210_();
        }
    }
}
