// Stand-in for the target mod's (cursedfate) loading (the mod's build host): standin.ModLoading calls standinRegister with the mod event bus before the registry events.
package cursedfate;

import cursedfate.init.CursedfateModEntities;
import cursedfate.init.CursedfateModItems;
import cursedfate.init.CursedfateModMobEffects;
import cursedfate.network.CursedfateModVariables;
import net.minecraftforge.eventbus.api.IEventBus;

public final class CursedfateMod {
    private CursedfateMod() {
    }

    public static void standinRegister(IEventBus modBus) {
        CursedfateModItems.REGISTRY.register(modBus);
        CursedfateModMobEffects.REGISTRY.register(modBus);
        CursedfateModEntities.REGISTRY.register(modBus);
        CursedfateModVariables.standinRegister(modBus);
    }
}
