// Stand-in for net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext (the mod's build host): gives a mod under construction its mod event bus.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();
    // One mod bus for the stand-in: standin.ModLoading fires the registry, capability, creative tab
    // and client setup events on it.
    private final IEventBus modEventBus = new EventBus();

    public static FMLJavaModLoadingContext get() {
        return INSTANCE;
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }
}
