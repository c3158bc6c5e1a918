/*
 * Runs remote deployment from request to landing. request checks the config and the remote, stores
 * a PendingRequest under a random id and prompts the owner. respond, or the accept, deny and block
 * commands, then close it; launch takes the chosen puppet out into a Flight with a landing tick
 * and starts the requester's cooldown. onServerTick lands flights that are due and expires
 * requests after a minute, logout drops a player's open requests, and server stop lands every
 * flight at once. The three concurrent maps are shared by all of these paths.
 */
package com.evtenor.mechamarurevivalcompat.puppet;

import com.evtenor.mechamarurevivalcompat.config.MechamaruServerConfig;
import com.evtenor.mechamarurevivalcompat.network.DeploymentVisualPacket;
import com.evtenor.mechamarurevivalcompat.network.NetworkHandler;
import com.evtenor.mechamarurevivalcompat.network.OpenDeploymentRequestPacket;

import cursedfate.entity.UltimateMechamaruEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Remote deployment: a holder of a bound remote asks its owner to send a puppet to a landing spot.
 * Requests, puppets in flight and cooldowns live in server memory only; a server stop lands what
 * is in flight and forgets the rest. Blocked requesters and remote binds are kept in the owner's
 * persistent data.
 */
public class PuppetDeploymentManager {
    /**
     * Keys on the remote's own item tag: the owner's uuid and name, and the serial this bind took.
     */
    private static final String OWNER_UUID = "MechamaruDeploymentOwner";
    private static final String OWNER_NAME = "MechamaruDeploymentOwnerName";
    private static final String BIND_SERIAL = "MechamaruDeploymentBindSerial";
    /**
     * Keys in the owner's persistent data: the number of binds so far, which equals the newest
     * serial, and the list of blocked requester uuids.
     */
    private static final String OWNER_BIND_COUNT = "MechamaruAdditionsDeploymentBinds";
    private static final String OWNER_BLOCKED = "MechamaruAdditionsDeploymentBlocked";
    /**
     * Puppet id the request screen sends together with denied=true when it is closed without an
     * answer; respond then sends the command lines again instead of denying.
     */
    private static final String SILENT_CANCEL = "__cancel";
    /**
     * Prefix of the fallback chat commands; it ends in a space so the subcommand can follow
     * directly.
     */
    private static final String COMMAND = "/mechamaruadditions remote ";
    /**
     * One minute in ticks: 60 seconds at 20 ticks each.
     */
    private static final int REQUEST_TIMEOUT_TICKS = 60 * 20;
    /**
     * How far lookDeploymentTarget casts its ray from the eyes.
     */
    private static final double LOOK_RANGE_BLOCKS = 128.0D;
    /**
     * Without a distance limit, the delay reaches its maximum at this distance.
     */
    private static final int DELAY_SCALE_BLOCKS = 1000;
    /**
     * Open requests keyed by request id; request refuses a second one, so each requester has at
     * most one.
     */
    private static final Map<UUID, PendingRequest> PENDING = new ConcurrentHashMap<>();
    /**
     * Keyed by puppet uuid, so a puppet in the air is never offered or launched twice.
     */
    private static final Map<String, Flight> FLIGHTS = new ConcurrentHashMap<>();
    /**
     * Requester uuid to the game time its cooldown ends.
     */
    private static final Map<UUID, Long> COOLDOWNS = new ConcurrentHashMap<>();

    /**
     * A landing spot: the level and the position a puppet lands on.
     */
    public record Landing(ServerLevel level, Vec3 position) {
    }

    /**
     * yaw is stored already turned round; createdAt is the game time that the timeout counts from.
     */
    private record PendingRequest(UUID id, UUID requesterId, String requesterName, UUID ownerId, Landing landing, float yaw, long createdAt) {
    }

    /**
     * source is where the puppet stood before launch and is used when it cannot land; landsAt is
     * the game time at which onServerTick lands it.
     */
    private record Flight(UUID ownerId, UUID requesterId, PuppetTracker.DeploymentPayload payload, Landing landing, float yaw,
                          PuppetTracker.TrackedLocation source, long landsAt) {
    }

    public PuppetDeploymentManager() {
    }

    /**
     * A stack counts as bound once any owner uuid has been written to it; whether that owner is
     * online, and whether the bind is retired, is checked in request.
     */
    public static boolean isBound(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(OWNER_UUID);
    }

