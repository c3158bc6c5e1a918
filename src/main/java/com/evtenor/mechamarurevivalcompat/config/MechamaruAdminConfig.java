/*
 * Guards the admin config screen with an operator check: open sends the level's current values to
 * the player's client, and apply writes values received back into the level's
 * MechamaruServerConfig.
 */
package com.evtenor.mechamarurevivalcompat.config;

import com.evtenor.mechamarurevivalcompat.network.NetworkHandler;
import com.evtenor.mechamarurevivalcompat.network.OpenAdminConfigPacket;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class MechamaruAdminConfig {
    private MechamaruAdminConfig() {
    }

    public static void open(ServerPlayer player) {
        // Non-admins get a notice instead of the screen.
        if (!isAdmin(player)) {
            player.m_5661_(
                    Component.m_237113_("Mechamaru config requires operator permission."), true);
            return;
        }
        // A false return from sendToPlayer means the packet could not reach that player, so they
        // are told they lack the client addon.
        if (!NetworkHandler.sendToPlayer(player, new OpenAdminConfigPacket(snapshot(player.m_284548_())))) {
            player.m_5661_(
                    Component.m_237113_("Mechamaru config GUI requires the client addon."), true);
        }
    }

    public static void apply(ServerPlayer player, AdminConfigValues values) {
        // Rejects changes from non-admins silently, without a message.
        if (!isAdmin(player)) {
            return;
        }
        MechamaruServerConfig.get(player.m_284548_()).apply(values);
        player.m_5661_(Component.m_237113_("Mechamaru config saved."), true);
    }

    public static AdminConfigValues snapshot(ServerLevel level) {
        return MechamaruServerConfig.get(level).values();
    }

    private static boolean isAdmin(ServerPlayer player) {
        // A null player is never admin; otherwise m_20310_ is checked against level 2, the level
        // the message in open calls operator permission.
        return player != null && player.m_20310_(2);
    }
}
