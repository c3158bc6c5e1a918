// Stand-in for cursedfate.client.renderer.UltimateMechamaruRenderer (the mod's build host): the puppet's renderer with its texture; draws nothing.
package cursedfate.client.renderer;

import cursedfate.client.model.Modelmechamaru;
import cursedfate.entity.UltimateMechamaruEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;

public class UltimateMechamaruRenderer extends LivingEntityRenderer<UltimateMechamaruEntity, Modelmechamaru<UltimateMechamaruEntity>> {
    public static final ResourceLocation TEXTURE = new ResourceLocation("craftkaisen", "textures/entities/mechamaru.png");

    public UltimateMechamaruRenderer(EntityRendererProvider.Context context) {
        super(context, new Modelmechamaru<>(context.m_174023_(Modelmechamaru.LAYER_LOCATION)), 0.5F);
    }

    @Override
    public ResourceLocation m_5478_(UltimateMechamaruEntity entity) {
        return getTextureLocation(entity);
    }

    // The texture step the mod's UltimateMechamaruTextureMixin hooks (by this name).
    public ResourceLocation getTextureLocation(UltimateMechamaruEntity entity) {
        return TEXTURE;
    }
}
