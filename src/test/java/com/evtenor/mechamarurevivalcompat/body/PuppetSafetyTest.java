/*
 * Checks the protections around puppets and the mod's hooks on the target mod's puppet item and
 * ability messages, on a fresh Game in a temporary world for each test. Interactions go through
 * each player's interaction handler, and the rules that run on ticks are observed after one game
 * tick. Mixin injectors are called through Merged; the told helper falls back to the target mod's
 * own sendMessage only when the injector does not cancel, as Mixin would.
 */
package com.evtenor.mechamarurevivalcompat.body;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenor.mechamarurevivalcompat.Game;
import com.evtenor.mechamarurevivalcompat.Merged;
import com.evtenor.mechamarurevivalcompat.camera.MechamaruCameraManager;
import com.evtenor.mechamarurevivalcompat.init.MechamaruAdditionsItems;
import com.evtenor.mechamarurevivalcompat.mixin.AbilitysProcedureMixin;
import com.evtenor.mechamarurevivalcompat.mixin.UltimateMechamaruItemTooltipMixin;
import com.evtenor.mechamarurevivalcompat.mixin.UltimateMechamaruStackSizeMixin;
import com.evtenor.mechamarurevivalcompat.network.CameraSessionPacket;
import com.evtenor.mechamarurevivalcompat.network.NetworkHandler;

import cursedfate.entity.UltimateMechamaruEntity;
import cursedfate.init.CursedfateModItems;
import cursedfate.procedures.AbilitysProcedure;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class PuppetSafetyTest {
    /**
     * The target mod's warning text, which the injector under test keeps back in some cases.
     */
    private static final String NEED_PUPPET = "You need to be in a Ultimate Mechamaru";

    @TempDir
    Path world;
    private Game game;

    @AfterEach
    void stop() {
        game.close();
    }

    @Test
    void puppetsAreProtectedExceptForUpgradesAndBodiesKeepNoLootLeashOrStrangeOwner() {
        game = new Game(world);
        ServerPlayer dev = game.login("Dev", true);
        ServerPlayer eve = game.login("Eve", false);
        UltimateMechamaruEntity puppet = game.place(dev, new BlockPos(3, 63, 3));
        // With an empty hand, clicks from both the stranger and the owner report SUCCESS.
        assertEquals(InteractionResult.SUCCESS, eve.f_8941_.standinInteract(puppet, InteractionHand.MAIN_HAND));
        assertEquals(InteractionResult.SUCCESS, dev.f_8941_.standinInteract(puppet, InteractionHand.MAIN_HAND));
        // An upgrade in hand passes the protection, and the upgrade itself turns a stranger away.
        eve.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MechamaruAdditionsItems.DRILL_PUPPET_UPGRADE.get()));
        // With an upgrade in hand the click reaches the upgrade's own use, which fails for Eve and
        // tells her why.
        assertEquals(InteractionResult.FAIL, eve.f_8941_.standinInteract(puppet, InteractionHand.MAIN_HAND));
        assertTrue(Game.told(eve).contains("Puppet upgrades require Puppet Manipulation."));

        // Places a camera on a floor block and starts a session on its first entry; the stream
        // then finds the camera placeholder entity that the session created in the level.
        BlockPos camera = game.floor(dev, new BlockPos(6, 63, 6));
        Game.useOnTop(dev, new ItemStack(MechamaruAdditionsItems.TINY_MECHAMARU_CAMERA.get()), camera);
        NetworkHandler.getChannel().sendToServer(new CameraSessionPacket(CameraSessionPacket.START,
                MechamaruCameraManager.entries(dev).get(0).id()));
        TamableAnimal placeholder = (TamableAnimal) dev.m_20194_().m_129783_().standinEntities().stream()
                .filter(MechamaruCameraManager::isCameraPlaceholder).findFirst().orElseThrow();
        // Per the test name, a puppet may keep no loot or leash and a placeholder may have no
        // stranger as owner, so one tick must reset both puppet flags and give the placeholder
        // back to Dev.
        puppet.m_21553_(true);
        puppet.m_21463_(eve, true);
        placeholder.m_21816_(eve.m_20148_());
        game.tick(1);
        assertFalse(puppet.m_21531_());
        assertFalse(puppet.m_21523_());
        assertEquals(dev.m_20148_(), placeholder.m_21805_());
    }

    @Test
    void thePuppetItemStacksToSixteenAndItsTooltipGetsTheModsLine() {
        game = new Game(world);
        ServerPlayer dev = game.login("Dev", true);
        // The stack-size injector answers 16 for the target mod's puppet item and leaves another
        // item to its own answer (null).
        assertEquals(16, maxStack(CursedfateModItems.MECHAMARU_ITEM.get()));
        assertNull(maxStack(Items.f_42522_));

        ItemStack stack = new ItemStack(CursedfateModItems.MECHAMARU_ITEM.get());
        List<Component> lines = new ArrayList<>();
        // The item builds its own tooltip lines first and the injector then appends to them, so
        // the last line must read as the mod's translation key.
        stack.m_41720_().m_7373_(stack, dev.m_9236_(), lines, null);
        Merged.inject(UltimateMechamaruItemTooltipMixin.class, "mechamaruAdditions$ultimateTooltip", stack.m_41720_(),
                stack, dev.m_9236_(), lines, null, new CallbackInfo("m_7373_", false));
        assertEquals("tooltip.mechamaru_additions.ultimate_mechamaru", lines.get(lines.size() - 1).getString());
    }

    /** getMaxStackSize with the injector at its head: null when the item goes on to answer itself. */
    private static Integer maxStack(Item item) {
        return Merged.answer(UltimateMechamaruStackSizeMixin.class, "mechamaruAdditions$stackUltimateMechamaru", "getMaxStackSize", item);
    }

    @Test
    void theNeedAPuppetWarningIsKeptBackOnlyForPuppetAbilitiesWithoutAccessOrForTransferOutsideTheForm() {
        game = new Game(world);
        ServerPlayer dev = game.login("Dev", true);
        ServerPlayer eve = game.login("Eve", false);
        // Eve without access has the warning kept back for ability 46 but not for 12; Dev has it
        // kept back for Transfer (44) but not for 45; other text at 46 still arrives, since only
        // the need-a-puppet message is filtered.
        assertFalse(told(eve, 46.0D, NEED_PUPPET));
        assertTrue(told(eve, 12.0D, NEED_PUPPET));
        assertFalse(told(dev, 44.0D, NEED_PUPPET));
        assertTrue(told(dev, 45.0D, NEED_PUPPET));
        assertTrue(told(eve, 46.0D, "Not enough cursed energy"));
    }

    /** The target mod sends a message while the player casts an ability: the injector runs at the head of sendMessage. */
    private static boolean told(ServerPlayer player, double ability, String message) {
        // Sets the ability the injector reads and clears old chat, so only this call's output
        // counts.
        Game.vars(player).AbilityToCast = ability;
        player.standinMessages.clear();
        CallbackInfo ci = new CallbackInfo("sendMessage", true);
        Merged.inject(AbilitysProcedureMixin.class, "mechamaruRevivalCompat$suppressTransferEntryWarning", null, (Entity) player, message, ci);
        // Mixin skips the rest of a method whose cancellable callback was cancelled; this mirrors
        // that by sending the message only when the injector did not cancel.
        if (!ci.isCancelled()) {
            AbilitysProcedure.sendMessage(player, message);
        }
        return Game.told(player).contains(message);
    }
}
