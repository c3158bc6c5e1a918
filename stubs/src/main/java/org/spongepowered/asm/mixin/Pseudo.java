// Stand-in for org.spongepowered.asm.mixin.Pseudo (the mod's build host): marks a mixin whose target may be absent.
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Pseudo {
}
