// Stand-in for net.minecraftforge.registries.DeferredRegister (the mod's build host): collects a mod's entries and registers them when the registry's RegisterEvent fires on the mod bus.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String modid;
    private final Map<RegistryObject<? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean seenRegisterEvent;

    private DeferredRegister(IForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry, modid);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (seenRegisterEvent) {
            throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        }
        RegistryObject<I> object = new RegistryObject<>(new ResourceLocation(modid, name));
        for (RegistryObject<? extends T> existing : entries.keySet()) {
            if (existing.getId().equals(object.getId())) {
                throw new IllegalArgumentException("Duplicate registration " + name);
            }
        }
        entries.put(object, supplier);
        return object;
    }

    // Entries are made (suppliers called) and registered in the order they were added.
    public void register(IEventBus bus) {
        // Calling this twice adds a second listener in this stub, so every entry is made and bound
        // twice when the event fires, unlike Forge, which throws IllegalStateException for a
        // second event bus.
        bus.addListener(EventPriority.NORMAL, false, RegisterEvent.class, event -> {
            if (event.getForgeRegistry() != registry) {
                return;
            }
            seenRegisterEvent = true;
            for (Map.Entry<RegistryObject<? extends T>, Supplier<? extends T>> e : entries.entrySet()) {
                bind(e.getKey(), e.getValue().get());
            }
        });
    }

    @SuppressWarnings("unchecked")
    private <I extends T> void bind(RegistryObject<I> object, T value) {
        registry.register(object.getId(), value);
        object.bind((I) value);
    }
}
