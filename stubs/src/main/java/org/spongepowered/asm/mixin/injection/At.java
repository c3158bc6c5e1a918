// Stand-in for org.spongepowered.asm.mixin.injection.At (the mod's build host): where in the target method an injector runs (HEAD, RETURN, TAIL).
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface At {
    String value();
}
