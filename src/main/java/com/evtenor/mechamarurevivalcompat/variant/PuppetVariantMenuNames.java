/*
 * Renames ability menu slots to fit the entity's puppet variant. nameForSlot reads the entity's
 * CursedfateModVariables capability. Only when the entity has puppet manipulation access, the
 * "Innate" menu is open and InMechamaruForm is set does it look up the variant stored on that same
 * entity. It then maps the slot's ability id to a name for that variant, and every other case
 * returns the base name unchanged.
 */
package com.evtenor.mechamarurevivalcompat.variant;

import com.evtenor.mechamarurevivalcompat.PuppetTechniqueAccess;

import cursedfate.network.CursedfateModVariables;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.world.entity.Entity;

public final class PuppetVariantMenuNames {
    /**
     * Ability ids compared against the slot ids held in the capability; the test is exact double
     * equality, so a slot value must match one exactly to be renamed.
     */
    private static final double ULTRA_SPIN = 45.0D;
    private static final double ULTRA_SHIELD = 46.0D;
    private static final double BOOST_ON = 47.0D;
    private static final double ULTRA_CANNON = 48.0D;
    private static final double ULTIMATE_CANNON = 49.0D;

    private PuppetVariantMenuNames() {
    }

    public static String nameForSlot(Entity entity, int slot, String baseName) {
        CursedfateModVariables.PlayerVariables cap = cursedFateCap(entity);
        if (cap == null || !PuppetTechniqueAccess.hasPuppetManipulationAccess(entity, cap)
                || !"Innate".equals(cap.Menu)
                || !cap.InMechamaruForm) {
            return baseName;
        }

        PuppetVariant variant = PuppetVariantManager.variant(entity);
        // STANDARD and MODELED keep the base names, as does any ability id the variant has no
        // entry for.
        if (variant == PuppetVariant.STANDARD || variant == PuppetVariant.MODELED) {
            return baseName;
        }

        String name = nameForAbility(variant, abilityForSlot(cap, slot));
        return name == null ? baseName : name;
    }

    /**
     * Returns null when the variant and ability pair has no name, which nameForSlot turns back
     * into the base name; SCOUT gives both the spin and shield ids the same empty-module name.
     */
    private static String nameForAbility(PuppetVariant variant, double ability) {
        if (variant == PuppetVariant.DRILL) {
            if (ability == ULTRA_SPIN) {
                return "\u00A77Miner's Pickaxe\u00A7r";
            }
            if (ability == ULTRA_SHIELD) {
                return "\u00A77Tunnel Routine\u00A7r";
            }
            if (ability == BOOST_ON) {
                return "\u00A7eGrapple Anchor\u00A7r";
            }
            if (ability == ULTRA_CANNON) {
                return "\u00A76Ore Ping\u00A7r";
            }
            if (ability == ULTIMATE_CANNON) {
                return "\u00A74Fortune Veinminer\u00A7r";
            }
        }

        if (variant == PuppetVariant.SCOUT) {
            if (ability == ULTRA_SPIN || ability == ULTRA_SHIELD) {
                return "\u00A78Weapon Module Empty\u00A7r";
            }
            if (ability == BOOST_ON) {
                return "\u00A7eBoost On\u00A7r";
            }
            if (ability == ULTRA_CANNON) {
                return "\u00A7bCloak\u00A7r";
            }
            if (ability == ULTIMATE_CANNON) {
                return "\u00A7bFlight\u00A7r";
            }
        }

        if (variant == PuppetVariant.REINFORCED) {
            if (ability == ULTRA_SPIN) {
                return "\u00A7cBreach Rush\u00A7r";
            }
            if (ability == ULTRA_SHIELD) {
                return "\u00A77Bunker Guard\u00A7r";
            }
            if (ability == BOOST_ON) {
                return "\u00A7eHeavy Advance\u00A7r";
            }
            if (ability == ULTRA_CANNON) {
                return "\u00A76Flamethrower\u00A7r";
            }
            if (ability == ULTIMATE_CANNON) {
                return "\u00A74Siege Cannon\u00A7r";
            }
        }

        return null;
    }

    /**
     * Only slots 1 to 6 have ids; any other slot yields 0.0, which matches no ability constant and
     * so keeps the base name.
     */
    private static double abilityForSlot(CursedfateModVariables.PlayerVariables cap, int slot) {
        return switch (slot) {
            case 1 -> cap.MenuAbilitySlotId1;
            case 2 -> cap.MenuAbilitySlotId2;
            case 3 -> cap.MenuAbilitySlotId3;
            case 4 -> cap.MenuAbilitySlotId4;
            case 5 -> cap.MenuAbilitySlotId5;
            case 6 -> cap.MenuAbilitySlotId6;
            default -> 0.0D;
        };
    }

    /**
     * A null entity, or one without the capability, gives null, and nameForSlot then returns the
     * base name before any other check.
     */
    private static CursedfateModVariables.PlayerVariables cursedFateCap(Entity entity) {
        if (entity == null) {
            return null;
        }
        AtomicReference<CursedfateModVariables.PlayerVariables> ref = new AtomicReference<>();
        entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(ref::set);
        return ref.get();
    }
}
