// Stand-in for net.minecraft.client.renderer.LevelRenderer (the mod's build host): light lookup and line boxes, drawing nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class LevelRenderer {
    // packed light: block light 15 and sky light 15 (the stand-in world is lit everywhere)
    public static final int STANDIN_FULL_BRIGHT = 0xF000F0;

    // getLightColor(level, pos)
    public static int m_109541_(Level level, BlockPos pos) {
        return STANDIN_FULL_BRIGHT;
    }

    // renderLineBox(poseStack, consumer, box, r, g, b, a)
    public static void m_109646_(PoseStack poseStack, VertexConsumer consumer, AABB box, float r, float g, float b, float a) {
    }
}
