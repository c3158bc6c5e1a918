// Stand-in for net.minecraftforge.fml.ModList (the mod's build host): which mod ids are loaded.
package net.minecraftforge.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> ids = ConcurrentHashMap.newKeySet();

    public static ModList get() {
        return INSTANCE;
    }

    // Answers for the @Mod ids standin.ModLoading found plus those in the system property
    // standin.extraMods (comma separated), read at each call.
    public boolean isLoaded(String modId) {
        if (ids.contains(modId)) {
            return true;
        }
        for (String extra : System.getProperty("standin.extraMods", "").split(",")) {
            if (extra.trim().equals(modId)) {
                return true;
            }
        }
        return false;
    }

    public void standinAdd(String modId) {
        ids.add(modId);
    }
}
