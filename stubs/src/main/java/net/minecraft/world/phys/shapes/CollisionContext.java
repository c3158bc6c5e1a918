// Stand-in for net.minecraft.world.phys.shapes.CollisionContext (the mod's build host): who asks for a collision shape (the mod reads nothing from it).
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
}
