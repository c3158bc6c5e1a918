// Stand-in for net.minecraft.world.level.LevelAccessor (the mod's build host): a world that can be read and written.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public interface LevelAccessor extends LevelReader {
    /** setBlock; flags as the callers pass them (1 neighbours, 2 clients, 16 no shape updates, 64 moving). */
    boolean m_7731_(BlockPos pos, BlockState state, int flags);

    /** getEntitiesOfClass: entities of the class whose box meets area and that pass the filter. */
    <T extends Entity> List<T> m_6443_(Class<T> type, AABB area, Predicate<? super T> filter);

    /** getServer (null on a client). */
    MinecraftServer m_7654_();

    /** getGameTime. */
    long m_46467_();
}
