// Stand-in for net.minecraft.client.OptionInstance (the mod's build host): one client option's value.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    // get
    public T m_231551_() {
        return value;
    }

    // Stand-in: sets the value (a test's option change).
    public void standinSet(T value) {
        this.value = value;
    }
}