    /**
     * Gives an empty name when the stack has no tag.
     */
    public static String boundOwnerName(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? "" : tag.m_128461_(OWNER_NAME);
    }

    /**
     * Each bind takes the owner's next serial. Only the owner's newest maxDeploymentRemotes
     * serials count as bound (0 means no limit), so binding one more retires the oldest remote.
     */
    public static void bindRemote(ServerPlayer player, ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        // Rebinding your own remote is refused only while it still counts; a retired remote of
        // yours takes a new serial like any other.
        if(player.m_20148_().toString().equals(tag.m_128461_(OWNER_UUID)) && !isRetired(player, stack)) {
            player.m_5661_(Component.m_237113_("This remote is already bound to you."), true);
            return;
        }
        // A missing count reads as 0, so the first bind gets serial 1.
        int serial = player.getPersistentData().m_128451_(OWNER_BIND_COUNT) + 1;
        player.getPersistentData().m_128405_(OWNER_BIND_COUNT, serial);
        // Binding overwrites any earlier owner, so a remote belongs to whoever bound it last.
        tag.m_128359_(OWNER_UUID, player.m_20148_().toString());
        tag.m_128359_(OWNER_NAME, player.m_36316_().getName());
        tag.m_128405_(BIND_SERIAL, serial);
        player.m_5661_(Component.m_237113_("Remote bound to you."), true);
    }

    /**
     * Example: the top face of the block at 4, 63, -2 gives the neighbouring block 4, 64, -2 and
     * the landing 4.5, 64.0, -1.5, which is the centre of that block's floor.
     */
    public static Landing landingFromBlockFace(ServerLevel level, BlockPos pos, Direction face) {
        if(level == null || pos == null || face == null) return null;
        BlockPos spot = pos.m_121945_(face);
        return new Landing(level, new Vec3(spot.m_123341_() + 0.5D, spot.m_123342_(), spot.m_123343_() + 0.5D));
    }

