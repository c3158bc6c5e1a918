// Stand-in for net.minecraftforge.client.gui.overlay.NamedGuiOverlay (the mod's build host): one HUD overlay, by id.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public class NamedGuiOverlay {
    private final ResourceLocation id;

    public NamedGuiOverlay(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation id() {
        return id;
    }

    @Override
    public String toString() {
        return "NamedGuiOverlay[" + id + "]";
    }
}
