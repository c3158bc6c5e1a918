// Stand-in for cursedfate.client.model.ModelMechamarushield (the mod's build host): the shield overlay model; its parts keep their pose numbers.
package cursedfate.client.model;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class ModelMechamarushield<T extends Entity> extends EntityModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(new ResourceLocation("craftkaisen", "modelmechamarushield"), "main");

    public final ModelPart Body;
    public final ModelPart RightArm;
    public final ModelPart LeftArm;

    public ModelMechamarushield(ModelPart root) {
        Body = root.m_171324_("Body");
        RightArm = root.m_171324_("RightArm");
        LeftArm = root.m_171324_("LeftArm");
    }

    // Posed by copying the wearer's parts; nothing of its own.
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }
}
