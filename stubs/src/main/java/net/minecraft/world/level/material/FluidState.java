// Stand-in for net.minecraft.world.level.material.FluidState (the mod's build host): the fluid a block state holds, with its tags.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;

public class FluidState {
    public static final FluidState STANDIN_EMPTY = new FluidState(Set.of());
    public static final FluidState STANDIN_WATER = new FluidState(Set.of(FluidTags.f_13131_));

    private final Set<TagKey<Fluid>> tags;

    public FluidState(Set<TagKey<Fluid>> tags) {
        this.tags = tags;
    }

    /** is(tag). */
    public boolean m_205070_(TagKey<Fluid> tag) {
        return tags.contains(tag);
    }
}
