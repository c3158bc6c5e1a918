// Stand-in for net.minecraft.server.level.ServerPlayerGameMode (the mod's build host): the game mode a server player is in.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    // getGameModeForPlayer
    public GameType m_9290_() {
        return gameType;
    }

    // changeGameModeForPlayer: false when already in that mode
    public boolean m_143473_(GameType type) {
        if (type == gameType) {
            return false;
        }
        gameType = type;
        return true;
    }

    // Stand-in: a player's clicks, in Forge's order (the host has no mouse to start them).

    /** Right-click on a block face with the item in hand: RightClickBlock (cancel ends it), then the item's useOn. */
    public InteractionResult standinUseItemOn(InteractionHand hand, BlockPos pos, Direction face) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, face);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return event.getCancellationResult();
        }
        ItemStack stack = player.m_21120_(hand);
        if (stack.m_41619_()) {
            return InteractionResult.PASS;
        }
        Vec3 click = new Vec3(pos.m_123341_() + 0.5D + face.m_122429_() * 0.5D, pos.m_123342_() + 0.5D + face.m_122430_() * 0.5D,
                pos.m_123343_() + 0.5D + face.m_122431_() * 0.5D);
        return stack.m_41720_().m_6225_(new UseOnContext(player.m_9236_(), player, hand, stack, pos, face, click));
    }

    /** Right-click in the air: RightClickItem (cancel ends it), then the item's use. */
    public InteractionResult standinUseItem(InteractionHand hand) {
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return event.getCancellationResult();
        }
        ItemStack stack = player.m_21120_(hand);
        return stack.m_41619_() ? InteractionResult.PASS : stack.m_41720_().m_7203_(player.m_9236_(), player, hand).m_19089_();
    }

    /** Right-click on an entity: EntityInteractSpecific, then EntityInteract (either cancel ends it), then the item's interactLivingEntity. */
    public InteractionResult standinInteract(Entity target, InteractionHand hand) {
        PlayerInteractEvent.EntityInteractSpecific specific = new PlayerInteractEvent.EntityInteractSpecific(player, hand, target,
                target.m_20182_().m_82520_(-target.m_20185_(), -target.m_20186_(), -target.m_20189_()));
        if (MinecraftForge.EVENT_BUS.post(specific)) {
            return specific.getCancellationResult();
        }
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(player, hand, target);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return event.getCancellationResult();
        }
        ItemStack stack = player.m_21120_(hand);
        if (stack.m_41619_() || !(target instanceof LivingEntity living)) {
            return InteractionResult.PASS;
        }
        return stack.m_41720_().m_6880_(stack, player, living, hand);
    }

    /**
     * Breaks the block at pos: BreakEvent (cancel keeps the block), the block's playerWillDestroy,
     * then the block is removed and, when the harvest check allows, drops; false on air or cancel.
     */
    public boolean standinBreakBlock(BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState state = player.m_9236_().m_8055_(pos);
        if (state.standinIsAir() || MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(player.m_9236_(), pos, state, player))) {
            return false;
        }
        state.m_60734_().m_5707_(player.m_9236_(), pos, state, player);
        if (standinCanHarvest(state)) {
            net.minecraft.world.level.block.Block.m_49881_(state, player.m_9236_(), pos, player.m_9236_().m_7702_(pos), player, player.m_21205_());
        }
        return player.m_9236_().m_7471_(pos, false);
    }

    /** Mining speed on a block: the held item's speed, then BreakSpeed (cancel gives -1). */
    public float standinDigSpeed(net.minecraft.world.level.block.state.BlockState state, BlockPos pos) {
        PlayerEvent.BreakSpeed event = new PlayerEvent.BreakSpeed(player, state, player.m_21205_().m_41691_(state), pos);
        return MinecraftForge.EVENT_BUS.post(event) ? -1.0F : event.getNewSpeed();
    }

    /** Whether breaking the block drops it: pickaxe-mineable blocks need the right tool, then HarvestCheck. */
    public boolean standinCanHarvest(net.minecraft.world.level.block.state.BlockState state) {
        boolean tool = !state.m_204336_(net.minecraft.tags.BlockTags.f_144282_) || player.m_21205_().m_41735_(state);
        PlayerEvent.HarvestCheck event = new PlayerEvent.HarvestCheck(player, state, tool);
        MinecraftForge.EVENT_BUS.post(event);
        return event.canHarvest();
    }

    /**
     * Opens a chest of the given size: a menu with the chest's slots, then the player's inventory
     * slots, becomes the open menu and PlayerContainerEvent.Open is posted.
     */
    public net.minecraft.world.inventory.AbstractContainerMenu standinOpenChest(int size) {
        java.util.List<ItemStack> items = new java.util.ArrayList<>(java.util.Collections.nCopies(size, ItemStack.f_41583_));
        net.minecraft.world.Container chest = new net.minecraft.world.Container() {
            public int m_6643_() { return size; }
            public ItemStack m_8020_(int slot) { return items.get(slot); }
            public void m_6836_(int slot, ItemStack stack) { items.set(slot, stack); }
            public void m_6596_() { }
        };
        return standinOpenChest(chest);
    }

    /** Opens a container (such as a chest block entity) the same way. */
    public net.minecraft.world.inventory.AbstractContainerMenu standinOpenChest(net.minecraft.world.Container chest) {
        net.minecraft.world.inventory.AbstractContainerMenu menu = new net.minecraft.world.inventory.AbstractContainerMenu(1) { };
        for (int i = 0; i < chest.m_6643_(); i++) {
            menu.f_38839_.add(new net.minecraft.world.inventory.Slot(chest, i, 0, 0));
        }
        menu.f_38839_.addAll(player.f_36095_.f_38839_);
        player.f_36096_ = menu;
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerContainerEvent.Open(player, menu));
        return menu;
    }

    /** Closes the open menu: PlayerContainerEvent.Close, then the inventory menu is the open one again. */
    public void standinCloseMenu() {
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerContainerEvent.Close(player, player.f_36096_));
        player.f_36096_ = player.f_36095_;
    }

    /** Carry On's entity pickup (its key held, empty hand): posts its EntityPickupEvent; true when the pickup may go on. */
    public boolean standinCarryOnPickup(Entity target) {
        return !MinecraftForge.EVENT_BUS.post(new tschipp.carryon.events.EntityPickupEvent(player, target));
    }

    /** A melee hit on an entity for the given damage: AttackEntityEvent (cancel stops it), then the hurt. */
    public boolean standinAttack(Entity target, float amount) {
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(player, target))) {
            return false;
        }
        return target.m_6469_(new DamageSource("player", player, player), amount);
    }
}
