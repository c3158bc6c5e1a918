// Stand-in for org.spongepowered.asm.mixin.injection.callback.CallbackInfo (the mod's build host): passed to an injector; cancel() makes the target return at once.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
    private final String name;
    private final boolean cancellable;
    private boolean cancelled;

    // name: the target method; cancellable as declared by the @Inject.
    public CallbackInfo(String name, boolean cancellable) {
        this.name = name;
        this.cancellable = cancellable;
    }

    public String getId() {
        return name;
    }

    public boolean isCancellable() {
        return cancellable;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        if (!cancellable) {
            // Mixin throws CancellationException here, not IllegalStateException.
            throw new IllegalStateException("The call to " + name + " is not cancellable");
        }
        cancelled = true;
    }
}
