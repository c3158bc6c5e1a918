/*
 * Picks the skin texture for the local player's first-person view while in modeled puppet form.
 * Skins already found are cached per UUID in SKINS. REQUESTED records which UUIDs have had an
 * asynchronous skin-manager request, so each is requested at most once. The request callback fills
 * SKINS later, and subsequent resolve calls return that entry. clear() empties both sets, which
 * forces resolution and requests to happen again.
 */
package com.evtenor.mechamarurevivalcompat.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.evtenor.mechamarurevivalcompat.variant.PuppetVariant;

import cursedfate.network.CursedfateModVariables;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

public final class ModeledFirstPersonSkin {
	private static final ConcurrentMap<UUID, ResourceLocation> SKINS = new ConcurrentHashMap<>();
	private static final Set<UUID> REQUESTED = ConcurrentHashMap.newKeySet();

	private ModeledFirstPersonSkin() {
	}

	/**
	 * Order of checks: an inactive player gets their normal skin; a cached entry wins next; a
	 * directly found non-default skin is cached and returned; otherwise a request is started and
	 * the direct result is returned for now.
	 */
	public static ResourceLocation resolve(AbstractClientPlayer player) {
		ResourceLocation fallback = player.m_108560_();
		if (!isActive(player)) {
			return fallback;
		}

		UUID uuid = player.m_20148_();
		ResourceLocation cached = SKINS.get(uuid);
		if (cached != null) {
			return cached;
		}

		Minecraft minecraft = Minecraft.m_91087_();
		ResourceLocation direct = directSkin(minecraft, player);
		if (!isDefaultSkin(uuid, direct)) {
			SKINS.put(uuid, direct);
			return direct;
		}

		requestSkin(minecraft, player);
		return direct == null ? fallback : direct;
	}

	public static void clear() {
		SKINS.clear();
		REQUESTED.clear();
	}

	/**
	 * True only for the local player, matched by entity id, in puppet form, either controlled or
	 * flagged through the capability, and only with the MODELED variant.
	 */
	public static boolean isActive(AbstractClientPlayer player) {
		Minecraft minecraft = Minecraft.m_91087_();
		if (player == null || minecraft.f_91074_ == null || player.m_19879_() != minecraft.f_91074_.m_19879_()) {
			return false;
		}

		// An AtomicBoolean lets the capability lambda set the flag, since a plain local cannot be
		// assigned inside it.
		AtomicBoolean inMechamaruForm = new AtomicBoolean(ClientPuppetVariantVisuals.isControlled(player));
		player.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.ifPresent(cap -> {
					if (cap.InMechamaruForm) {
						inMechamaruForm.set(true);
					}
				});
		return inMechamaruForm.get() && ClientPuppetVariantVisuals.variantFor(player) == PuppetVariant.MODELED;
	}

	private static ResourceLocation directSkin(Minecraft minecraft, AbstractClientPlayer player) {
		GameProfile profile = profile(minecraft, player);
		ResourceLocation skin = minecraft.m_91109_().m_240306_(profile);
		return skin == null ? player.m_108560_() : skin;
	}

	private static void requestSkin(Minecraft minecraft, AbstractClientPlayer player) {
		UUID uuid = player.m_20148_();
		// add returns false when the UUID is already present, so repeat calls return before
		// requesting again until clear().
		if (!REQUESTED.add(uuid)) {
			return;
		}

		// Only SKIN results with a location are stored; other texture types are ignored.
		minecraft.m_91109_().m_118817_(profile(minecraft, player), (type, location, texture) -> {
			if (type == MinecraftProfileTexture.Type.SKIN && location != null) {
				SKINS.put(uuid, location);
			}
		}, false);
	}

	/**
	 * Copies the player's profile name and properties. For the logged-in user it also adds the
	 * session's profile properties.
	 */
	private static GameProfile profile(Minecraft minecraft, AbstractClientPlayer player) {
		GameProfile profile = new GameProfile(player.m_20148_(), player.m_36316_().getName());
		profile.getProperties().putAll(player.m_36316_().getProperties());

		GameProfile userProfile = minecraft.m_91094_().m_92548_();
		if (userProfile != null && player.m_20148_().equals(userProfile.getId())) {
			profile.getProperties().putAll(minecraft.m_91095_());
		}
		return profile;
	}

	/**
	 * A null location or the UUID's default skin counts as default and triggers a request.
	 */
	private static boolean isDefaultSkin(UUID uuid, ResourceLocation location) {
		return location == null || location.equals(DefaultPlayerSkin.m_118627_(uuid));
	}
}
