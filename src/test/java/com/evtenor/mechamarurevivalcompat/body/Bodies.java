package com.evtenor.mechamarurevivalcompat.body;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenor.mechamarurevivalcompat.Game;
import com.evtenor.mechamarurevivalcompat.network.NetworkHandler;
import com.evtenor.mechamarurevivalcompat.network.SelectPuppetPacket;

import cursedfate.entity.PlayerCloneEntity;
import cursedfate.entity.UltimateMechamaruEntity;
import cursedfate.network.CursedfateModVariables;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/** Test support for the body tests: transferring into a puppet. */
final class Bodies {
    private Bodies() {
    }

    /**
     * The player places a puppet at pos, casts Transfer (the injector at the head of
     * MechaAbiltiesProcedure.execute) and picks that puppet on the monitor; returns the parked body.
     */
    static PlayerCloneEntity enterPuppet(Game game, ServerPlayer player, BlockPos pos) {
        UltimateMechamaruEntity puppet = game.place(player, pos);
        // Past the world's first ticks (a carry toggle counts as just made before game time 4).
        game.tick(5);
        Game.cast(player, 44.0D);
        // The select packet goes through the channel as from the client, naming the puppet just
        // placed.
        NetworkHandler.getChannel().sendToServer(new SelectPuppetPacket(puppet.m_20149_()));
        CursedfateModVariables.PlayerVariables vars = Game.vars(player);
        // The form flag shows that the transfer went through.
        assertTrue(vars.InMechamaruForm);
        // The parked body is found by the UUID kept in the player's variables.
        return (PlayerCloneEntity) player.m_284548_().m_8791_(UUID.fromString(vars.MechamaruPlayeCloneUUID));
    }
}
