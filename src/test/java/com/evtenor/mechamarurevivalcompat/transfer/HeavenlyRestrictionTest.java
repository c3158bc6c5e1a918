/*
 * Checks the cursed energy maximum bonus, and two effects on the host body that depend on whether
 * a puppet exists and whether Dev is inside it. The Game harness is ticked once after each change
 * so the server-side update can apply it.
 */
package com.evtenor.mechamarurevivalcompat.transfer;

import static com.evtenor.mechamarurevivalcompat.Game.cast;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenor.mechamarurevivalcompat.Game;

import cursedfate.network.CursedfateModVariables;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HeavenlyRestrictionTest {
    @TempDir
    Path world;

    private static boolean debuffed(ServerPlayer player) {
        // The two effects must come and go together, so a mismatch fails here instead of returning
        // half an answer.
        boolean weak = player.m_21023_(MobEffects.f_19613_);
        assertEquals(weak, player.m_21023_(MobEffects.f_19597_));
        return weak;
    }

    @Test
    void aNativeUserGetsTheRaisedMaximumAndHostBodyDebuffsWhileAPuppetLivesOutsideTheForm() {
        try (Game game = new Game(world)) {
            ServerPlayer dev = game.login("Dev", true);
            CursedfateModVariables.PlayerVariables vars = Game.vars(dev);
            // The target mod's own maximum at mastery 10: 100 + 10 * 65.
            vars.CEMastery = 10.0D;
            vars.CursedEnegryMax = 750.0D;

            game.tick(1);
            // 750 + 3400 (the default bonus) * 10 / 100.
            assertEquals(1090.0D, vars.CursedEnegryMax);
            // There is no debuff before a puppet exists; once one is placed with Dev outside it
            // the effects appear, and transferring in lifts them on the next tick.
            assertFalse(debuffed(dev));
            game.place(dev, new BlockPos(8, 63, 0));
            game.tick(1);
            assertTrue(debuffed(dev));
            cast(dev, 44);
            game.tick(1);
            assertFalse(debuffed(dev));

            game.settings(Map.of("heavenlyRestriction", false));
            game.tick(1);
            // Turning the setting off takes back exactly the 340 bonus, and turning it on again
            // gives 1090 rather than stacking a second bonus.
            assertEquals(750.0D, vars.CursedEnegryMax);
            game.settings(Map.of("heavenlyRestriction", true));
            game.tick(1);
            assertEquals(1090.0D, vars.CursedEnegryMax);
            game.server.logout(dev);
            // Logging out also strips the bonus, leaving the stored maximum at the base 750.
            assertEquals(750.0D, vars.CursedEnegryMax);
        }
    }
}
