// Stand-in for cursedfate.init.CursedfateModKeyMappings (the mod's build host): the target mod's ability key mappings; the keys are the stand-in's own choice (a test may rebind them).
package cursedfate.init;

import net.minecraft.client.KeyMapping;

public class CursedfateModKeyMappings {
    private static final String CATEGORY = "key.categories.cursedfate";

    public static final KeyMapping ABILITY_1 = new KeyMapping("key.cursedfate.ability_1", 90, CATEGORY); // Z
    public static final KeyMapping ABILITY_2 = new KeyMapping("key.cursedfate.ability_2", 88, CATEGORY); // X
    public static final KeyMapping ABILITY_3 = new KeyMapping("key.cursedfate.ability_3", 67, CATEGORY); // C
    public static final KeyMapping ABILITY_4 = new KeyMapping("key.cursedfate.ability_4", 86, CATEGORY); // V
    public static final KeyMapping ABILITY_5 = new KeyMapping("key.cursedfate.ability_5", 66, CATEGORY); // B
    public static final KeyMapping ABILITY_6 = new KeyMapping("key.cursedfate.ability_6", 78, CATEGORY); // N
    public static final KeyMapping ABILITY_7 = new KeyMapping("key.cursedfate.ability_7", 77, CATEGORY); // M
    public static final KeyMapping QUICK_ABILITY_1 = new KeyMapping("key.cursedfate.quick_ability_1", 71, CATEGORY); // G
    public static final KeyMapping QUICK_ABILITY_2 = new KeyMapping("key.cursedfate.quick_ability_2", 72, CATEGORY); // H
    public static final KeyMapping QUICK_ABILITY_3 = new KeyMapping("key.cursedfate.quick_ability_3", 74, CATEGORY); // J
    public static final KeyMapping QUICK_ABILITY_4 = new KeyMapping("key.cursedfate.quick_ability_4", 75, CATEGORY); // K
    public static final KeyMapping ABILITY_USE_FOR_COMBAT_TYPE_2 = new KeyMapping("key.cursedfate.ability_use_for_combat_type_2", 82, CATEGORY); // R
}
