/*
 * Exposes the private entity field of TrackingEmitter through a getter that the mixin generates,
 * so other code can read it.
 */
package com.evtenor.mechamarurevivalcompat.mixin;

import net.minecraft.client.particle.TrackingEmitter;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TrackingEmitter.class)
public interface TrackingEmitterAccessor {

	@Accessor("entity")
	Entity mechamaruAdditions$entity();
}
