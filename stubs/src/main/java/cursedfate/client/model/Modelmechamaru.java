// Stand-in for cursedfate.client.model.Modelmechamaru (the mod's build host): the puppet's humanoid-shaped model; its parts keep their pose numbers.
package cursedfate.client.model;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

public class Modelmechamaru<T extends Entity> extends EntityModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(new ResourceLocation("craftkaisen", "modelmechamaru"), "main");

    // the mod's ModelMechamaruCrouchMixin shadows these by name
    public final ModelPart Head;
    public final ModelPart Body;
    public final ModelPart RightArm;
    public final ModelPart LeftArm;
    public final ModelPart RightLeg;
    public final ModelPart LeftLeg;

    public Modelmechamaru(ModelPart root) {
        Head = root.m_171324_("Head");
        Body = root.m_171324_("Body");
        RightArm = root.m_171324_("RightArm");
        LeftArm = root.m_171324_("LeftArm");
        RightLeg = root.m_171324_("RightLeg");
        LeftLeg = root.m_171324_("LeftLeg");
    }

    // Head follows the look; arms and legs swing in the walk cycle (the step the mod's mixin hooks, by this name).
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        Head.f_104204_ = netHeadYaw * ((float) Math.PI / 180.0F);
        Head.f_104203_ = headPitch * ((float) Math.PI / 180.0F);
        RightArm.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F + (float) Math.PI) * limbSwingAmount;
        LeftArm.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F) * limbSwingAmount;
        RightLeg.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
        LeftLeg.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F + (float) Math.PI) * 1.4F * limbSwingAmount;
    }
}