    public static Landing lookDeploymentTarget(ServerPlayer player) {
        Vec3 eyes = player.m_146892_();
        // The ray runs 128 blocks from the eyes along the view direction, tests block collision
        // shapes and ignores fluids.
        Vec3 end = eyes.m_82549_(Vec3.m_82498_(player.m_146909_(), player.m_146908_()).m_82490_(LOOK_RANGE_BLOCKS));
        BlockHitResult hit = player.m_284548_().m_45547_(new ClipContext(eyes, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A miss means there is no block within range; request then refuses with no landing spot.
        if(hit.m_6662_() == HitResult.Type.MISS) return null;
        return landingFromBlockFace(player.m_284548_(), hit.m_82425_(), hit.m_82434_());
    }

    /**
     * Checks run in this order, and the first that fails is told to the requester on the action
     * bar. On success the owner is prompted: the request screen, or the command line for a client
     * without the mod.
     */
    public static boolean request(ServerPlayer requester, ItemStack remote, Landing landing) {
        MinecraftServer server = requester.m_20194_();
        MechamaruServerConfig config = MechamaruServerConfig.get(server);
        String refusal = null;
        ServerPlayer owner = null;
        // Only the last check fills choices, by assigning it inside the condition, so the list is
        // built once.
        List<DeploymentChoice> choices = List.of();
        if(!config.remoteDeploymentEnabled()) refusal = "Remote deployment is disabled on this server.";
        else if(!isBound(remote)) refusal = "This remote is not bound. Shift-right-click to bind it.";
        else if(landing == null) refusal = "No landing spot there.";
        else {
            // The bind stores only the owner's uuid, which is looked up in the server's player
            // list, so the owner has to be online.
            owner = server.m_6846_().m_11259_(parseUuid(remote.m_41783_().m_128461_(OWNER_UUID)));
            String ownerName = boundOwnerName(remote);
            // Every check from here on needs the online owner, and the order of the checks decides
            // which refusal is shown when several apply.
            if(owner == null) refusal = ownerName + " is offline.";
            else if(isRetired(owner, remote)) refusal = "This remote was replaced by a newer one of " + ownerName + "'s.";
            else if(isBlocked(owner, requester.m_20148_())) refusal = ownerName + " is not taking your requests.";
            else if(cooldownSeconds(requester) > 0) refusal = "Deployment cooldown: " + cooldownSeconds(requester) + "s left.";
            else if(PENDING.values().stream().anyMatch(p -> p.requesterId().equals(requester.m_20148_()))) refusal = "Your last request is still waiting for an answer.";
            else if((choices = choices(owner, landing)).isEmpty()) refusal = "No puppet of " + ownerName + "'s is in range.";
        }
        // Exactly one refusal is shown, and no request is stored.
        if(refusal != null) {
            requester.m_5661_(Component.m_237113_(refusal), true);
            return false;
        }
        // The puppet will land facing back towards the requester.
        PendingRequest pending = new PendingRequest(UUID.randomUUID(), requester.m_20148_(), requester.m_36316_().getName(), owner.m_20148_(), landing, requester.m_146908_() + 180.0F, now(server));
        // The request is stored before the prompt goes out, so the id in the screen or in the
        // command lines already resolves.
        PENDING.put(pending.id(), pending);
        // prompt returns false when the screen packet cannot be sent to the owner, and the owner
        // then gets the text commands instead.
        if(!prompt(owner, pending, choices)) sendCommandLines(owner, pending);
        requester.m_5661_(Component.m_237113_("Deployment requested from " + owner.m_36316_().getName() + "."), true);
        return true;
    }

    /**
     * The owner's answer from the request screen. Answers from anyone else, or to a request that
     * is no longer open, are dropped.
     */
    public static void respond(ServerPlayer owner, UUID requestId, String puppetUuid, boolean denied) {
        // A null id, or an id that expired, was answered or was dropped at logout, finds nothing.
        PendingRequest pending = requestId == null ? null : PENDING.get(requestId);
        if(pending == null || !pending.ownerId().equals(owner.m_20148_())) return;
        // launch can fail and leave the request open, so the owner can still pick another puppet.
        if(!denied) launch(owner, pending, puppetUuid);
        // Closing the screen leaves the request open; the command line lets the owner come back.
        else if(SILENT_CANCEL.equals(puppetUuid)) sendCommandLines(owner, pending);
        else deny(owner, pending);
    }

    /**
     * Opens the choice screen again. A client without the mod has no screen, so the nearest
     * puppet is sent instead.
     */
    public static int acceptPrompt(CommandSourceStack source, String request) {
        PendingRequest pending = ownRequest(source, request);
        // ownRequest has already told the command source why nothing was found.
        if(pending == null) return 0;
        ServerPlayer owner = (ServerPlayer) source.m_81373_();
        List<DeploymentChoice> choices = choices(owner, pending.landing());
        // When the screen can be sent, the command only reopens it and nothing launches yet.
        if(prompt(owner, pending, choices)) return 1;
        if(choices.isEmpty()) {
            source.m_81352_(Component.m_237113_("No puppet of yours is in range."));
            return 0;
        }
        // choices is sorted nearest first, so index 0 is the nearest puppet and any puppet in
        // another dimension comes last.
        return launch(owner, pending, choices.get(0).uuid()) ? 1 : 0;
    }

    public static int denyPrompt(CommandSourceStack source, String request) {
        PendingRequest pending = ownRequest(source, request);
        if(pending == null) return 0;
        deny((ServerPlayer) source.m_81373_(), pending);
        return 1;
    }

    public static int blockPrompt(CommandSourceStack source, String request) {
        PendingRequest pending = ownRequest(source, request);
        if(pending == null) return 0;
        ServerPlayer owner = (ServerPlayer) source.m_81373_();
        deny(owner, pending);
        // Tag type 8 is the string tag type. The requester is appended even when already listed,
        // and a duplicate changes nothing for isBlocked.
        ListTag blocked = owner.getPersistentData().m_128437_(OWNER_BLOCKED, 8);
        blocked.add(StringTag.m_129297_(pending.requesterId().toString()));
        // Putting the list back stores it even when the key was absent and a new list was
        // returned.
        owner.getPersistentData().m_128365_(OWNER_BLOCKED, blocked);
        owner.m_213846_(Component.m_237113_(pending.requesterName() + " can no longer request your puppets."));
        return 1;
    }

    /**
     * Only the in-memory cooldown is cleared.
     */
    public static void resetDeploymentCooldowns(ServerPlayer player) {
        COOLDOWNS.remove(player.m_20148_());
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, and nothing runs while both maps are empty.
        if(event.phase != TickEvent.Phase.END || (FLIGHTS.isEmpty() && PENDING.isEmpty())) return;
        MinecraftServer server = event.getServer();
        long now = now(server);
        // remove(key, value) guards against a flight or request handled twice.
        for(Flight flight : FLIGHTS.values()) {
            // Example: launched at tick 1000 with a 5 s delay, landsAt is 1100, and the flight
            // lands on the first tick where now is 1100 or more.
            if(now >= flight.landsAt() && FLIGHTS.remove(flight.payload().uuid(), flight)) land(server, flight);
        }
        for(PendingRequest pending : PENDING.values()) {
            // A request stays while it is younger than 1200 ticks; after that it is removed and
            // the requester, if online, is told.
            if(now - pending.createdAt() < REQUEST_TIMEOUT_TICKS || !PENDING.remove(pending.id(), pending)) continue;
            ServerPlayer requester = server.m_6846_().m_11259_(pending.requesterId());
            if(requester != null) requester.m_5661_(Component.m_237113_("Your deployment request expired."), true);
        }
    }

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID playerId = event.getEntity().m_20148_();
        // Requests the player made or was asked to answer vanish without a message. Flights and
        // cooldowns stay, so a puppet already in the air still lands for an offline owner.
        PENDING.values().removeIf(pending -> pending.requesterId().equals(playerId) || pending.ownerId().equals(playerId));
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // What is in the air lands now, so the saved world holds every puppet once.
        for(Flight flight : FLIGHTS.values()) land(event.getServer(), flight);
        // The maps are static and outlive the server in the same process, so they are emptied for
        // the next start.
        FLIGHTS.clear();
        PENDING.clear();
        COOLDOWNS.clear();
    }

    /**
     * The owner's deployable puppets in range of the landing, nearest first. A puppet in another
     * dimension has distance -1 and the longest delay, and is in range only without a distance
     * limit.
     */
    private static List<DeploymentChoice> choices(ServerPlayer owner, Landing landing) {
        MechamaruServerConfig config = MechamaruServerConfig.get(owner.m_20194_());
        int maxDistance = config.deploymentMaxDistanceBlocks();
        int minDelay = config.deploymentMinDelaySeconds();
        // maxDelay is raised to minDelay when configured lower, so the delay range is never
        // negative.
        int maxDelay = Math.max(minDelay, config.deploymentMaxDelaySeconds());
        String dimension = dimensionId(landing.level());
        List<DeploymentChoice> choices = new ArrayList<>();
        for(PuppetRef ref : PuppetTracker.deployablePuppets(owner)) {
            // Puppets already in a flight are left out.
            if(FLIGHTS.containsKey(ref.uuid())) continue;
            int distance = dimension.equals(ref.dimension()) ? (int) Math.round(landing.position().m_82554_(new Vec3(ref.x(), ref.y(), ref.z()))) : -1;
            // With a limit, puppets in another dimension and those beyond the limit are dropped; a
            // maxDistance of 0 or less keeps all of them.
            if(maxDistance > 0 && (distance < 0 || distance > maxDistance)) continue;
            // Example without a limit, with min 5 s and max 30 s: a puppet 250 blocks away has
            // share 250 / 1000 = 0.25, so the delay is 5 + round(25 * 0.25) = 11 s. At 1000 blocks
            // or more, or in another dimension, the delay is 30 s.
            float share = distance < 0 ? 1.0F : Math.min(1.0F, distance / (float) (maxDistance > 0 ? maxDistance : DELAY_SCALE_BLOCKS));
            int delay = minDelay + Math.round((maxDelay - minDelay) * share);
            choices.add(new DeploymentChoice(ref.uuid(), ref.name(), ref.variant(), ref.dimension(), ref.health(), ref.maxHealth(), distance, delay));
        }
        // Distance -1 sorts as Integer.MAX_VALUE, after every puppet in the landing's dimension.
        choices.sort(Comparator.comparingInt(choice -> choice.distanceBlocks() < 0 ? Integer.MAX_VALUE : choice.distanceBlocks()));
        return choices;
    }

    /**
     * Returns false when the owner's client lacks the mod, so the caller falls back to chat.
     */
    private static boolean prompt(ServerPlayer owner, PendingRequest pending, List<DeploymentChoice> choices) {
        // The landing is turned into a block position for display only; the flight keeps the exact
        // Vec3.
        BlockPos pos = BlockPos.m_274446_(pending.landing().position());
        return NetworkHandler.sendToPlayer(owner, new OpenDeploymentRequestPacket(pending.id(), pending.requesterId(), pending.requesterName(),
                dimensionId(pending.landing().level()), pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), choices));
    }

