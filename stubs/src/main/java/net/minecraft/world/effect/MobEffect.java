// Stand-in for net.minecraft.world.effect.MobEffect (the mod's build host): a kind of effect; each one gets a number so saved effect instances can name it.
package net.minecraft.world.effect;

import java.util.ArrayList;
import java.util.List;

public class MobEffect {
    private static final List<MobEffect> ALL = new ArrayList<>();

    private final int standinId;

    public MobEffect() {
        synchronized (ALL) {
            // Ids follow construction order, not the game's registry.
            standinId = ALL.size();
            ALL.add(this);
        }
    }

    public int standinId() {
        return standinId;
    }

    public static MobEffect standinById(int id) {
        synchronized (ALL) {
            return id >= 0 && id < ALL.size() ? ALL.get(id) : null;
        }
    }
}
