// Stand-in for net.minecraft.world.level.block.SoundType (the mod's build host): a block's sound set (nothing plays).
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType f_56743_ = new SoundType("metal");

    private final String standinName;

    /**
     * Takes only a name here; Minecraft's SoundType takes volume, pitch and five sound events.
     */
    public SoundType(String name) {
        this.standinName = name;
    }

    @Override
    public String toString() {
        return standinName;
    }
}
