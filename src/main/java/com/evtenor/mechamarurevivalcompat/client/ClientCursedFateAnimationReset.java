/*
 * Replaces the cursedfate "player_animation" layer's current animation on a client player with the
 * animation registered as cursedfate "emptyanimation". The entity is looked up by id in the client
 * level. Every player-animation library type and method is reached through reflection, so this
 * class needs no compile-time link to that library. The player's associated data, the layer, and
 * the registered animation are each fetched in turn, and any null among them ends the call with no
 * change. The animation is then wrapped in a KeyframeAnimationPlayer and set on the layer.
 */
package com.evtenor.mechamarurevivalcompat.client;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public final class ClientCursedFateAnimationReset {
    private ClientCursedFateAnimationReset() {
    }

    /**
     * Returns silently when no client level is loaded or the id does not resolve to an
     * AbstractClientPlayer.
     */
    public static void clear(int entityId) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        Entity entity = minecraft.f_91073_.m_6815_(entityId);
        if (!(entity instanceof AbstractClientPlayer player)) {
            return;
        }

        try {
            Class<?> accessType = Class.forName("dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess");
            Method dataGetter = accessType.getMethod("getPlayerAssociatedData", AbstractClientPlayer.class);
            Object data = dataGetter.invoke(null, player);
            if (data == null) {
                return;
            }
            ResourceLocation layerId = new ResourceLocation("cursedfate", "player_animation");
            // "get" is looked up on the runtime class of the data object, since its type is never
            // named here.
            Object layer = data.getClass().getMethod("get", ResourceLocation.class).invoke(data, layerId);
            if (layer == null) {
                return;
            }
            Class<?> registryType = Class.forName("dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry");
            Object animation = registryType.getMethod("getAnimation", ResourceLocation.class)
                    .invoke(null, new ResourceLocation("cursedfate", "emptyanimation"));
            if (animation == null) {
                return;
            }
            Class<?> keyframeType = Class.forName("dev.kosmx.playerAnim.core.data.KeyframeAnimation");
            Class<?> playerType = Class.forName("dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer");
            Class<?> animationType = Class.forName("dev.kosmx.playerAnim.api.layered.IAnimation");
            // Constructor lookup requires an exact KeyframeAnimation parameter, and newInstance
            // wraps the registered animation for playback.
            Constructor<?> constructor = playerType.getConstructor(keyframeType);
            Object playerAnimation = constructor.newInstance(animation);
            // "setAnimation" is resolved by its IAnimation parameter type on the layer's runtime
            // class.
            layer.getClass().getMethod("setAnimation", animationType).invoke(layer, playerAnimation);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            // The player animation library is optional; if it is missing or incompatible, nothing is reset.
        }
    }
}
