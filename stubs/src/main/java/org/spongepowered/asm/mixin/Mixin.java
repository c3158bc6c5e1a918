// Stand-in for org.spongepowered.asm.mixin.Mixin (the mod's build host): names the classes a mixin applies to; the stand-in applies no mixin.
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mixin {
    Class<?>[] value() default {};

    // Target class names, for targets not on the compile class path.
    String[] targets() default {};

    boolean remap() default true;
}
