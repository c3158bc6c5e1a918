// Stand-in for net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent (the mod's build host): client setup on the mod bus.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

public class FMLClientSetupEvent extends Event {
    // The stand-in has one thread, so enqueued work runs at once.
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
