// Stand-in for net.minecraft.world.level.storage.DimensionDataStorage (the mod's build host): saved data by name, read from and written to <folder>/<name>.dat.
package net.minecraft.world.level.storage;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;
import standin.NbtFiles;

public class DimensionDataStorage {
    private final Path folder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    /**
     * computeIfAbsent: the cached instance, else the one loaded from its file (load gets the
     * file's "data" compound), else a new one from create.
     */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) return (T) cached;
        CompoundTag file = NbtFiles.read(standinFile(name));
        T data = file != null ? load.apply(file.m_128469_("data")) : create.get();
        cache.put(name, data);
        return data;
    }

    public Path standinFile(String name) {
        return folder.resolve(name + ".dat");
    }

    /** Writes every dirty entry to its file and clears its dirty mark. */
    public void standinSave() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (!data.standinIsDirty()) continue;
            CompoundTag file = new CompoundTag();
            file.m_128365_("data", data.m_7176_(new CompoundTag()));
            NbtFiles.write(file, standinFile(entry.getKey()));
            data.standinSetDirty(false);
        }
    }
}
