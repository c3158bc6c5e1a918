/*
 * Chooses the entity texture for UltimateMechamaruRenderer from the variant that
 * PuppetVariantManager reports. DRILL, SCOUT and REINFORCED each get their own texture in the
 * mechamaru_additions namespace. Any other variant leaves the renderer's own getTextureLocation to
 * run.
 */
package com.evtenor.mechamarurevivalcompat.mixin;

import com.evtenor.mechamarurevivalcompat.variant.PuppetVariant;
import com.evtenor.mechamarurevivalcompat.variant.PuppetVariantManager;

import cursedfate.client.renderer.UltimateMechamaruRenderer;
import cursedfate.entity.UltimateMechamaruEntity;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = UltimateMechamaruRenderer.class, remap = false)
public abstract class UltimateMechamaruTextureMixin {
	/**
	 * The three locations are built once and shared by every lookup.
	 */
	private static final ResourceLocation DRILL_TEXTURE = new ResourceLocation("mechamaru_additions", "textures/entities/mechamaru_drill.png");
	private static final ResourceLocation SCOUT_TEXTURE = new ResourceLocation("mechamaru_additions", "textures/entities/mechamaru_scout.png");
	private static final ResourceLocation REINFORCED_TEXTURE = new ResourceLocation("mechamaru_additions", "textures/entities/mechamaru_reinforced.png");

	@Inject(method = "getTextureLocation", at = @At("HEAD"), cancellable = true, remap = false)
	private void mechamaruAdditions$variantTexture(UltimateMechamaruEntity entity, CallbackInfoReturnable<ResourceLocation> cir) {
		PuppetVariant variant = PuppetVariantManager.variant(entity);
		// setReturnValue cancels the original method only for the three listed variants; the empty
		// default lets the original produce its usual texture.
		switch (variant) {
			case DRILL -> cir.setReturnValue(DRILL_TEXTURE);
			case SCOUT -> cir.setReturnValue(SCOUT_TEXTURE);
			case REINFORCED -> cir.setReturnValue(REINFORCED_TEXTURE);
			default -> {
			}
		}
	}
}
