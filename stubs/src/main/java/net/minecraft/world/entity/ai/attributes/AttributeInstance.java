// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeInstance (the mod's build host): one entity's value of an attribute (no modifiers).
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
    private final Attribute attribute;
    private final Runnable onChange;
    private double baseValue;

    public AttributeInstance(Attribute attribute, Runnable onChange) {
        this.attribute = attribute;
        this.onChange = onChange;
        this.baseValue = attribute.m_22082_();
    }

    // getBaseValue
    public double m_22115_() {
        return baseValue;
    }

    // setBaseValue
    public void m_22100_(double value) {
        if (value != baseValue) {
            baseValue = value;
            if (onChange != null) {
                onChange.run();
            }
        }
    }

    // getValue
    public double m_22135_() {
        // Not clamped here; Minecraft keeps max health between 1 and 1024.
        return baseValue;
    }
}
