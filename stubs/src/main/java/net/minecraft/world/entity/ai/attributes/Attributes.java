// Stand-in for net.minecraft.world.entity.ai.attributes.Attributes (the mod's build host): the attributes the mod names.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
    public static final Attribute f_22276_ = new Attribute("generic.max_health", 20.0D); // max health
}
