/*
 * Exercises the puppet roster end to end through the Game harness. It logs players in, places
 * puppets with the item, clicks them with upgrades, capsules or an empty hand, hits them, ticks
 * the server, and sends config, rename and remove packets. It then checks what
 * PuppetTracker.selectionEntries and the owner's puppet capability report, and reads chat feedback
 * with Game.told. Each test builds a new Game over the JUnit temporary directory, and stop closes
 * it. The restart test closes and reopens a Game over the same directory to check that the roster
 * persists.
 */
package com.evtenor.mechamarurevivalcompat.puppet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenor.mechamarurevivalcompat.Game;
import com.evtenor.mechamarurevivalcompat.PuppetTechniqueAccess;
import com.evtenor.mechamarurevivalcompat.init.MechamaruAdditionsItems;
import com.evtenor.mechamarurevivalcompat.item.PuppetCapsuleItem;
import com.evtenor.mechamarurevivalcompat.config.AdminConfigValues;
import com.evtenor.mechamarurevivalcompat.config.MechamaruAdminConfig;
import com.evtenor.mechamarurevivalcompat.config.MechamaruServerConfig;
import com.evtenor.mechamarurevivalcompat.network.ControlledPuppetVisualPacket;
import com.evtenor.mechamarurevivalcompat.network.NetworkHandler;
import com.evtenor.mechamarurevivalcompat.network.OpenAdminConfigPacket;
import com.evtenor.mechamarurevivalcompat.network.RemovePuppetPacket;
import com.evtenor.mechamarurevivalcompat.network.RenamePuppetPacket;
import com.evtenor.mechamarurevivalcompat.network.UpdateAdminConfigPacket;

