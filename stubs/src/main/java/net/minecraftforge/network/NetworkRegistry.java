// Stand-in for net.minecraftforge.network.NetworkRegistry (the mod's build host): makes mod channels and the version rules they use.
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    // The version a peer reports for a channel it does not have.
    public static final String ABSENT = "ABSENT";

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        return new SimpleChannel(name, networkProtocolVersion, clientAcceptedVersions, serverAcceptedVersions);
    }

    // Accepts a peer without the channel, or one whose version passes the test.
    public static Predicate<String> acceptMissingOr(Predicate<String> versionTest) {
        return version -> ABSENT.equals(version) || versionTest.test(version);
    }
}
