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
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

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
        Vec3 click = new Vec3(pos.m_123341_() + 0.5D + face.stepX() * 0.5D, pos.m_123342_() + 0.5D + face.stepY() * 0.5D,
                pos.m_123343_() + 0.5D + face.stepZ() * 0.5D);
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

    /** A melee hit on an entity for the given damage. */
    public boolean standinAttack(Entity target, float amount) {
        return target.m_6469_(new DamageSource("player", player, player), amount);
    }
}
