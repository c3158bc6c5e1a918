// Stand-in for net.minecraft.world.item.context.UseOnContext (the mod's build host): who used which item on which block face, and where.
package net.minecraft.world.item.context;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class UseOnContext {
    private final Level level;
    @Nullable
    private final Player player;
    private final InteractionHand hand;
    private final ItemStack stack;
    private final BlockPos clickedPos;
    private final Direction clickedFace;
    private final Vec3 clickLocation;

    /** Stand-in constructor (the host has no hit results): the clicked block, its face and the exact click point. */
    public UseOnContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack stack,
                        BlockPos clickedPos, Direction clickedFace, Vec3 clickLocation) {
        this.level = level;
        this.player = player;
        this.hand = hand;
        this.stack = stack;
        this.clickedPos = clickedPos;
        this.clickedFace = clickedFace;
        this.clickLocation = clickLocation;
    }

    protected UseOnContext(UseOnContext other) {
        this(other.level, other.player, other.hand, other.stack, other.clickedPos, other.clickedFace, other.clickLocation);
    }

    /** getClickedPos: the block that was clicked. */
    public BlockPos m_8083_() {
        return clickedPos;
    }

    /** getClickedFace. */
    public Direction m_43719_() {
        return clickedFace;
    }

    /** getClickLocation. */
    public Vec3 m_43720_() {
        return clickLocation;
    }

    /** getItemInHand. */
    public ItemStack m_43722_() {
        return stack;
    }

    /** getPlayer. */
    @Nullable
    public Player m_43723_() {
        return player;
    }

    /** getHand. */
    public InteractionHand m_43724_() {
        return hand;
    }

    /** getLevel. */
    public Level m_43725_() {
        return level;
    }

    /** getHorizontalDirection: the way the player faces, NORTH without a player. */
    public Direction m_8125_() {
        return player == null ? Direction.NORTH : Direction.m_122364_(player.m_146908_());
    }
}
