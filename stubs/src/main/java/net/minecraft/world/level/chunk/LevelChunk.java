// Stand-in for net.minecraft.world.level.chunk.LevelChunk (the mod's build host): a chunk column; every chunk counts as loaded here.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class LevelChunk {
    public final Level standinLevel;
    public final ChunkPos standinPos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.standinLevel = level;
        this.standinPos = pos;
    }
}
