// Stand-in for net.minecraft.client.multiplayer.ClientLevel (the mod's build host): the client's copy of the player's level; its entities are client-side copies kept by standin.Client, its blocks and time are read from the server's level.
package net.minecraft.client.multiplayer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ClientLevel extends Level {
    // The server's level this one mirrors (same JVM).
    private final Level serverLevel;

    public ClientLevel(Level serverLevel) {
        super(serverLevel.m_46472_(), true);
        this.serverLevel = serverLevel;
    }

    public Level standinServerLevel() {
        return serverLevel;
    }

    // entitiesForRendering: every entity the client holds (the local player too)
    public Iterable<Entity> m_104735_() {
        return standinEntities();
    }

    @Override
    public long m_46467_() {
        return serverLevel.m_46467_();
    }

    // Blocks (and block entities) are the server level's.
    @Override
    public BlockState m_8055_(BlockPos pos) {
        // This reads the server's level directly. Minecraft's ClientLevel answers from the chunks
        // it has received.
        return serverLevel.m_8055_(pos);
    }

    @Override
    @Nullable
    public BlockEntity m_7702_(BlockPos pos) {
        return serverLevel.m_7702_(pos);
    }

    @Override
    public BlockHitResult m_45547_(ClipContext context) {
        return serverLevel.m_45547_(context);
    }
}
