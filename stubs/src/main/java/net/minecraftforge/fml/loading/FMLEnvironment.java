// Stand-in for net.minecraftforge.fml.loading.FMLEnvironment (the mod's build host): the running side.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    // The stand-in runs single player (client and integrated server in one JVM) unless the system
    // property standin.dist says DEDICATED_SERVER. Not final, so a test may switch it before loading.
    public static Dist dist = Dist.valueOf(System.getProperty("standin.dist", "CLIENT"));
}
