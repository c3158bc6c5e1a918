// Stand-in for net.minecraft.world.entity.EntityType (the mod's build host): a kind of entity with a factory that creates it, and its size.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final String name;
    private final float width;
    private final float height;

    // Whoever declares an entity type (the registering mod's stand-in) passes the factory, a name and the size.
    public EntityType(EntityFactory<T> factory, String name, float width, float height) {
        this.factory = factory;
        this.name = name;
        this.width = width;
        this.height = height;
    }

    // create(level): a new entity of this type, not yet added to the level
    public T m_20615_(Level level) {
        // Always creates the entity here; Minecraft gives null when the type is not enabled for
        // the level's features.
        return factory.create(this, level);
    }

    public String standinName() {
        return name;
    }

    public float standinWidth() {
        return width;
    }

    public float standinHeight() {
        return height;
    }
}
