// Stand-in for net.minecraftforge.event.BuildCreativeModeTabContentsEvent (the mod's build host): fills one creative tab.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.Event;

public class BuildCreativeModeTabContentsEvent extends Event {
    private final ResourceKey<CreativeModeTab> tabKey;
    // What listeners accepted into this tab, in order; tests read it.
    public final List<Item> standinAccepted = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey) {
        this.tabKey = tabKey;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    // accept(item)
    public void m_246326_(Item item) {
        standinAccepted.add(item);
    }
}