    private static void sendCommandLines(ServerPlayer owner, PendingRequest pending) {
        BlockPos pos = BlockPos.m_274446_(pending.landing().position());
        owner.m_213846_(Component.m_237113_(pending.requesterName() + " requests a puppet at " + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_()
                + " (" + dimensionId(pending.landing().level()) + ")."));
        String id = pending.id().toString();
        // Three commands on one line, each naming the request id, so the owner can answer by
        // typing.
        owner.m_213846_(Component.m_237113_(COMMAND + "accept " + id + " | " + COMMAND + "deny " + id + " | " + COMMAND + "block " + id));
    }

    private static PendingRequest ownRequest(CommandSourceStack source, String request) {
        UUID id = parseUuid(request);
        PendingRequest pending = id == null ? null : PENDING.get(id);
        // A bad uuid, an unknown request, a source that is not a player and someone else's request
        // all give the same message.
        if(pending == null || !(source.m_81373_() instanceof ServerPlayer owner) || !pending.ownerId().equals(owner.m_20148_())) {
            source.m_81352_(Component.m_237113_("No open deployment request " + request + "."));
            return null;
        }
        return pending;
    }

    private static void deny(ServerPlayer owner, PendingRequest pending) {
        // The request is removed first, so it cannot be answered again.
        PENDING.remove(pending.id());
        ServerPlayer requester = owner.m_20194_().m_6846_().m_11259_(pending.requesterId());
        if(requester != null) requester.m_5661_(Component.m_237113_(owner.m_36316_().getName() + " denied your deployment request."), true);
        owner.m_5661_(Component.m_237113_("Request from " + pending.requesterName() + " denied."), true);
    }

