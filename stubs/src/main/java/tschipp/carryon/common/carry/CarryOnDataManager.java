// Stand-in for tschipp.carryon.common.carry.CarryOnDataManager (the mod's build host): hands out each player's Carry On data.
package tschipp.carryon.common.carry;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.player.Player;

public class CarryOnDataManager {
    private static final Map<Player, CarryOnData> DATA = Collections.synchronizedMap(new WeakHashMap<>());

    // The same object for a player each time, so a test can set the key state on it.
    public static CarryOnData getCarryData(Player player) {
        return DATA.computeIfAbsent(player, p -> new CarryOnData());
    }
}