import cursedfate.entity.UltimateMechamaruEntity;
import cursedfate.init.CursedfateModEntities;
import cursedfate.init.CursedfateModItems;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.RegistryObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PuppetRosterTest {
    /**
     * JUnit gives each test a new directory, which serves as the world folder; the recipe export
     * test looks for its datapacks folder here.
     */
    @TempDir
    Path world;
    /**
     * Assigned at the start of each test; the null check covers a test whose Game constructor
     * threw before assignment.
     */
    private Game game;

    @AfterEach
    void stop() {
        if (game != null) game.close();
    }

    /**
     * Collects puppets of any owner near the player, keeping those whose m_213877_ is false; the
     * tests expect that flag once a puppet is killed, capsuled or packed up, so those no longer
     * count.
     */
    private static List<UltimateMechamaruEntity> puppets(ServerPlayer player) {
        return player.m_284548_().m_6443_(UltimateMechamaruEntity.class, player.m_20191_().m_82400_(64.0D), p -> !p.m_213877_());
    }

    /**
     * Matches on the string UUID and returns null when absent; a killed or capsuled puppet keeps
     * an entry, flagged destroyed or capsuled, so lookups still succeed after it leaves the world.
     */
    private static PuppetSelectionEntry entry(ServerPlayer owner, Entity puppet) {
        return PuppetTracker.selectionEntries(owner).stream().filter(e -> e.uuid().equals(puppet.m_20149_())).findFirst().orElse(null);
    }

    /** The player holds the stack in the main hand (empty: none) and right-clicks the entity. */
    private static InteractionResult click(ServerPlayer player, ItemStack stack, Entity target) {
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        // The interact path posts EntityInteractSpecific, then EntityInteract, and a handler
        // cancelling either returns its cancellation result; only if neither cancels does the
        // item's own interaction run, and an empty stack gives PASS.
        return player.f_8941_.standinInteract(target, InteractionHand.MAIN_HAND);
    }

    private static ItemStack stack(RegistryObject<Item> item, int count) {
        return new ItemStack(item.get(), count);
    }

    /**
     * Used to prove that an upgrade taken off a puppet, by death or replacement, ends up on the
     * ground as an item.
     */
    private static List<ItemEntity> dropped(ServerPlayer near, Item item) {
        return near.m_284548_().m_6443_(ItemEntity.class, near.m_20191_().m_82400_(64.0D), e -> !e.m_213877_() && e.m_32055_().m_150930_(item));
    }

    /** A puppet owned by the player's UUID, put in the world by something other than the puppet item. */
    private static UltimateMechamaruEntity spawnOwned(ServerLevel level, UUID owner, double x, double z) {
        // Skips the placement handler, so the tracker has no record of this puppet; the tests use
        // it for linking by click and binding at login.
        UltimateMechamaruEntity puppet = CursedfateModEntities.ULTIMATE_MECHAMARU.get().m_20615_(level);
        puppet.m_7678_(x, 64.0D, z, 0.0F, 0.0F);
        puppet.m_21816_(owner);
        puppet.m_7105_(true);
        // Added to the level only after position and owner are set, so it enters the level already
        // owned.
        level.m_7967_(puppet);
        return puppet;
    }

    private static String last(ServerPlayer player) {
        List<String> told = Game.told(player);
        // Returns an empty string when nothing was told, so a message assertion fails by mismatch
        // instead of throwing on an empty list.
        return told.isEmpty() ? "" : told.get(told.size() - 1);
    }

    /** The operator Dev saves new puppet limits through the settings packet, as the settings screen does. */
    static void limits(ServerPlayer op, int max, int standard, int drill) {
        // Starts from a snapshot of the current admin values and overrides only the three puppet
        // caps, so every other setting is saved unchanged.
        AdminConfigValues values = Game.with(MechamaruAdminConfig.snapshot(op.m_284548_()),
                Map.of("maxPuppets", max, "maxStandardPuppets", standard, "maxDrillPuppets", drill));
        // The server applies this only for a permitted sender; the operator test shows a level 0
        // player's packet leaves the limit as it was.
        NetworkHandler.getChannel().sendToServer(new UpdateAdminConfigPacket(values));
    }

    @Test
    void placingTracksSelectsAndTurnsThePuppetUnderTheLimit() {
        game = new Game(world);
        ServerPlayer dev = game.login("Dev", true);
        // Yaw -90 is the facing that the final assertion compares the puppet's yaw against.
        dev.m_146922_(-90.0F);
        UltimateMechamaruEntity puppet = game.place(dev, new BlockPos(2, 63, 0));
        List<PuppetSelectionEntry> entries = PuppetTracker.selectionEntries(dev);
        // The only tracked puppet is also the selected one.
        assertEquals(1, entries.size());
        assertEquals(puppet.m_20149_(), entries.get(0).uuid());
        assertTrue(entries.get(0).selected());
        // Dev looks east (yaw -90); the puppet faces back west (yaw 90).
        assertEquals(90.0F, puppet.m_146908_(), 0.01F);
    }

    @Test
    void placingOverTheLimitOrWithoutTheTechniqueIsRefusedAndCancelled() {
        game = new Game(world);
        ServerPlayer dev = game.login("Dev", true);
        ServerPlayer guest = game.login("Guest", false);
        // The first placement below succeeds with both variant caps at zero, so the total cap of
        // one is what refuses the second.
        limits(dev, 1, 0, 0);
        game.place(dev, new BlockPos(2, 63, 0));
        ItemStack item = new ItemStack(CursedfateModItems.MECHAMARU_ITEM.get());
        // A refusal must return FAIL, leave the stack at 1 and spawn nothing, and its message
        // names the cap that was hit.
        assertEquals(InteractionResult.FAIL, Game.useOnTop(dev, item, game.floor(dev, new BlockPos(4, 63, 0))));
        assertEquals(1, item.m_41613_());
        assertEquals(1, puppets(dev).size());
        assertEquals("Puppet limit reached (1).", last(dev));

        // Total raised to 8 but standard capped at 1, so the existing unupgraded puppet now trips
        // the standard cap instead.
        limits(dev, 8, 1, 0);
        assertEquals(InteractionResult.FAIL, Game.useOnTop(dev, item, new BlockPos(4, 63, 0)));
        assertEquals("Standard Puppet limit reached (1).", last(dev));

        // Guest has no puppets, so no limit applies; the refusal comes from the missing technique,
        // and Dev's count stays at one.
        assertEquals(InteractionResult.FAIL, Game.useOnTop(guest, item, game.floor(guest, new BlockPos(-3, 63, 0))));
        assertEquals("Puppet Manipulation required.", last(guest));
        assertEquals(1, puppets(dev).size());
    }

    @Test
    void hitsComeOffTrackedHealthAndADeathIsRecordedOnlineOrAtTheNextLogin() {
        game = new Game(world);
        ServerPlayer dev = game.login("Dev", true);
        ServerPlayer guest = game.login("Guest", false);
        UltimateMechamaruEntity puppet = game.place(dev, new BlockPos(2, 63, 0));
        // The drill upgrade is applied first so that its drop can later prove a killed puppet
        // gives the upgrade back.
        click(dev, stack(MechamaruAdditionsItems.DRILL_PUPPET_UPGRADE, 1), puppet);

        guest.f_8941_.standinAttack(puppet, 6.0F);
        // Tracked health falls by the hit (to 14 after 6 damage) while the entity's own health
        // stays at its maximum, so damage is kept on the tracker's side.
        assertEquals(14.0F, entry(dev, puppet).health(), 0.01F);
        assertEquals(puppet.m_21233_(), puppet.m_21223_(), 0.01F);
        game.tick(20);
        // 15 damage exceeds the 14 left, so the puppet is removed and its entry becomes a death
        // record with the killer's name and position.
        guest.f_8941_.standinAttack(puppet, 15.0F);
        assertTrue(puppet.m_213877_());
        PuppetSelectionEntry dead = entry(dev, puppet);
        assertTrue(dead.destroyed());
        assertEquals("killed by Guest", dead.deathCause());
        // x 2.5 is the centre of block x 2 where it was placed, recorded at death.
        assertEquals(2.5D, dead.x(), 0.01D);
        assertEquals(1, dropped(dev, MechamaruAdditionsItems.DRILL_PUPPET_UPGRADE.get()).size());

        UltimateMechamaruEntity other = game.place(dev, new BlockPos(-2, 63, 0));
        // With the owner offline the death cannot be written to the owner's data at once; the next
        // login must still show it destroyed.
        game.server.logout(dev);
        guest.f_8941_.standinAttack(other, 100.0F);
        assertTrue(other.m_213877_());
        dev = game.login("Dev", true);
        assertTrue(entry(dev, other).destroyed());
    }

    @Test
    void aPlainClickLinksAnUntrackedOwnPuppetAndASneakClickPacksItUp() {
        game = new Game(world);
        ServerPlayer dev = game.login("Dev", false);
        UltimateMechamaruEntity puppet = spawnOwned(dev.m_284548_(), dev.m_20148_(), 3.5D, 0.5D);
        // Dev logged in with false; the technique is set directly on the player's variables so the
        // click handler accepts Dev.
        Game.vars(dev).Technique = PuppetTechniqueAccess.PUPPET_TECHNIQUE;
        // Checks the capability itself, so the puppet is known to start with no stored record at
        // all.
        assertEquals(null, row(dev, puppet.m_20149_()));

        // An empty-hand click on an own, untracked puppet links it and reports that.
        assertEquals(InteractionResult.SUCCESS, click(dev, ItemStack.f_41583_, puppet));
        assertEquals("Puppet linked.", last(dev));
        assertNotNull(entry(dev, puppet));

        // A scout upgrade is applied first so that packing up must return it as well.
        click(dev, stack(MechamaruAdditionsItems.SCOUT_PUPPET_UPGRADE, 1), puppet);
        dev.m_20260_(true);
        // With m_20260_(true) set, the same empty-hand click packs the puppet up instead of
        // linking, and its entry disappears.
        assertEquals(InteractionResult.SUCCESS, click(dev, ItemStack.f_41583_, puppet));
        assertTrue(puppet.m_213877_());
        assertTrue(PuppetTracker.selectionEntries(dev).isEmpty());
        Inventory inv = dev.m_150109_();
        // Sums over every inventory slot because the returned items may land anywhere; exactly one
        // puppet item and one scout upgrade must come back.
        int items = 0, upgrades = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (inv.m_8020_(i).m_150930_(CursedfateModItems.MECHAMARU_ITEM.get())) items += inv.m_8020_(i).m_41613_();
            if (inv.m_8020_(i).m_150930_(MechamaruAdditionsItems.SCOUT_PUPPET_UPGRADE.get())) upgrades += inv.m_8020_(i).m_41613_();
        }
        assertEquals(1, items);
        assertEquals(1, upgrades);
    }

    @Test
    void upgradesApplyDropThePreviousOneAndAreRefusedWhereTheyMayNot() {
        game = new Game(world);
        ServerPlayer dev = game.login("Dev", true);
        ServerPlayer guest = game.login("Guest", true);
        UltimateMechamaruEntity puppet = game.place(dev, new BlockPos(2, 63, 0));
        UltimateMechamaruEntity second = game.place(dev, new BlockPos(-2, 63, 0));
        // A stack of 3 makes consumption visible: one item is taken per successful apply and none
        // on a refusal.
        ItemStack drill = stack(MechamaruAdditionsItems.DRILL_PUPPET_UPGRADE, 3);

        assertEquals(InteractionResult.CONSUME, click(dev, drill, puppet));
        assertEquals("Applied Drill Puppet upgrade.", last(dev));
        assertEquals(2, drill.m_41613_());
        assertEquals("drill", entry(dev, puppet).variant());

        // Applying the variant a puppet already has is refused.
        assertEquals(InteractionResult.FAIL, click(dev, drill, puppet));
        assertEquals("That Puppet already has that upgrade.", last(dev));
        // A player with the technique still cannot upgrade another owner's puppet.
        assertEquals(InteractionResult.FAIL, click(guest, stack(MechamaruAdditionsItems.SCOUT_PUPPET_UPGRADE, 1), puppet));
        assertEquals("That Puppet is not yours.", last(guest));
        // The drill cap of 1 is already filled by the first puppet, so the second is refused and
        // the stack stays at 2.
        limits(dev, 8, 0, 1);
        assertEquals(InteractionResult.FAIL, click(dev, drill, second));
        assertEquals("Drill Puppet limit reached (1).", last(dev));
        assertEquals(2, drill.m_41613_());

        // With this ability flag set, the applied scout stack keeps its count of 1, unlike the
        // drill stack earlier.
        dev.m_150110_().f_35937_ = true;
        ItemStack scout = stack(MechamaruAdditionsItems.SCOUT_PUPPET_UPGRADE, 1);
        click(dev, scout, puppet);
        assertEquals("Applied Scout Puppet upgrade.", last(dev));
        assertEquals(1, scout.m_41613_());
        assertEquals("scout", entry(dev, puppet).variant());
        // Replacing drill with scout drops the previous drill upgrade as an item.
        assertEquals(1, dropped(dev, MechamaruAdditionsItems.DRILL_PUPPET_UPGRADE.get()).size());
    }

    @Test
    void aCapsuleStoresAnOwnPuppetAndBringsTheSameOneBack() {
        game = new Game(world);
        ServerPlayer dev = game.login("Dev", true);
        UltimateMechamaruEntity puppet = game.place(dev, new BlockPos(2, 63, 0));
        UltimateMechamaruEntity other = game.place(dev, new BlockPos(-2, 63, 0));

        click(dev, stack(MechamaruAdditionsItems.PUPPET_CAPSULE, 1), puppet);
        // The filled capsule is read back from the hand, where the click leaves it, rather than
        // from the stack passed in.
        ItemStack capsule = dev.m_21205_();
        // The capsule stores the puppet's UUID string under Puppet/Uuid; the puppet leaves the
        // world and its entry is flagged capsuled.
        assertEquals(puppet.m_20149_(), capsule.m_41737_("Puppet").m_128461_("Uuid"));
        assertTrue(puppet.m_213877_());
        assertTrue(entry(dev, puppet).capsuled());

        // A capsule that already holds a puppet refuses a second one and leaves that puppet in the
        // world.
        click(dev, capsule, other);
        assertEquals("Capsule already contains a Puppet.", last(dev));
        assertFalse(other.m_213877_());

        Game.useOnTop(dev, capsule, game.floor(dev, new BlockPos(5, 63, 5)));
        assertFalse(PuppetCapsuleItem.isFilled(dev.m_21205_()));
        // Looked up by the original entity UUID, so the deployed puppet must be the same one, set
        // on the block above the clicked floor: (5, 63, 5) gives (5, 64, 5).
        UltimateMechamaruEntity back = (UltimateMechamaruEntity) dev.m_284548_().m_8791_(puppet.m_20148_());
        assertNotNull(back);
        assertEquals(new BlockPos(5, 64, 5), back.m_20183_());
        assertFalse(entry(dev, back).capsuled());

        ItemStack broken = stack(MechamaruAdditionsItems.PUPPET_CAPSULE, 1);
        // An empty Puppet compound has no data to rebuild from, so deployment returns FAIL with a
        // message.
        broken.m_41784_().m_128365_("Puppet", new CompoundTag());
        assertEquals(InteractionResult.FAIL, Game.useOnTop(dev, broken, new BlockPos(5, 63, 5)));
        assertEquals("Capsule deployment failed.", last(dev));

        // Put away in a chest by hand, over the cursor, the capsule is still followed.
        click(dev, stack(MechamaruAdditionsItems.PUPPET_CAPSULE, 1), back);
        ItemStack stored = dev.m_21205_();
        // Using the chest item on the floor at (1, 63, 1) places a chest at (1, 64, 1), whose
        // block entity is opened next.
        Game.useOnTop(dev, new ItemStack(Blocks.f_50087_.standinItem), game.floor(dev, new BlockPos(1, 63, 1)));
        AbstractContainerMenu chest = dev.f_8941_.standinOpenChest((Container) dev.m_284548_().m_7702_(new BlockPos(1, 64, 1)));
        // The chest's slots are added to the menu before the inventory slots, so slot 0 below is
        // the chest's first slot; while only on the menu, the capsule must not be counted lost.
        chest.m_142503_(stored);
        assertFalse(entry(dev, back).destroyed());
        chest.f_38839_.get(0).m_5852_(stored);
        chest.m_142503_(ItemStack.f_41583_);
        // Closing posts Close with the menu, after which the tracker must report the capsule as
        // held in a container.
        dev.f_8941_.standinCloseMenu();
        assertFalse(entry(dev, back).destroyed());
        assertEquals("container", entry(dev, back).capsuleHolder());

        click(dev, stack(MechamaruAdditionsItems.PUPPET_CAPSULE, 1), other);
        // Another capsule, filled from the other puppet, is cleared from the hand without being
        // stored anywhere, so the entry turns destroyed at once with cause "capsule lost".
        dev.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        PuppetSelectionEntry lost = entry(dev, other);
        assertTrue(lost.destroyed());
        assertEquals("capsule lost", lost.deathCause());
    }

    private static PuppetRef row(ServerPlayer owner, String uuid) {
        // resolve().get() throws if the player lacks the capability; the final get gives null for
        // an unknown UUID, which the tests assert.
        return owner.getCapability(MechamaruPuppetDataProvider.CAPABILITY).resolve().get().get(uuid);
    }

    @Test
    void theRosterSurvivesARelogARestartAndTheOwnersDeath() {
        game = new Game(world);
        ServerPlayer dev = game.login("Dev", true);
        String uuid = game.place(dev, new BlockPos(2, 63, 0)).m_20149_();
        NetworkHandler.getChannel().sendToServer(new RenamePuppetPacket(uuid, "Keeper"));
        // A relog must keep the rename.
        game.server.logout(dev);
        dev = game.login("Dev", true);
        assertEquals("Keeper", row(dev, uuid).name());
        // Closing and building a new Game over the same directory restarts the server, so the name
        // must survive a reload from disk.
        game.close();

        game = new Game(world);
        dev = game.login("Dev", true);
        assertEquals("Keeper", row(dev, uuid).name());
        // After death and respawn the player is a new object, so the variable is replaced; the
        // record and the selected UUID must carry over.
        dev.m_6074_();
        dev = game.server.standinRespawn(dev);
        assertEquals("Keeper", row(dev, uuid).name());
        assertEquals(uuid, PuppetTracker.selectedPuppetUuid(dev));
    }

    @Test
    void upkeepBindsLoadedPuppetsAtLoginLosesGoneOnesFollowsLiveOnesAndTakesRenameAndRemovePackets() {
        game = new Game(world);
        ServerPlayer dev = game.login("Dev", true);
        // Logged out first so the puppet already exists when Dev next logs in.
        game.server.logout(dev);
        // The owner is the offline UUID for "Dev", the same UUID the login gives, so the login
        // binds this loaded puppet into the roster.
        UltimateMechamaruEntity loaded = spawnOwned(game.server.m_129783_(), MinecraftServer.standinOfflineUuid("Dev"), 3.5D, 0.5D);
        dev = game.login("Dev", true);
        assertNotNull(row(dev, loaded.m_20149_()));

        UltimateMechamaruEntity gone = game.place(dev, new BlockPos(-3, 63, 0));
        gone.m_146870_();
        // The owner's first 100 ticks are left to recovery; then the next upkeep finds it gone.
        game.tick(98);
        // At tick 98 the puppet is still inside the recovery window and not yet marked.
        assertFalse(row(dev, gone.m_20149_()).destroyed());
        // 98 + 22 = 120 ticks, past the 100-tick window with room for an upkeep pass.
        game.tick(22);
        assertTrue(row(dev, gone.m_20149_()).destroyed());
        assertEquals("signal lost", row(dev, gone.m_20149_()).deathCause());

        // The entry reads the live entity, so the move appears at once in position and distance.
        loaded.m_6034_(10.5D, 64.0D, 0.5D);
        PuppetSelectionEntry live = entry(dev, loaded);
        assertTrue(live.loaded());
        assertEquals(10.5D, live.x(), 0.01D);
        assertEquals(10.0D, live.distance(), 0.01D);

        NetworkHandler.getChannel().sendToServer(new RenamePuppetPacket(loaded.m_20149_(), "  A very long puppet name"));
        // Leading spaces are trimmed and the name is cut to 16 characters: "A very long pupp" is
        // exactly 16.
        assertEquals("A very long pupp", row(dev, loaded.m_20149_()).name());
        NetworkHandler.getChannel().sendToServer(new RemovePuppetPacket(loaded.m_20149_()));
        NetworkHandler.getChannel().sendToServer(new RemovePuppetPacket(gone.m_20149_()));
        // Remove is ignored for a loaded, live puppet but deletes the destroyed one's record.
        assertNotNull(row(dev, loaded.m_20149_()));
        assertEquals(null, row(dev, gone.m_20149_()));
        click(dev, stack(MechamaruAdditionsItems.PUPPET_CAPSULE, 1), loaded);
        // Once capsuled, the puppet may be removed, leaving the roster empty.
        NetworkHandler.getChannel().sendToServer(new RemovePuppetPacket(loaded.m_20149_()));
        assertTrue(PuppetTracker.selectionEntries(dev).isEmpty());
    }

    @Test
    void operatorCommandsListTheRosterOpenAndSaveTheSettingsAndExportRecipes() throws Exception {
        game = new Game(world);
        ServerPlayer dev = game.login("Dev", true);
        ServerPlayer guest = game.login("Guest", false);
        game.place(dev, new BlockPos(3, 63, 4));
        // Cleared so that told holds only the command's own output.
        dev.standinMessages.clear();
        game.server.runCommand(dev, "mechamaruadditions puppets list Dev");
        assertEquals(List.of("Tracked Puppets for Dev:", "1. Puppet 1 [selected] - 5 blocks - minecraft:overworld @ 4, 64, 5"), Game.told(dev));

        List<Object> sent = dev.f_8906_.f_9742_.standinSent;
        // Cleared so that the check below sees only packets sent by the config command.
        sent.clear();
        assertEquals(1, game.server.runCommand(dev, "mechamaruadditions config"));
        assertTrue(sent.stream().anyMatch(p -> p instanceof OpenAdminConfigPacket));
        // A command block (level 2) running it as Guest.
        Commands.standinRun(new CommandSourceStack(guest, game.server, 2), "mechamaruadditions config");
        assertEquals("Mechamaru config requires operator permission.", last(guest));
        // With no client addon the command answers with a message instead of the packet.
        dev.f_8906_.f_9742_.standinModdedClient = false;
        game.server.runCommand(dev, "mechamaruadditions config");
        assertEquals("Mechamaru config GUI requires the client addon.", last(dev));

        limits(dev, 5, 0, 0);
        assertEquals("Mechamaru config saved.", last(dev));
        assertEquals(5, MechamaruServerConfig.get(game.server).maxPuppets());
        // At permission level 0 the save packet is ignored and the limit stays at 5; level 4 is
        // restored for the export.
        dev.standinPermissionLevel = 0;
        limits(dev, 6, 0, 0);
        assertEquals(5, MechamaruServerConfig.get(game.server).maxPuppets());
        dev.standinPermissionLevel = 4;

        // The command returns 7, the number of recipe files written, matching the count in the
        // exported folder below.
        assertEquals(7, game.server.runCommand(dev, "mechamaruadditions recipes export"));
        Path pack = world.resolve("datapacks").resolve("recipe_override_template");
        assertTrue(last(dev).startsWith("Exported recipe override template to " + pack.toAbsolutePath()));
        assertTrue(Files.readString(pack.resolve("pack.mcmeta")).contains("\"pack_format\": 15"));
        try (var files = Files.list(pack.resolve("data/mechamaru_additions/recipes"))) {
            assertEquals(7, files.count());
        }
    }

    @Test
    void aClientThatStartsTrackingAVariantPuppetIsSentThatVariant() {
        game = new Game(world);
        ServerPlayer dev = game.login("Dev", true);
        UltimateMechamaruEntity puppet = game.place(dev, new BlockPos(2, 63, 0));
        click(dev, stack(MechamaruAdditionsItems.REINFORCED_PUPPET_UPGRADE, 1), puppet);
        // Guest logs in after the upgrade, so the variant can reach Guest only when it starts
        // tracking the puppet on the next tick.
        ServerPlayer guest = game.login("Guest", false);
        game.tick(1);
        List<String> visuals = guest.f_8906_.f_9742_.standinSent.stream().filter(p -> p instanceof ControlledPuppetVisualPacket).map(p -> {
            // Each visual packet is encoded and read back in field order, giving entity id,
            // variant and flag as one string to match.
            FriendlyByteBuf buf = new FriendlyByteBuf();
            ControlledPuppetVisualPacket.encode((ControlledPuppetVisualPacket) p, buf);
            return buf.m_130242_() + " " + buf.m_130277_() + " " + buf.readBoolean();
        }).toList();
        assertTrue(visuals.contains(puppet.m_19879_() + " reinforced true"), visuals.toString());
    }
}
