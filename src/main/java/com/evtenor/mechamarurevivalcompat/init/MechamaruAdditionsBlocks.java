/*
 * Declares the tiny camera block in the mechamaru_additions block register; the same
 * RegistryObject is read by both the block entity register and the item register, which call get()
 * on it.
 */
package com.evtenor.mechamarurevivalcompat.init;

import com.evtenor.mechamarurevivalcompat.block.TinyMechamaruCameraBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Mechamaru camera blocks introduced by Mechamaru: Additions.
 */
public final class MechamaruAdditionsBlocks {
    /**
     * Entries declared here exist only as lazy suppliers until Forge's registry event runs them.
     */
    public static final DeferredRegister<Block> REGISTRY = DeferredRegister.create(
            ForgeRegistries.BLOCKS,
            "mechamaru_additions"
    );

    /**
     * Each call of the supplier creates a fresh block instance and Forge invokes it once at
     * registration, so other code must reach the block through TINY_MECHAMARU_CAMERA.get() rather
     * than constructing its own.
     */
    public static final RegistryObject<Block> TINY_MECHAMARU_CAMERA = REGISTRY.register(
            "tiny_mechamaru_camera",
            () -> new TinyMechamaruCameraBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283906_)
                    .m_60978_(0.6F)
                    .m_60918_(SoundType.f_56743_)
                    .m_60955_())
    );

    private MechamaruAdditionsBlocks() {
    }
}
