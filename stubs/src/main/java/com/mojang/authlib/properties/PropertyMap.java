// Stand-in for com.mojang.authlib.properties.PropertyMap (the mod's build host): a profile's named properties (e.g. textures), name to value; the stand-in's profiles have none.
package com.mojang.authlib.properties;

import java.util.LinkedHashMap;

/**
 * authlib's is a multimap of Property values; this keeps one string per name.
 */
public class PropertyMap extends LinkedHashMap<String, String> {
}
