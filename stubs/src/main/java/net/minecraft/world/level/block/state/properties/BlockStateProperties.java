// Stand-in for net.minecraft.world.level.block.state.properties.BlockStateProperties (the mod's build host): shared properties.
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
    /** The surface a block is attached to. */
    public static final EnumProperty<AttachFace> f_61376_ = EnumProperty.standinOf("face", AttachFace.class);
}
