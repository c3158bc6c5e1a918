// Stand-in for net.minecraft.world.entity.decoration.ArmorStand (the mod's build host): a living entity the client uses as a camera holder; can be a marker.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Hits go through health here; Minecraft's armour stand breaks instead.
 */
public class ArmorStand extends LivingEntity {
    private static final EntityType<ArmorStand> TYPE = new EntityType<>(ArmorStand::new, "armor_stand", 0.5F, 1.975F);

    private boolean marker;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public ArmorStand(Level level, double x, double y, double z) {
        this(TYPE, level);
        m_6034_(x, y, z);
    }

    // setMarker
    public void m_31678_(boolean marker) {
        this.marker = marker;
    }

    public boolean standinMarker() {
        return marker;
    }
}