    /**
     * The chosen puppet must still be one the request could offer. Its source flies off, the
     * registry points at the landing, and the requester's cooldown starts now.
     */
    private static boolean launch(ServerPlayer owner, PendingRequest pending, String puppetUuid) {
        MinecraftServer server = owner.m_20194_();
        // choices is rebuilt now, so range, config and current flights are checked again; a puppet
        // that would no longer be offered gives null.
        DeploymentChoice choice = choices(owner, pending.landing()).stream().filter(c -> c.uuid().equals(puppetUuid)).findFirst().orElse(null);
        PuppetTracker.TrackedLocation source = choice == null ? null : PuppetTracker.trackedLocation(owner, puppetUuid);
        PuppetTracker.DeploymentPayload payload = choice == null ? null : PuppetTracker.prepareDeployment(owner, puppetUuid);
        // A null payload covers both a choice that is gone, where the lookups were skipped, and a
        // failed prepareDeployment.
        if(payload == null) {
            owner.m_5661_(Component.m_237113_("That puppet cannot be deployed now."), true);
            return false;
        }
        // The request closes only once a payload exists.
        PENDING.remove(pending.id());
        Landing landing = pending.landing();
        PuppetTracker.markDeploymentDestination(owner, payload.uuid(), dimensionId(landing.level()), BlockPos.m_274446_(landing.position()), payload.status());
        long now = now(server);
        // Delay seconds become ticks at 20 per second.
        int delayTicks = choice.delaySeconds() * 20;
        Flight flight = new Flight(owner.m_20148_(), pending.requesterId(), payload, landing, pending.yaw(), source, now + delayTicks);
        // The flight is keyed by the puppet uuid, which is also how choices leaves the puppet out
        // of new offers.
        FLIGHTS.put(payload.uuid(), flight);
        int cooldown = MechamaruServerConfig.get(server).deploymentCooldownSeconds();
        // A cooldown of 0 or less stores no entry. Example: 30 s launched at tick 1000 ends at
        // tick 1600.
        if(cooldown > 0) COOLDOWNS.put(pending.requesterId(), now + cooldown * 20L);
        Vec3 at = landing.position();
        // The visual carries the flight time in ticks; its boolean is false here and true in land.
        sendVisual(server, flight, new DeploymentVisualPacket(at.f_82479_, at.f_82480_, at.f_82481_, payload.name(), false, delayTicks));
        ServerPlayer requester = server.m_6846_().m_11259_(pending.requesterId());
        if(requester != null) requester.m_5661_(Component.m_237113_(payload.name() + " is on its way: " + choice.delaySeconds() + "s."), true);
        return true;
    }

