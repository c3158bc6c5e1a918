/*
 * Client-side Forge event handlers let the local player in the drill variant of the Mechamaru form
 * mine as if holding the virtual tool whenever the item from m_21205_ does not carry the pickaxe
 * tag. Both handlers pass the same gate: isLocalBuiltInDrill, then the pickaxe check, then
 * builtInDrillCanMine. They read form state from the Cursedfate player capability and the variant
 * from ClientPuppetVariantVisuals. isBuiltInDrillMining is a public query built on the same gate,
 * which also requires the mining key to be held and a block to be targeted.
 */
package com.evtenor.mechamarurevivalcompat.client;

import com.evtenor.mechamarurevivalcompat.variant.PuppetVariant;

import cursedfate.network.CursedfateModVariables;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lets the local player in the built-in drill form mine without a pickaxe in hand.
 * Blocks break at 85% of a diamond pickaxe's speed; the original speed is never lowered.
 */
@Mod.EventBusSubscriber(modid = "mechamaru_additions", value = Dist.CLIENT)
public final class ClientDrillMiningHandler {
    /**
     * Holds only static event handlers and helpers, so it is never instantiated.
     */
    private ClientDrillMiningHandler() {
    }

    /**
     * Only ever sets harvesting to true, never false, so a block already harvestable stays
     * harvestable; a tagged pickaxe in hand leaves the normal rules untouched.
     */
    @SubscribeEvent
    public static void onHarvestCheck(PlayerEvent.HarvestCheck event) {
        Player player = event.getEntity();
        if (!isLocalBuiltInDrill(player) || isPickaxe(player.m_21205_())) {
            return;
        }
        if (builtInDrillCanMine(event.getTargetBlock())) {
            event.setCanHarvest(true);
        }
    }

    /**
     * Never lowers the original speed. With a tool speed of 8.0 the new speed is 6.8, so an
     * original of 1.0 becomes 6.8 while an original of 10.0 is kept.
     */
    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        Player player = event.getEntity();
        if (!isLocalBuiltInDrill(player) || isPickaxe(player.m_21205_())) {
            return;
        }

        BlockState state = event.getState();
        ItemStack tool = virtualDrillTool();
        if (!builtInDrillCanMine(state)) {
            return;
        }

        // Scales the virtual tool's speed for this state to 85%, for example 8.0 * 85 / 100 = 6.8.
        float speed = tool.m_41691_(state) * 85.0F / 100.0F;
        if (speed > event.getOriginalSpeed()) {
            event.setNewSpeed(speed);
        }
    }

    /**
     * Comparing identity with the client's own player field makes events fired for any other
     * player return false. A missing capability also returns false.
     */
    private static boolean isLocalBuiltInDrill(Player player) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (player == null || player != minecraft.f_91074_) {
            return false;
        }

        CursedfateModVariables.PlayerVariables vars = cursedFateCap(player);
        return vars != null
            && vars.InMechamaruForm
            && ClientPuppetVariantVisuals.variantFor(player) == PuppetVariant.DRILL;
    }

    /** True while the local player, as the built-in drill, holds the mining key on a targeted block. */
    public static boolean isBuiltInDrillMining(Player player) {
        Minecraft minecraft = Minecraft.m_91087_();
        return isLocalBuiltInDrill(player)
            && !isPickaxe(player.m_21205_())
            && minecraft.f_91066_.f_92096_.m_90857_()
            && minecraft.f_91077_ != null
            && minecraft.f_91077_.m_6662_() == HitResult.Type.BLOCK;
    }

    private static boolean isPickaxe(ItemStack stack) {
        return !stack.m_41619_() && stack.m_204117_(ItemTags.f_271360_);
    }

    /**
     * A null state is never minable. Otherwise the block must be in the BlockTags set or be
     * reported as correct for the virtual tool.
     */
    private static boolean builtInDrillCanMine(BlockState state) {
        return state != null && (state.m_204336_(BlockTags.f_144282_) || virtualDrillTool().m_41735_(state));
    }

    /**
     * Builds a new stack on every call, so no shared stack is ever handed out or mutated.
     */
    private static ItemStack virtualDrillTool() {
        return new ItemStack(Items.f_42390_);
    }

    /**
     * ifPresent only accepts a callback, so the value is carried out through an AtomicReference;
     * the result is null when the capability is absent.
     */
    private static CursedfateModVariables.PlayerVariables cursedFateCap(Player player) {
        AtomicReference<CursedfateModVariables.PlayerVariables> out = new AtomicReference<>();
        player.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(out::set);
        return out.get();
    }
}
