/*
 * Registers the tiny camera's block entity type under the mechamaru_additions namespace through a
 * Forge DeferredRegister, tying TinyMechamaruCameraBlockEntity's constructor to the single camera
 * block.
 */
package com.evtenor.mechamarurevivalcompat.init;

import com.evtenor.mechamarurevivalcompat.block.entity.TinyMechamaruCameraBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Block entities introduced by Mechamaru: Additions.
 */
public final class MechamaruAdditionsBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> REGISTRY = DeferredRegister.create(
            ForgeRegistries.BLOCK_ENTITY_TYPES,
            "mechamaru_additions"
    );

    /**
     * The supplier calls get() on the block's RegistryObject, so it must run only after block
     * registration has filled that entry, or the lookup has nothing to return.
     */
    public static final RegistryObject<BlockEntityType<TinyMechamaruCameraBlockEntity>> TINY_MECHAMARU_CAMERA =
            REGISTRY.register("tiny_mechamaru_camera", () -> BlockEntityType.Builder.m_155273_(
                    TinyMechamaruCameraBlockEntity::new,
                    MechamaruAdditionsBlocks.TINY_MECHAMARU_CAMERA.get()
            ).m_58966_(null));

    /**
     * Holds static registry fields only and is never instantiated.
     */
    private MechamaruAdditionsBlockEntities() {
    }
}
