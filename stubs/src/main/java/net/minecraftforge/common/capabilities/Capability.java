// Stand-in for net.minecraftforge.common.capabilities.Capability (the mod's build host): the key for one kind of attached data; one instance per type.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.common.util.LazyOptional;

public class Capability<T> {
    private final String name;
    boolean registered;

    Capability(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    // True once RegisterCapabilitiesEvent registered the type.
    public boolean isRegistered() {
        return registered;
    }

    // The provider's answer for this capability: inst when asked for this one, empty otherwise.
    public <R> LazyOptional<R> orEmpty(Capability<R> toCheck, LazyOptional<T> inst) {
        return this == toCheck ? inst.cast() : LazyOptional.empty();
    }

    @Override
    public String toString() {
        return "Capability[" + name + "]";
    }
}
