// Stand-in for net.minecraft.tags.TagKey (the mod's build host): names a tag.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceLocation location) {
}
