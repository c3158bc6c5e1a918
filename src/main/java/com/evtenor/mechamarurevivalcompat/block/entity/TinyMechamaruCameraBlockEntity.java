/*
 * Stores the owner UUID and camera id that link a placed camera block to its owner's camera, and
 * writes them to NBT under CameraId and OwnerUuid. setCameraData marks the entity as changed so
 * the new values get saved, and loading reads them back.
 */
package com.evtenor.mechamarurevivalcompat.block.entity;

import com.evtenor.mechamarurevivalcompat.init.MechamaruAdditionsBlockEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class TinyMechamaruCameraBlockEntity extends BlockEntity {
    private static final String CAMERA_ID = "CameraId";
    private static final String OWNER_UUID = "OwnerUuid";

    /**
     * setCameraData maps a null id to an empty string, so the isBlank calls below need no null
     * check for values set there.
     */
    private String cameraId = "";
    private UUID ownerUuid;

    public TinyMechamaruCameraBlockEntity(BlockPos pos, BlockState state) {
        super(MechamaruAdditionsBlockEntities.TINY_MECHAMARU_CAMERA.get(), pos, state);
    }

    public void setCameraData(UUID ownerUuid, String cameraId) {
        this.ownerUuid = ownerUuid;
        this.cameraId = cameraId == null ? "" : cameraId;
        m_6596_();
    }

    public String cameraId() {
        return cameraId;
    }

    public UUID ownerUuid() {
        return ownerUuid;
    }

    public boolean hasCameraData() {
        // Both parts are required; the block's unlink step skips any entity for which this is
        // false.
        return ownerUuid != null && !cameraId.isBlank();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // A blank id and a null owner are left out of the tag rather than written as empty values.
        if (!cameraId.isBlank()) tag.m_128359_(CAMERA_ID, cameraId);
        if (ownerUuid != null) tag.m_128362_(OWNER_UUID, ownerUuid);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        cameraId = tag.m_128461_(CAMERA_ID);
        // The key is checked first, so a tag without an owner loads with a null UUID.
        ownerUuid = tag.m_128403_(OWNER_UUID) ? tag.m_128342_(OWNER_UUID) : null;
    }
}
