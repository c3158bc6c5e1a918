/*
 * Supplies the description text for one line of a bound ability in the innate menu, by running
 * before the original procedure and choosing that line's text itself. It only acts for an entity
 * that has the CursedFate player capability, has puppet manipulation access and has the "Innate"
 * menu open. Transfer always gets its own seven-line table. While the player is in Mechamaru form,
 * abilities 45 to 49 get two-line texts chosen by the current puppet variant. In every other case,
 * and for variant and ability pairs with no entry, the original procedure builds the text as
 * usual.
 */
package com.evtenor.mechamarurevivalcompat.mixin;

import com.evtenor.mechamarurevivalcompat.PuppetTechniqueAccess;
import com.evtenor.mechamarurevivalcompat.variant.PuppetVariant;
import com.evtenor.mechamarurevivalcompat.variant.PuppetVariantManager;

import cursedfate.network.CursedfateModVariables;
import cursedfate.procedures.AbilityReturnDescrisionProcedure;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AbilityReturnDescrisionProcedure.class, remap = false)
public abstract class AbilityReturnDescrisionProcedureMixin {
    /**
     * Ability ids are compared against the capability's double AbilityToBind with ==, so they must
     * hold the exact whole values 44 to 49.
     */
    private static final double TRANSFER_ABILITY = 44.0D;
    private static final double ULTRA_SPIN = 45.0D;
    private static final double ULTRA_SHIELD = 46.0D;
    private static final double BOOST_ON = 47.0D;
    private static final double ULTRA_CANNON = 48.0D;
    private static final double ULTIMATE_CANNON = 49.0D;

    private static final String[] TRANSFER_LINES = {
            "\u00a7bTransfer\u00a7r: 1 opens the Mechamaru Monitor.",
            "Click a Puppet screen to control it directly.",
            "Shift + 1 returns to the parked body.",
            "Triple-Chanted Transfer in a Puppet:",
            "\u00a7cSelf-destruct the Puppet in a huge blast.\u00a7r",
            "\u00a77\"Find your happiness.\"\u00a7r",
            ""
    };

    /**
     * Setting a return value on this cancellable HEAD callback skips the original execute.
     * Returning without setting one lets the original run.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void mechamaruAdditions$transferDescription(Entity entity, double returntextline,
                                                                CallbackInfoReturnable<String> cir) {
        // A missing capability, no puppet access or any menu other than "Innate" leaves the
        // original description untouched.
        CursedfateModVariables.PlayerVariables cap = cursedFateCap(entity);
        if (cap == null || !PuppetTechniqueAccess.hasPuppetManipulationAccess(entity, cap)
                || !"Innate".equals(cap.Menu)) {
            return;
        }
        // Enters when Transfer is bound, whatever the form, or when out of Mechamaru form. Inside,
        // a non-Transfer ability returns at once, so variant texts are only reached for a
        // non-Transfer ability while in form.
        if (cap.AbilityToBind == TRANSFER_ABILITY || !cap.InMechamaruForm) {
            if (cap.AbilityToBind != TRANSFER_ABILITY) {
                return;
            }
            // The cast truncates the line number. For example, 3.0 gives index 2 ("Shift + 1
            // returns to the parked body."), while 0 or 8 falls outside 1 to 7 and yields an empty
            // string.
            int line = (int) returntextline;
            if (line >= 1 && line <= TRANSFER_LINES.length) {
                cir.setReturnValue(TRANSFER_LINES[line - 1]);
            } else {
                cir.setReturnValue("");
            }
            return;
        }

        // Null means the variant has no text for this ability, so the original procedure supplies
        // it.
        String[] variantLines = variantLines(entity, cap.AbilityToBind);
        if (variantLines != null) {
            int line = (int) returntextline;
            cir.setReturnValue(line >= 1 && line <= variantLines.length ? variantLines[line - 1] : "");
        }
    }

    /**
     * Matches the entity's puppet variant first and the ability id second. Any variant other than
     * DRILL, SCOUT or REINFORCED, and any id outside 45 to 49, ends at null.
     */
    private static String[] variantLines(Entity entity, double ability) {
        PuppetVariant variant = PuppetVariantManager.variant(entity);
        if (variant == PuppetVariant.DRILL) {
            if (ability == ULTRA_SPIN) {
                return lines("\u00a77Miner's Pickaxe\u00a7r: Toggle 3x3 pickaxe mining.", "");
            }
            if (ability == ULTRA_SHIELD) {
                return lines("\u00a77Tunnel Routine\u00a7r: Auto-dig a short 3x3 tunnel.", "");
            }
            if (ability == BOOST_ON) {
                return lines("\u00a7eGrapple Anchor\u00a7r: Fire a hook into blocks.", "");
            }
            if (ability == ULTRA_CANNON) {
                return lines("\u00a76Ore Ping\u00a7r: Highlight nearby ores through walls.", "");
            }
            if (ability == ULTIMATE_CANNON) {
                return lines("\u00a74Fortune Veinminer\u00a7r: Toggle ore veinmining.",
                        "Adds +1 Fortune on top of the held pickaxe.");
            }
        }
        if (variant == PuppetVariant.SCOUT) {
            // Scout shows the same empty-module text for both ULTRA_SPIN and ULTRA_SHIELD.
            if (ability == ULTRA_SPIN || ability == ULTRA_SHIELD) {
                return lines("\u00a78Weapon Module Empty for Scout Model\u00a7r", "");
            }
            if (ability == BOOST_ON) {
                return lines("\u00a7eBoost On\u00a7r: Three energy-gated aerial bursts.", "");
            }
            if (ability == ULTRA_CANNON) {
                return lines("\u00a7bCloak\u00a7r: Go invisible. Attacking, interacting,",
                        "or emptying energy breaks it.");
            }
            if (ability == ULTIMATE_CANNON) {
                return lines("\u00a7bFlight\u00a7r: Hover or sprint-fly with thrusters.", "No fall damage.");
            }
        }
        if (variant == PuppetVariant.REINFORCED) {
            if (ability == ULTRA_SPIN) {
                return lines("\u00a7cBreach Rush (Hold)\u00a7r: Armored barrage.",
                        "Rams forward and batters nearby targets.");
            }
            if (ability == ULTRA_SHIELD) {
                return lines("\u00a77Bunker Guard (Hold)\u00a7r: Brace for up to 5 seconds.", "");
            }
            if (ability == BOOST_ON) {
                return lines("\u00a7eHeavy Advance\u00a7r: Armored lunge, resistance.", "");
            }
            if (ability == ULTRA_CANNON) {
                return lines("\u00a76Flamethrower (Hold)\u00a7r: Cone of fire.",
                        "Burns targets for up to 6 seconds.");
            }
            if (ability == ULTIMATE_CANNON) {
                return lines("\u00a74Siege Cannon\u00a7r: Big cannon.", "");
            }
        }
        return null;
    }

    private static String[] lines(String first, String second) {
        return new String[]{first, second, "", "", "", "", ""};
    }

    /**
     * Returns null for a null entity or when the capability is absent, because ifPresent never
     * fills the reference.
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
