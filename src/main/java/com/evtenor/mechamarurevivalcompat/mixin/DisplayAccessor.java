/*
 * Exposes four Display setters through invokers: view range, interpolation delay, interpolation
 * duration and transformation. Other code uses them to configure display entities directly.
 */
package com.evtenor.mechamarurevivalcompat.mixin;

import com.mojang.math.Transformation;

import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Display.class)
public interface DisplayAccessor {
    @Invoker("setViewRange")
    void mechamaruAdditions$setViewRange(float viewRange);

    @Invoker("setInterpolationDelay")
    void mechamaruAdditions$setInterpolationDelay(int interpolationDelay);

    @Invoker("setInterpolationDuration")
    void mechamaruAdditions$setInterpolationDuration(int interpolationDuration);

    @Invoker("setTransformation")
    void mechamaruAdditions$setTransformation(Transformation transformation);
}
