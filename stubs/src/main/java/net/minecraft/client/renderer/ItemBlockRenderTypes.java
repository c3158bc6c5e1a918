// Stand-in for net.minecraft.client.renderer.ItemBlockRenderTypes (the mod's build host): records which render layer each block was given.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.Block;

public class ItemBlockRenderTypes {
    // Stand-in only: the layers set so far, read by tests.
    public static final Map<Block, RenderType> standinLayers = new ConcurrentHashMap<>();

    public static void setRenderLayer(Block block, RenderType type) {
        standinLayers.put(block, type);
    }
}
