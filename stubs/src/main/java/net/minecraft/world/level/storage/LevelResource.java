// Stand-in for net.minecraft.world.level.storage.LevelResource (the mod's build host): a named folder inside the world folder.
package net.minecraft.world.level.storage;

public class LevelResource {
    /** The world's data-pack folder. */
    public static final LevelResource f_78180_ = new LevelResource("datapacks");

    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    public String standinId() {
        return id;
    }
}