    /**
     * Lands the puppet at the landing spot, for an offline owner too. One that cannot be added
     * there returns to where it left.
     */
    private static void land(MinecraftServer server, Flight flight) {
        PuppetTracker.DeploymentPayload payload = flight.payload();
        PuppetTracker.discardDeploymentSource(server, payload.uuid());
        ServerPlayer owner = server.m_6846_().m_11259_(flight.ownerId());
        // The landing spot is tried first, as a block position.
        UltimateMechamaruEntity puppet = spawn(owner, flight, flight.landing().level(), BlockPos.m_274446_(flight.landing().position()));
        PuppetTracker.TrackedLocation source = flight.source();
        if(puppet == null && source != null) {
            // Fallback: the level whose id matches the source dimension gets a spawn at the
            // tracked source coordinates.
            for(ServerLevel level : server.m_129785_()) {
                if(dimensionId(level).equals(source.dimension())) puppet = spawn(owner, flight, level, BlockPos.m_274561_(source.x(), source.y(), source.z()));
            }
        }
        // When neither spot takes the puppet, nothing more happens: no finish and no visual.
        if(puppet == null) return;
        // The tracker is finished only for an online owner; an offline owner's puppet went through
        // the offline spawn path.
        if(owner != null) PuppetTracker.finishDeployment(owner, puppet, payload);
        sendVisual(server, flight, new DeploymentVisualPacket(puppet.m_20185_(), puppet.m_20186_(), puppet.m_20189_(), payload.name(), true));
    }

    /**
     * Chooses the online or the offline spawn by whether the owner is in the player list.
     */
    private static UltimateMechamaruEntity spawn(ServerPlayer owner, Flight flight, ServerLevel level, BlockPos pos) {
        return owner != null
                ? PuppetTracker.spawnDeployment(owner, level, flight.payload(), pos, flight.yaw())
                : PuppetTracker.spawnDeploymentForOfflineOwner(flight.ownerId(), level, flight.payload(), pos, flight.yaw());
    }

    private static void sendVisual(MinecraftServer server, Flight flight, DeploymentVisualPacket packet) {
        ServerPlayer requester = server.m_6846_().m_11259_(flight.requesterId());
        ServerPlayer owner = server.m_6846_().m_11259_(flight.ownerId());
        if(requester != null) NetworkHandler.sendToPlayer(requester, packet);
        // The owner is skipped when they are also the requester, so one player never gets the
        // packet twice.
        if(owner != null && owner != requester) NetworkHandler.sendToPlayer(owner, packet);
    }

    private static boolean isRetired(ServerPlayer owner, ItemStack remote) {
        int max = MechamaruServerConfig.get(owner.m_20194_()).maxDeploymentRemotes();
        // Example: with max 3 and a bind count of 10, serials 8, 9 and 10 count, while serial 7
        // gives 7 <= 10 - 3 and is retired. A max of 0 or less retires none.
        return max > 0 && remote.m_41783_().m_128451_(BIND_SERIAL) <= owner.getPersistentData().m_128451_(OWNER_BIND_COUNT) - max;
    }

    private static boolean isBlocked(ServerPlayer owner, UUID requesterId) {
        ListTag blocked = owner.getPersistentData().m_128437_(OWNER_BLOCKED, 8);
        for(int i = 0; i < blocked.size(); i++) if(requesterId.toString().equals(blocked.m_128778_(i))) return true;
        return false;
    }

    private static long cooldownSeconds(ServerPlayer requester) {
        long left = COOLDOWNS.getOrDefault(requester.m_20148_(), 0L) - now(requester.m_20194_());
        // Ticks left are rounded up to whole seconds: 21 ticks give (21 + 19) / 20 = 2 s and 20
        // ticks give 1 s, while no entry or a past end gives 0.
        return left > 0 ? (left + 19) / 20 : 0;
    }

    private static long now(MinecraftServer server) {
        // One level's game time is the single clock for requests, flights and cooldowns, whatever
        // dimension they are in.
        return server.m_129783_().m_46467_();
    }

    private static String dimensionId(ServerLevel level) {
        // The dimension key's location as text, the same form that is compared with the tracker's
        // dimension strings.
        return level.m_46472_().m_135782_().toString();
    }

    private static UUID parseUuid(String text) {
        try {
            // A malformed string, or null, gives null here instead of an exception.
            return UUID.fromString(text);
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
