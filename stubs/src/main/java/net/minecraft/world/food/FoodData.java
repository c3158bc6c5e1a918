// Stand-in for net.minecraft.world.food.FoodData (the mod's build host): a player's food level, saturation and exhaustion (no hunger ticking).
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;

    // getFoodLevel
    public int m_38702_() {
        return foodLevel;
    }

    // setFoodLevel
    public void m_38705_(int level) {
        this.foodLevel = level;
    }

    // getSaturationLevel
    public float m_38722_() {
        return saturationLevel;
    }

    // setSaturation
    public void m_38717_(float saturation) {
        this.saturationLevel = saturation;
    }

    // getExhaustionLevel
    public float m_150380_() {
        return exhaustionLevel;
    }

    // setExhaustion
    public void m_150378_(float exhaustion) {
        this.exhaustionLevel = exhaustion;
    }

    public CompoundTag standinSave() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("foodLevel", foodLevel);
        tag.m_128350_("foodSaturationLevel", saturationLevel);
        tag.m_128350_("foodExhaustionLevel", exhaustionLevel);
        return tag;
    }

    public void standinLoad(CompoundTag tag) {
        // Unlike the game, which reads these only when foodLevel is present, this stub reads all
        // three regardless, so a tag without them gives 0 instead of keeping 20 and 5.
        foodLevel = tag.m_128451_("foodLevel");
        saturationLevel = tag.m_128457_("foodSaturationLevel");
        exhaustionLevel = tag.m_128457_("foodExhaustionLevel");
    }
}
