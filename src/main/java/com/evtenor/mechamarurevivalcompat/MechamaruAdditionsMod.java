/*
 * Mod entry point: the constructor binds the block, block-entity and item registries to the mod
 * event bus and sets up networking. It then attaches the creative-tab and capability listeners and
 * registers one instance of each gameplay handler on the Forge event bus. CarryOn support is
 * registered only when that mod is loaded. The creative-tab hook adds this mod's items to three
 * tabs and skips any item whose registry entry cannot be found.
 */
package com.evtenor.mechamarurevivalcompat;

import com.evtenor.mechamarurevivalcompat.init.MechamaruAdditionsBlockEntities;
import com.evtenor.mechamarurevivalcompat.init.MechamaruAdditionsBlocks;
import com.evtenor.mechamarurevivalcompat.init.MechamaruAdditionsItems;
import com.evtenor.mechamarurevivalcompat.network.NetworkHandler;
import com.evtenor.mechamarurevivalcompat.puppet.PuppetDeploymentManager;
import com.evtenor.mechamarurevivalcompat.puppet.PuppetTracker;
import com.evtenor.mechamarurevivalcompat.variant.PuppetVariantAbilityHandler;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod(MechamaruAdditionsMod.MODID)
public class MechamaruAdditionsMod {
    public static final String MODID = "mechamaru_additions";

    public MechamaruAdditionsMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Deferred registries have to be bound to the mod bus during mod construction, before
        // registration events fire, or their entries are never registered.
        MechamaruAdditionsBlocks.REGISTRY.register(modBus);
        MechamaruAdditionsBlockEntities.REGISTRY.register(modBus);
        MechamaruAdditionsItems.REGISTRY.register(modBus);
        NetworkHandler.init();

        modBus.addListener(this::addCreativeTabItems);
        modBus.addListener(PuppetTracker::registerCapabilities);
        MinecraftForge.EVENT_BUS.register(new ProxyDeathHandler());
        MinecraftForge.EVENT_BUS.register(new MechamaruHeavenlyRestrictionHandler());
        MinecraftForge.EVENT_BUS.register(new MechamaruEntitySafetyHandler());
        MinecraftForge.EVENT_BUS.register(new ParkedBodyCarryHandler());
        MinecraftForge.EVENT_BUS.register(new PuppetSelfDestructHandler());
        MinecraftForge.EVENT_BUS.register(new PuppetTraceCompassHandler());
        MinecraftForge.EVENT_BUS.register(new PuppetVariantAbilityHandler());
        MinecraftForge.EVENT_BUS.register(new PuppetTracker());
        MinecraftForge.EVENT_BUS.register(new PuppetDeploymentManager());

        // The compat class is looked up by name only after this check, so the constructor never
        // names it directly when CarryOn is absent.
        if (ModList.get().isLoaded("carryon")) {
            registerCarryOnCompat();
        }
    }

    private static void registerCarryOnCompat() {
        try {
            // Class.forName followed by the no-argument constructor needs CarryOnCompat to have a
            // public no-argument constructor.
            Class<?> compatClass = Class.forName("com.evtenor.mechamarurevivalcompat.compat.CarryOnCompat");
            Object compat = compatClass.getConstructor().newInstance();
            MinecraftForge.EVENT_BUS.register(compat);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("CarryOn compatibility failed to load", exception);
        }
    }

    private void addCreativeTabItems(BuildCreativeModeTabContentsEvent event) {
        // Events for any tab other than these three return early, and each of the three gets the
        // same seven items in the same order.
        if (event.getTabKey() != CreativeModeTabs.f_256869_
                && event.getTabKey() != CreativeModeTabs.f_256797_
                && event.getTabKey() != CreativeModeTabs.f_256968_) {
            return;
        }

        acceptIfPresent(event, MechamaruAdditionsItems.MODELED_PUPPET_UPGRADE);
        acceptIfPresent(event, MechamaruAdditionsItems.DRILL_PUPPET_UPGRADE);
        acceptIfPresent(event, MechamaruAdditionsItems.SCOUT_PUPPET_UPGRADE);
        acceptIfPresent(event, MechamaruAdditionsItems.REINFORCED_PUPPET_UPGRADE);
        acceptIfPresent(event, MechamaruAdditionsItems.TINY_MECHAMARU_CAMERA);
        acceptIfPresent(event, MechamaruAdditionsItems.PUPPET_CAPSULE);
        acceptIfPresent(event, MechamaruAdditionsItems.DEPLOYMENT_REMOTE);
    }

    private static void acceptIfPresent(BuildCreativeModeTabContentsEvent event, RegistryObject<? extends Item> item) {
        // The item is looked up in the global item registry by its id. A null result means nothing
        // is registered under that id, and the item is left out of the tab.
        Item registered = ForgeRegistries.ITEMS.getValue(item.getId());
        if (registered != null) {
            event.m_246326_(registered);
        }
    }
}
