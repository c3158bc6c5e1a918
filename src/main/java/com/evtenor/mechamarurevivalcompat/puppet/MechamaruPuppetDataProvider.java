package com.evtenor.mechamarurevivalcompat.puppet;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

/**
 * Attaches one player's puppet roster and serialises it with the player, so the roster, selection,
 * controlled puppet and parked status survive a relog and a restart.
 */
public class MechamaruPuppetDataProvider implements ICapabilitySerializable<CompoundTag> {
    public static final Capability<MechamaruPuppetData> CAPABILITY = CapabilityManager.get(new CapabilityToken<>() {
    });

    private final MechamaruPuppetData data = new MechamaruPuppetData();
    /**
     * There is one LazyOptional over one data object, so every lookup on this player sees the same
     * roster.
     */
    private final LazyOptional<MechamaruPuppetData> optional = LazyOptional.of(() -> data);

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // The optional is handed out only for this capability. Any other capability gets an empty
        // result.
        return CAPABILITY.orEmpty(cap, optional);
    }

    @Override
    public CompoundTag serializeNBT() {
        // The whole roster is one tag, and its layout is decided by the data object's save and
        // load.
        return data.save();
    }

    @Override
    public void deserializeNBT(CompoundTag tag) {
        data.load(tag);
    }
}
