/*
 * Edits an AdminConfigValues snapshot on the client across six tabs and sends the edited copy to
 * the server. The constructor keeps the incoming values as draft and copies its booleans into
 * screen fields. m_7856_ then builds only the active tab's toggle buttons and number boxes, and
 * records each box in fields. Edits stay in the widgets until captureDraft folds the active tab's
 * toggles and box text into a new draft, which happens on every tab switch and on save. save then
 * sends the whole draft in an UpdateAdminConfigPacket and closes the screen.
 */
package com.evtenor.mechamarurevivalcompat.client;

import com.evtenor.mechamarurevivalcompat.config.AdminConfigValues;
import com.evtenor.mechamarurevivalcompat.network.NetworkHandler;
import com.evtenor.mechamarurevivalcompat.network.UpdateAdminConfigPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class AdminConfigScreen extends Screen {
    /**
     * Last captured snapshot, replaced wholesale by captureDraft. It supplies the initial text of
     * every box and the parse fallback for each number.
     */
    private AdminConfigValues draft;
    /**
     * Holds only the active tab's boxes, because it is cleared and refilled on every rebuild, so
     * textValue can reach only values shown on the current tab.
     */
    private final List<NumberField> fields = new ArrayList<>();
    /**
     * Starts on RULES; switchTab changes it before rebuilding the widgets.
     */
    private Tab tab = Tab.RULES;
    /**
     * Toggle states live outside draft so they survive widget rebuilds. Each one is written into
     * draft only when captureDraft runs with its tab active, and that is also the only tab where
     * it can be flipped.
     */
    private boolean loadTransferChunks;
    private boolean heavenlyRestriction;
    private boolean selfDestructEnabled;
    private boolean loadCameraChunks;
    private boolean drillMiningDestruction;
    private boolean drillBuiltInPickaxeEnabled;
    private boolean allowCopiedPuppetManipulation;
    private boolean traceCompassDrops;
    private boolean flamethrowerSetsFire;
    private boolean remoteDeploymentEnabled;

    /**
     * values becomes the first draft as it is, and its booleans are copied so toggle buttons can
     * flip them without building a new snapshot on each click.
     */
    public AdminConfigScreen(AdminConfigValues values) {
        super(Component.m_237113_("Mechamaru Admin Config"));
        this.draft = values;
        this.loadTransferChunks = values.loadTransferChunks();
        this.heavenlyRestriction = values.heavenlyRestriction();
        this.selfDestructEnabled = values.selfDestructEnabled();
        this.loadCameraChunks = values.loadCameraChunks();
        this.drillMiningDestruction = values.drillMiningDestruction();
        this.drillBuiltInPickaxeEnabled = values.drillBuiltInPickaxeEnabled();
        this.allowCopiedPuppetManipulation = values.allowCopiedPuppetManipulation();
        this.traceCompassDrops = values.traceCompassDrops();
        this.flamethrowerSetsFire = values.flamethrowerSetsFire();
        this.remoteDeploymentEnabled = values.remoteDeploymentEnabled();
    }

    @Override
    protected void m_7856_() {
        // The method runs again on each tab switch, so the previous tab's boxes must be dropped
        // here or textValue could still match their labels.
        this.fields.clear();
        // The panel is at most 540 by 318 and keeps a 12 px side margin. For an 854 by 480 screen:
        // panelW 540, panelH 318, x = 427 - 270 = 157, y = max(9, 240 - 159) = 81.
        int panelW = Math.min(540, this.f_96543_ - 24);
        int panelH = Math.min(318, this.f_96544_ - 18);
        int x = this.f_96543_ / 2 - panelW / 2;
        int y = Math.max(9, this.f_96544_ / 2 - panelH / 2);
        // Two columns. With panelW 540: left = 175, right = 157 + 270 + 8 = 435, colW = 240.
        // Full-width toggles use colW * 2 + 20 = 500 and end at 675, the same edge as right +
        // colW.
        int left = x + 18;
        int right = x + panelW / 2 + 8;
        int colW = panelW / 2 - 30;

        int tabGap = 4;
        int tabCount = Tab.values().length;
        // Tab width is the panel width minus 42 px padding and five 4 px gaps, split six ways and
        // clamped to 54..80. With panelW 540: (540 - 42 - 20) / 6 = 79. With panelW 276: 214 / 6 =
        // 35, raised to 54.
        int tabW = Math.max(54, Math.min(80, (panelW - 42 - tabGap * (tabCount - 1)) / tabCount));
        for (int i = 0; i < tabCount; i++) {
            Tab next = Tab.values()[i];
            // Each lambda captures its own Tab in next, so a click switches to that tab; tabText
            // marks the one that is active.
            m_142416_(Button.m_253074_(tabText(next.label, tab == next), button -> switchTab(next))
                .m_252987_(left + i * (tabW + tabGap), y + 32, tabW, 18)
                .m_253136_());
        }

        // Content starts 66 px below the panel top, under the title and the tab row at y + 32.
        int row = y + 66;
        // Exactly one builder runs, and its branch must match the one captureDraft takes for the
        // same tab; DEPLOYMENT is reached through the final else.
        if (tab == Tab.RULES) {
            initRules(left, right, colW, row);
        } else if (tab == Tab.LIMITS) {
            initLimits(left, right, row);
        } else if (tab == Tab.DRILL) {
            initDrill(left, right, colW, row);
        } else if (tab == Tab.REINFORCED) {
            initReinforced(left, right, colW, row);
        } else if (tab == Tab.SCOUT) {
            initScout(left, row);
        } else {
            initDeployment(left, right, colW, row);
        }

        // Buttons sit 284 px below the panel top unless the screen is too short, in which case
        // they stay 28 px above the bottom edge. For the 480-high example: min(452, 365) = 365.
        int buttonY = Math.min(this.f_96544_ - 28, y + 284);
        // SAVE spans panel right minus 166 to minus 94, and CLOSE starts at minus 88, which leaves
        // a 6 px gap between the two.
        m_142416_(Button.m_253074_(Component.m_237113_("SAVE"), button -> save())
            .m_252987_(x + panelW - 166, buttonY, 72, 20)
            .m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("CLOSE"), button -> m_7379_())
            .m_252987_(x + panelW - 88, buttonY, 70, 20)
            .m_253136_());
    }

    /**
     * Each toggle flips its screen field and relabels its own button in place, so no rebuild is
     * needed; draft stays untouched until captureDraft.
     */
    private void initRules(int left, int right, int colW, int row) {
        m_142416_(Button.m_253074_(toggleText("transfer chunks", loadTransferChunks), button -> {
            loadTransferChunks = !loadTransferChunks;
            button.m_93666_(toggleText("transfer chunks", loadTransferChunks));
        }).m_252987_(left, row, colW, 18).m_253136_());
        m_142416_(Button.m_253074_(toggleText("camera chunks", loadCameraChunks), button -> {
            loadCameraChunks = !loadCameraChunks;
            button.m_93666_(toggleText("camera chunks", loadCameraChunks));
        }).m_252987_(right, row, colW, 18).m_253136_());
        // Toggle rows step 26 px, and the number row below them steps 28 px.
        row += 26;
        m_142416_(Button.m_253074_(toggleText("heavenly restriction", heavenlyRestriction), button -> {
            heavenlyRestriction = !heavenlyRestriction;
            button.m_93666_(toggleText("heavenly restriction", heavenlyRestriction));
        }).m_252987_(left, row, colW, 18).m_253136_());
        m_142416_(Button.m_253074_(toggleText("self destruct", selfDestructEnabled), button -> {
            selfDestructEnabled = !selfDestructEnabled;
            button.m_93666_(toggleText("self destruct", selfDestructEnabled));
        }).m_252987_(right, row, colW, 18).m_253136_());
        row += 26;
        m_142416_(Button.m_253074_(toggleText("copied pm access", allowCopiedPuppetManipulation), button -> {
            allowCopiedPuppetManipulation = !allowCopiedPuppetManipulation;
            button.m_93666_(toggleText("copied pm access", allowCopiedPuppetManipulation));
        }).m_252987_(left, row, colW, 18).m_253136_());
        m_142416_(Button.m_253074_(toggleText("trace compass", traceCompassDrops), button -> {
            traceCompassDrops = !traceCompassDrops;
            button.m_93666_(toggleText("trace compass", traceCompassDrops));
        }).m_252987_(right, row, colW, 18).m_253136_());
        row += 28;
        // The labels passed here are the keys captureDraft looks up, so the two strings must stay
        // identical.
        this.addIntField("hr ce bonus", draft.heavenlyCeMaxBonus(), left, row);
        this.addIntField("trace life sec", draft.traceCompassLifetimeSeconds(), right, row);
    }

    /**
     * Seven count fields are placed two per row, 24 px apart, and drill cap sits alone on the
     * fourth row.
     */
    private void initLimits(int left, int right, int row) {
        this.addIntField("max puppets", draft.maxPuppets(), left, row);
        this.addIntField("max cameras", draft.maxCameras(), right, row);
        row += 24;
        this.addIntField("standard cap", draft.maxStandardPuppets(), left, row);
        this.addIntField("reinforced cap", draft.maxReinforcedPuppets(), right, row);
        row += 24;
        this.addIntField("modeled cap", draft.maxModeledPuppets(), left, row);
        this.addIntField("scout cap", draft.maxScoutPuppets(), right, row);
        row += 24;
        this.addIntField("drill cap", draft.maxDrillPuppets(), left, row);
    }

    /**
     * Both toggles span the two columns; the number row follows after 28 + 30 px.
     */
    private void initDrill(int left, int right, int colW, int row) {
        m_142416_(Button.m_253074_(toggleText("drill mining destruction", drillMiningDestruction), button -> {
            drillMiningDestruction = !drillMiningDestruction;
            button.m_93666_(toggleText("drill mining destruction", drillMiningDestruction));
        }).m_252987_(left, row, colW * 2 + 20, 18).m_253136_());
        row += 28;
        m_142416_(Button.m_253074_(toggleText("built-in pickaxe", drillBuiltInPickaxeEnabled), button -> {
            drillBuiltInPickaxeEnabled = !drillBuiltInPickaxeEnabled;
            button.m_93666_(toggleText("built-in pickaxe", drillBuiltInPickaxeEnabled));
        }).m_252987_(left, row, colW * 2 + 20, 18).m_253136_());
        row += 30;
        this.addIntField("ore lattice range", draft.drillOreLatticeRange(), left, row);
        this.addIntField("pickaxe speed %", draft.drillBuiltInPickaxeSpeedPercent(), right, row);
    }

    /**
     * Damage values are stored in tenths and shown as decimals by addDamageField; range, divisor
     * and level are plain integers.
     */
    private void initReinforced(int left, int right, int colW, int row) {
        this.addDamageField("breach rush", draft.breachRushDamageTenths(), left, row);
        this.addDamageField("heavy advance", draft.heavyAdvanceBurstDamageTenths(), right, row);
        row += 28;
        this.addDamageField("flamethrower", draft.flamethrowerDamageTenths(), left, row);
        this.addDamageField("siege cannon", draft.siegeCannonDamageTenths(), right, row);
        row += 28;
        this.addIntField("flame range", draft.flamethrowerRangeBlocks(), left, row);
        this.addIntField("siege output divisor", draft.siegeCannonOutputDivisor(), right, row);
        row += 28;
        this.addDamageField("self-destruct", draft.selfDestructDamageTenths(), left, row);
        this.addIntField("bunker res level", draft.bunkerGuardResistanceLevel(), right, row);
        row += 28;
        m_142416_(Button.m_253074_(toggleText("flamethrower fire", flamethrowerSetsFire), button -> {
            flamethrowerSetsFire = !flamethrowerSetsFire;
            button.m_93666_(toggleText("flamethrower fire", flamethrowerSetsFire));
        }).m_252987_(left, row, colW * 2 + 20, 18).m_253136_());
    }

    /**
     * A single field in the left column, so right and colW are not needed.
     */
    private void initScout(int left, int row) {
        this.addIntField("scout drain %", draft.scoutEnergyDrainPercent(), left, row);
    }

    /**
     * The toggle spans both columns, and the five number fields follow in rows 28 px apart.
     */
    private void initDeployment(int left, int right, int colW, int row) {
        m_142416_(Button.m_253074_(toggleText("remote deployment", remoteDeploymentEnabled), button -> {
            remoteDeploymentEnabled = !remoteDeploymentEnabled;
            button.m_93666_(toggleText("remote deployment", remoteDeploymentEnabled));
        }).m_252987_(left, row, colW * 2 + 20, 18).m_253136_());
        row += 30;
        this.addIntField("max remotes", draft.maxDeploymentRemotes(), left, row);
        this.addIntField("cooldown sec", draft.deploymentCooldownSeconds(), right, row);
        row += 28;
        this.addIntField("min delay sec", draft.deploymentMinDelaySeconds(), left, row);
        this.addIntField("max delay sec", draft.deploymentMaxDelaySeconds(), right, row);
        row += 28;
        this.addIntField("max distance", draft.deploymentMaxDistanceBlocks(), left, row);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws the background, then the panel fill and border, then the field labels, and then
        // super draws the widgets on top; the reverse order would paint the panel over the
        // buttons.
        this.m_280273_(graphics);
        // The geometry repeats m_7856_'s formulas exactly so that the frame lines up with the
        // widgets; change both together.
        int panelW = Math.min(540, this.f_96543_ - 24);
        int panelH = Math.min(318, this.f_96544_ - 18);
        int x = this.f_96543_ / 2 - panelW / 2;
        int y = Math.max(9, this.f_96544_ / 2 - panelH / 2);
        graphics.m_280509_(x, y, x + panelW, y + panelH, -435877621);
        // Draws a one-pixel frame over the edge of the fill.
        stroke(graphics, x, y, panelW, panelH, -9771050);
        graphics.m_280614_(this.f_96547_, Component.m_237113_("MECHAMARU SERVER CONFIG"), x + 14, y + 12, -4194313, false);
        // Labels are drawn here rather than as widgets, at the x recorded in NumberField and 5 px
        // below the top of their 16 px-high box so they sit level with it.
        for (NumberField field : this.fields) {
            graphics.m_280614_(this.f_96547_, Component.m_237113_(field.label()), field.labelX(), field.y() + 5, -2555912, false);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * The box sits 122 px right of where the label starts and is 74 px wide, and negative values
     * are shown as 0. The filter accepts zero to six digits, so a minus sign cannot be typed and
     * any non-blank typed text parses as an int up to 999999.
     */
    private void addIntField(String label, int value, int labelX, int y) {
        EditBox box = new EditBox(this.f_96547_, labelX + 122, y, 74, 16, Component.m_237113_(label));
        box.m_94144_(Integer.toString(Math.max(0, value)));
        box.m_94153_(text -> text.matches("\\d{0,6}"));
        this.fields.add(new NumberField(label, labelX, y, box, false));
        this.m_142416_(box);
    }

    /**
     * The filter allows up to five whole digits and at most one decimal digit, e.g. 12.5, 12. or
     * .5. A lone '.' also passes and is handled by damageTenths' fallback.
     */
    private void addDamageField(String label, int valueTenths, int labelX, int y) {
        EditBox box = new EditBox(this.f_96547_, labelX + 122, y, 74, 16, Component.m_237113_(label));
        box.m_94144_(formatTenths(valueTenths));
        box.m_94153_(text -> text.matches("\\d{0,5}(\\.\\d{0,1})?"));
        this.fields.add(new NumberField(label, labelX, y, box, true));
        this.m_142416_(box);
    }

    /**
     * Clicking the active tab returns early and skips a pointless rebuild.
     */
    private void switchTab(Tab next) {
        if (tab == next) {
            return;
        }
        // Must run before the rebuild: m_7856_ clears fields, and after that the old tab's box
        // text can no longer be read.
        captureDraft();
        tab = next;
        // Removes the old tab's widgets before m_7856_ adds the new tab's, so the two sets never
        // stack.
        m_169413_();
        m_7856_();
    }

    /**
     * Captures only the active tab. Other tabs were captured when they were left, so draft holds
     * every edit made while the screen was open.
     */
    private void save() {
        this.captureDraft();
        // The whole draft is sent, including values that were never touched.
        NetworkHandler.getChannel().sendToServer(new UpdateAdminConfigPacket(draft));
        this.m_7379_();
    }

    private void captureDraft() {
        // Every value starts from the current draft, so tabs not on screen keep their captured
        // values; only the branch for the active tab overwrites anything.
        boolean nextLoadTransferChunks = draft.loadTransferChunks();
        int nextMaxPuppets = draft.maxPuppets();
        int nextMaxStandardPuppets = draft.maxStandardPuppets();
        int nextMaxModeledPuppets = draft.maxModeledPuppets();
        int nextMaxDrillPuppets = draft.maxDrillPuppets();
        int nextMaxScoutPuppets = draft.maxScoutPuppets();
        int nextMaxReinforcedPuppets = draft.maxReinforcedPuppets();
        boolean nextHeavenlyRestriction = draft.heavenlyRestriction();
        boolean nextSelfDestructEnabled = draft.selfDestructEnabled();
        int nextHeavenlyCeMaxBonus = draft.heavenlyCeMaxBonus();
        boolean nextLoadCameraChunks = draft.loadCameraChunks();
        int nextMaxCameras = draft.maxCameras();
        boolean nextDrillMiningDestruction = draft.drillMiningDestruction();
        boolean nextDrillBuiltInPickaxeEnabled = draft.drillBuiltInPickaxeEnabled();
        int nextDrillBuiltInPickaxeSpeedPercent = draft.drillBuiltInPickaxeSpeedPercent();
        boolean nextAllowCopiedPuppetManipulation = draft.allowCopiedPuppetManipulation();
        boolean nextTraceCompassDrops = draft.traceCompassDrops();
        int nextTraceCompassLifetimeSeconds = draft.traceCompassLifetimeSeconds();
        int nextDrillOreLatticeRange = draft.drillOreLatticeRange();
        int nextBreachRushDamageTenths = draft.breachRushDamageTenths();
        int nextHeavyAdvanceBurstDamageTenths = draft.heavyAdvanceBurstDamageTenths();
        int nextFlamethrowerDamageTenths = draft.flamethrowerDamageTenths();
        int nextFlamethrowerRangeBlocks = draft.flamethrowerRangeBlocks();
        boolean nextFlamethrowerSetsFire = draft.flamethrowerSetsFire();
        int nextSiegeCannonDamageTenths = draft.siegeCannonDamageTenths();
        int nextSiegeCannonOutputDivisor = draft.siegeCannonOutputDivisor();
        int nextSelfDestructDamageTenths = draft.selfDestructDamageTenths();
        int nextBunkerGuardResistanceLevel = draft.bunkerGuardResistanceLevel();
        int nextScoutEnergyDrainPercent = draft.scoutEnergyDrainPercent();
        boolean nextRemoteDeploymentEnabled = draft.remoteDeploymentEnabled();
        int nextMaxDeploymentRemotes = draft.maxDeploymentRemotes();
        int nextDeploymentCooldownSeconds = draft.deploymentCooldownSeconds();
        int nextDeploymentMinDelaySeconds = draft.deploymentMinDelaySeconds();
        int nextDeploymentMaxDelaySeconds = draft.deploymentMaxDelaySeconds();
        int nextDeploymentMaxDistanceBlocks = draft.deploymentMaxDistanceBlocks();

        // Toggle states come from the screen fields, and numbers come from the boxes with the
        // draft value as the parse fallback.
        if (tab == Tab.RULES) {
            nextLoadTransferChunks = loadTransferChunks;
            nextHeavenlyRestriction = heavenlyRestriction;
            nextSelfDestructEnabled = selfDestructEnabled;
            nextHeavenlyCeMaxBonus = intValue("hr ce bonus", draft.heavenlyCeMaxBonus());
            nextLoadCameraChunks = loadCameraChunks;
            nextAllowCopiedPuppetManipulation = allowCopiedPuppetManipulation;
            nextTraceCompassDrops = traceCompassDrops;
            nextTraceCompassLifetimeSeconds = intValue("trace life sec", draft.traceCompassLifetimeSeconds());
        } else if (tab == Tab.LIMITS) {
            nextMaxPuppets = intValue("max puppets", draft.maxPuppets());
            nextMaxCameras = intValue("max cameras", draft.maxCameras());
            nextMaxStandardPuppets = intValue("standard cap", draft.maxStandardPuppets());
            nextMaxReinforcedPuppets = intValue("reinforced cap", draft.maxReinforcedPuppets());
            nextMaxModeledPuppets = intValue("modeled cap", draft.maxModeledPuppets());
            nextMaxScoutPuppets = intValue("scout cap", draft.maxScoutPuppets());
            nextMaxDrillPuppets = intValue("drill cap", draft.maxDrillPuppets());
        } else if (tab == Tab.DRILL) {
            nextDrillMiningDestruction = drillMiningDestruction;
            nextDrillBuiltInPickaxeEnabled = drillBuiltInPickaxeEnabled;
            nextDrillOreLatticeRange = intValue("ore lattice range", draft.drillOreLatticeRange());
            nextDrillBuiltInPickaxeSpeedPercent = intValue("pickaxe speed %", draft.drillBuiltInPickaxeSpeedPercent());
        } else if (tab == Tab.REINFORCED) {
            nextBreachRushDamageTenths = damageTenths("breach rush", draft.breachRushDamageTenths());
            nextHeavyAdvanceBurstDamageTenths = damageTenths("heavy advance", draft.heavyAdvanceBurstDamageTenths());
            nextFlamethrowerDamageTenths = damageTenths("flamethrower", draft.flamethrowerDamageTenths());
            nextFlamethrowerRangeBlocks = intValue("flame range", draft.flamethrowerRangeBlocks());
            nextFlamethrowerSetsFire = flamethrowerSetsFire;
            nextSiegeCannonDamageTenths = damageTenths("siege cannon", draft.siegeCannonDamageTenths());
            nextSiegeCannonOutputDivisor = intValue("siege output divisor", draft.siegeCannonOutputDivisor());
            nextSelfDestructDamageTenths = damageTenths("self-destruct", draft.selfDestructDamageTenths());
            nextBunkerGuardResistanceLevel = intValue("bunker res level", draft.bunkerGuardResistanceLevel());
        } else if (tab == Tab.SCOUT) {
            nextScoutEnergyDrainPercent = intValue("scout drain %", draft.scoutEnergyDrainPercent());
        } else {
            nextRemoteDeploymentEnabled = remoteDeploymentEnabled;
            nextMaxDeploymentRemotes = intValue("max remotes", draft.maxDeploymentRemotes());
            nextDeploymentCooldownSeconds = intValue("cooldown sec", draft.deploymentCooldownSeconds());
            nextDeploymentMinDelaySeconds = intValue("min delay sec", draft.deploymentMinDelaySeconds());
            nextDeploymentMaxDelaySeconds = intValue("max delay sec", draft.deploymentMaxDelaySeconds());
            nextDeploymentMaxDistanceBlocks = intValue("max distance", draft.deploymentMaxDistanceBlocks());
        }

        // Arguments are positional, so each must sit where the AdminConfigValues constructor
        // expects it; a new record is built rather than the old one changed.
        draft = new AdminConfigValues(
            nextLoadTransferChunks,
            nextMaxPuppets,
            nextMaxStandardPuppets,
            nextMaxModeledPuppets,
            nextMaxDrillPuppets,
            nextMaxScoutPuppets,
            nextMaxReinforcedPuppets,
            nextHeavenlyRestriction,
            nextSelfDestructEnabled,
            nextHeavenlyCeMaxBonus,
            nextLoadCameraChunks,
            nextMaxCameras,
            nextDrillMiningDestruction,
            nextDrillBuiltInPickaxeEnabled,
            nextDrillBuiltInPickaxeSpeedPercent,
            nextAllowCopiedPuppetManipulation,
            nextTraceCompassDrops,
            nextTraceCompassLifetimeSeconds,
            nextDrillOreLatticeRange,
            nextBreachRushDamageTenths,
            nextHeavyAdvanceBurstDamageTenths,
            nextFlamethrowerDamageTenths,
            nextFlamethrowerRangeBlocks,
            nextFlamethrowerSetsFire,
            nextSiegeCannonDamageTenths,
            nextSiegeCannonOutputDivisor,
            nextSelfDestructDamageTenths,
            nextBunkerGuardResistanceLevel,
            nextScoutEnergyDrainPercent,
            nextRemoteDeploymentEnabled,
            nextMaxDeploymentRemotes,
            nextDeploymentCooldownSeconds,
            nextDeploymentMaxDelaySeconds,
            nextDeploymentMaxDistanceBlocks,
            nextDeploymentMinDelaySeconds);
    }

    /**
     * Blank or missing text returns 0, not fallback, so a label that is absent from the active
     * tab, such as a misspelled key, would set the value to 0. fallback is used only when parseInt
     * throws.
     */
    private int intValue(String label, int fallback) {
        String text = textValue(label);
        if (text == null || text.isBlank()) {
            return 0;
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Text is read as a float, scaled to tenths with rounding and clamped at 0: '12.5' gives 125,
     * '12.' gives 120 and '.5' gives 5. A lone '.' throws and returns fallback, and blank text
     * returns 0.
     */
    private int damageTenths(String label, int fallback) {
        String text = textValue(label);
        if (text == null || text.isBlank()) {
            return 0;
        }
        try {
            return Math.max(0, Math.round(Float.parseFloat(text) * 10.0F));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Searches the active tab's boxes in order and returns the first label that matches, so labels
     * must be unique within a tab. Returns null when the label is not on the active tab.
     */
    private String textValue(String label) {
        for (NumberField field : fields) {
            if (field.label().equals(label)) {
                return field.box().m_94155_();
            }
        }
        return null;
    }

    /**
     * Inverse of damageTenths: 120 becomes '12', 125 becomes '12.5' and negatives show as '0'.
     * Locale.ROOT keeps the decimal separator a dot, which Float.parseFloat needs when the text is
     * read back.
     */
    private static String formatTenths(int valueTenths) {
        int value = Math.max(0, valueTenths);
        if (value % 10 == 0) {
            return Integer.toString(value / 10);
        }
        return String.format(Locale.ROOT, "%.1f", value / 10.0F);
    }

    /**
     * For example, ('transfer chunks', true) gives 'TRANSFER CHUNKS: ON'.
     */
    private static Component toggleText(String label, boolean value) {
        return Component.m_237113_(label.toUpperCase(Locale.ROOT) + ": " + (value ? "ON" : "OFF"));
    }

    /**
     * A '> ' prefix marks the selected tab.
     */
    private static Component tabText(String label, boolean selected) {
        return Component.m_237113_((selected ? "> " : "") + label);
    }

    /**
     * Four 1 px fills along the top, bottom, left and right edges, all inside the w by h
     * rectangle.
     */
    private static void stroke(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        graphics.m_280509_(x, y, x + w, y + 1, color);
        graphics.m_280509_(x, y + h - 1, x + w, y + h, color);
        graphics.m_280509_(x, y, x + 1, y + h, color);
        graphics.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Declaration order sets the left-to-right button order and the tab count used for the tab
     * width. label is the button text, so REINFORCED shows as REINF.
     */
    private enum Tab {
        RULES("RULES"),
        LIMITS("LIMITS"),
        DRILL("DRILL"),
        REINFORCED("REINF"),
        SCOUT("SCOUT"),
        DEPLOYMENT("DEPLOY");

        private final String label;

        Tab(String label) {
            this.label = label;
        }
    }

    /**
     * One entry per number box: label is both the drawn text and the lookup key, labelX and y
     * place the drawn label, and box holds the live text.
     */
    private record NumberField(String label, int labelX, int y, EditBox box, boolean damage) {
    }
}
