// Stand-in for net.minecraft.world.InteractionResultHolder (the mod's build host): a result plus the object it is about.
package net.minecraft.world;

public class InteractionResultHolder<T> {
    private final InteractionResult result;
    private final T object;

    public InteractionResultHolder(InteractionResult result, T object) {
        this.result = result;
        this.object = object;
    }

    // sidedSuccess
    public static <T> InteractionResultHolder<T> m_19092_(T object, boolean clientSide) {
        return new InteractionResultHolder<>(InteractionResult.m_19078_(clientSide), object);
    }

    // getResult
    public InteractionResult m_19089_() {
        return result;
    }

    // getObject
    public T m_19095_() {
        return object;
    }
}
