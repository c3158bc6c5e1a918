// Stand-in for net.minecraft.world.level.material.MapColor (the mod's build host): a block's map colour (nothing is drawn).
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor f_283906_ = new MapColor(0x999999);

    public final int standinRgb;

    public MapColor(int rgb) {
        this.standinRgb = rgb;
    }
}
