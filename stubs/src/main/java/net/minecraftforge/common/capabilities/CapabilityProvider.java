// Stand-in for net.minecraftforge.common.capabilities.CapabilityProvider (the mod's build host): base of objects (entities) that carry attached capabilities.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

public abstract class CapabilityProvider<B> implements ICapabilityProvider {
    private Map<ResourceLocation, ICapabilityProvider> providers;
    private boolean valid = true;

    /**
     * Posts AttachCapabilitiesEvent<B> (B = the class that extends CapabilityProvider<B>, e.g. Entity)
     * on the Forge bus and keeps what listeners attached. The owner calls this once it is built;
     * later calls do nothing. getCapability and the cap (de)serialisers call it too, as a fallback.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final void gatherCapabilities() {
        if (providers != null) {
            return;
        }
        AttachCapabilitiesEvent<B> event = new AttachCapabilitiesEvent(baseClass(), this);
        providers = new LinkedHashMap<>();
        MinecraftForge.EVENT_BUS.post(event);
        providers.putAll(event.getCapabilities());
    }

    private Class<?> baseClass() {
        Class<?> c = getClass();
        while (c.getSuperclass() != CapabilityProvider.class) {
            c = c.getSuperclass();
        }
        Type type = ((ParameterizedType) c.getGenericSuperclass()).getActualTypeArguments()[0];
        return type instanceof ParameterizedType p ? (Class<?>) p.getRawType() : (Class<?>) type;
    }

    // Empty after invalidateCaps() until reviveCaps(); otherwise the first attached provider that has it.
    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        gatherCapabilities();
        if (!valid) {
            return LazyOptional.empty();
        }
        for (ICapabilityProvider provider : providers.values()) {
            LazyOptional<T> answer = provider.getCapability(cap, side);
            if (answer.isPresent()) {
                return answer;
            }
        }
        return LazyOptional.empty();
    }

    public void invalidateCaps() {
        // Only clears the flag; unlike Forge's, it runs no invalidation listeners registered on
        // the attach event.
        valid = false;
    }

    public void reviveCaps() {
        valid = true;
    }

    // The saved data of every attached provider that saves, keyed by its attach key.
    public CompoundTag serializeCaps() {
        gatherCapabilities();
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<ResourceLocation, ICapabilityProvider> e : providers.entrySet()) {
            if (e.getValue() instanceof INBTSerializable<?> saver) {
                tag.m_128365_(e.getKey().toString(), saver.serializeNBT());
            }
        }
        return tag;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void deserializeCaps(CompoundTag tag) {
        gatherCapabilities();
        for (Map.Entry<ResourceLocation, ICapabilityProvider> e : providers.entrySet()) {
            Tag saved = tag.get(e.getKey().toString());
            if (saved != null && e.getValue() instanceof INBTSerializable saver) {
                saver.deserializeNBT(saved);
            }
        }
    }
}
