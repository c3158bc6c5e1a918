/*
 * Reads and writes EntityRenderer's shadowRadius field through accessors. Both use the same name
 * and are told apart by their signatures, one a getter and one a setter.
 */
package com.evtenor.mechamarurevivalcompat.mixin;

import net.minecraft.client.renderer.entity.EntityRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EntityRenderer.class)
public interface EntityRendererAccessor {
    @Accessor("shadowRadius")
    float mechamaruAdditions$shadowRadius();

    @Accessor("shadowRadius")
    void mechamaruAdditions$shadowRadius(float shadowRadius);
}
