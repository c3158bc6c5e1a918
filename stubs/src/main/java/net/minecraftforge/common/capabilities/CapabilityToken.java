// Stand-in for net.minecraftforge.common.capabilities.CapabilityToken (the mod's build host): subclassed anonymously so its type argument names the capability type.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class CapabilityToken<T> {
    // The type name written in the anonymous subclass, e.g. new CapabilityToken<MyData>(){}.
    protected final String getType() {
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        if (type instanceof ParameterizedType p) {
            type = p.getRawType();
        }
        if (!(type instanceof Class<?> c)) {
            throw new IllegalStateException("CapabilityToken needs a concrete type, got " + type);
        }
        return c.getName();
    }
}
