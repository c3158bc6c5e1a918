// Stand-in for com.mojang.authlib.GameProfile (the mod's build host): a player's account id and name.
package com.mojang.authlib;

import java.util.UUID;

import com.mojang.authlib.properties.PropertyMap;

/**
 * Unlike authlib's GameProfile, this one has no equals or hashCode, so equal ids and names still
 * compare unequal.
 */
public class GameProfile {
    private final UUID id;
    private final String name;
    private final PropertyMap properties = new PropertyMap();

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public PropertyMap getProperties() {
        return properties;
    }
}
