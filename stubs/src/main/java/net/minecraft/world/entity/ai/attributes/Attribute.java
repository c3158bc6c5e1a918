// Stand-in for net.minecraft.world.entity.ai.attributes.Attribute (the mod's build host): a named value kind with a default.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String name;
    private final double defaultValue;

    public Attribute(String name, double defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    // getDefaultValue
    public double m_22082_() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return name;
    }
}
