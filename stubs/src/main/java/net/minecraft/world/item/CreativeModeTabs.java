// Stand-in for net.minecraft.world.item.CreativeModeTabs (the mod's build host): the creative tab keys; the loader fills each tab once.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> f_256869_ = key("tools_and_utilities");
    public static final ResourceKey<CreativeModeTab> f_256797_ = key("combat");
    public static final ResourceKey<CreativeModeTab> f_256968_ = key("functional_blocks");
    /** A tab the mod does not add to (so "other tabs are left alone" can be seen). */
    public static final ResourceKey<CreativeModeTab> STANDIN_BUILDING_BLOCKS = key("building_blocks");

    private static ResourceKey<CreativeModeTab> key(String name) {
        return ResourceKey.m_135785_(Registries.STANDIN_CREATIVE_MODE_TAB, new ResourceLocation(name));
    }

    /** Every tab, in order; the loader posts BuildCreativeModeTabContentsEvent once for each. */
    public static List<ResourceKey<CreativeModeTab>> standinAllTabs() {
        return List.of(STANDIN_BUILDING_BLOCKS, f_256968_, f_256869_, f_256797_);
    }
}
