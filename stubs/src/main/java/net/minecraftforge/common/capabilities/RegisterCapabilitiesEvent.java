// Stand-in for net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent (the mod's build host): mod-bus event where capability types are registered.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.eventbus.api.Event;

public class RegisterCapabilitiesEvent extends Event {
    public <T> void register(Class<T> type) {
        CapabilityManager.<T>get(type.getName()).registered = true;
    }
}
