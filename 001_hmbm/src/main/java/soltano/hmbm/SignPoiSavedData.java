/*
 * Stores sign POI entries in world saved data, keyed by dimension, block position and sign side,
 * and converts them to and from NBT. load rebuilds the map from an entries list and skips entries
 * whose dimension cannot be parsed, while save writes the whole map back. Changes made through put
 * or remove mark the data dirty so the game writes it on its next save. countByOwner supports
 * per-owner limits by scanning every entry.
 */
package soltano.hmbm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.saveddata.SavedData;

public final class SignPoiSavedData extends SavedData {
    public static final String FILE_ID = "hmbm_sign_poi";

    private static final String TAG_ENTRIES = "entries";
    private static final String TAG_DIMENSION = "dimension";
    private static final String TAG_X = "x";
    private static final String TAG_Y = "y";
    private static final String TAG_Z = "z";
    private static final String TAG_FRONT = "front";
    private static final String TAG_OWNER = "owner";
    private static final String TAG_TITLE = "title";
    private static final String TAG_DESCRIPTION = "description";

    /**
     * One entry per sign side; a second put with the same key replaces the earlier entry.
     */
    private final Map<MarkerKey, PoiEntry> entries = new HashMap<>();

    /**
     * The constructor reference creates empty data when no file exists, and load is used when one
     * does.
     */
    public static SavedData.Factory<SignPoiSavedData> factory() {
        return new SavedData.Factory<>(SignPoiSavedData::new, SignPoiSavedData::load);
    }

    public static SignPoiSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        SignPoiSavedData data = new SignPoiSavedData();
        // Asking for compound elements means a missing or wrongly typed list reads as empty, which
        // makes the cast below hold.
        ListTag list = tag.getList(TAG_ENTRIES, Tag.TAG_COMPOUND);
        for (Tag listTag : list) {
            CompoundTag entryTag = (CompoundTag) listTag;
            // An entry with an unparsable dimension is dropped from memory, so the next save no
            // longer writes it.
            ResourceLocation dimension = ResourceLocation.tryParse(entryTag.getString(TAG_DIMENSION));
            if (dimension == null) {
                continue;
            }
            MarkerKey key = new MarkerKey(
                    dimension,
                    entryTag.getInt(TAG_X),
                    entryTag.getInt(TAG_Y),
                    entryTag.getInt(TAG_Z),
                    entryTag.getBoolean(TAG_FRONT)
            );
            // Entries saved without an owner all get the same nil UUID, so countByOwner counts
            // them together.
            UUID owner = entryTag.hasUUID(TAG_OWNER) ? entryTag.getUUID(TAG_OWNER) : new UUID(0L, 0L);
            // Missing text tags read as empty strings, not null.
            String title = entryTag.getString(TAG_TITLE);
            String description = entryTag.getString(TAG_DESCRIPTION);
            data.entries.put(key, new PoiEntry(key, owner, title, description));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (PoiEntry entry : entries.values()) {
            CompoundTag entryTag = new CompoundTag();
            entryTag.putString(TAG_DIMENSION, entry.key.dimension.toString());
            entryTag.putInt(TAG_X, entry.key.x);
            entryTag.putInt(TAG_Y, entry.key.y);
            entryTag.putInt(TAG_Z, entry.key.z);
            entryTag.putBoolean(TAG_FRONT, entry.key.frontSide);
            entryTag.putUUID(TAG_OWNER, entry.owner);
            entryTag.putString(TAG_TITLE, entry.title);
            entryTag.putString(TAG_DESCRIPTION, entry.description);
            list.add(entryTag);
        }
        tag.put(TAG_ENTRIES, list);
        return tag;
    }

    /**
     * Returns a copy, so callers can put or remove entries while they iterate over the result.
     */
    public Collection<PoiEntry> allEntries() {
        return new ArrayList<>(entries.values());
    }

    public PoiEntry get(MarkerKey key) {
        return entries.get(key);
    }

    public void put(PoiEntry entry) {
        entries.put(entry.key, entry);
        setDirty();
    }

    /**
     * Marks the data dirty only when an entry was actually removed; the return value tells the
     * caller whether anything was removed.
     */
    public boolean remove(MarkerKey key) {
        PoiEntry removed = entries.remove(key);
        if (removed != null) {
            setDirty();
            return true;
        }
        return false;
    }

    /**
     * Scans every entry, so the cost grows with the total number of POIs on the server.
     */
    public int countByOwner(UUID owner) {
        int count = 0;
        for (PoiEntry entry : entries.values()) {
            if (entry.owner.equals(owner)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Record equality makes this a value key: the front and back of one sign are separate keys.
     */
    public record MarkerKey(ResourceLocation dimension, int x, int y, int z, boolean frontSide) {
    }

    /**
     * The key is kept inside the entry too, so put can file an entry under it without a separate
     * key argument.
     */
    public record PoiEntry(MarkerKey key, UUID owner, String title, String description) {
    }
}
