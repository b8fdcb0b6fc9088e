package cloud.torviria.mahmudshahatanwer;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The download cache's table: a CacheItem per URL (status, pinned, file name, alias, saved
 * position), its files in the "audio_cache" folder of the app's external files. Entries are kept
 * least recently changed first; above the capacity the oldest unpinned entries are dropped and
 * their files deleted. Written to and read from a file as JSON by AudioCacheSaver and
 * AudioCacheLoader. Safe to use from several threads.
 */
public class AudioCacheMap {

    /**
     * Told when the map deleted the file of a dropped entry.
     */
    public interface DeleteListener {
        void onFileDeleted(String uri, String path, boolean result);
    }

    /** Placeholder map; AudioCacheService replaces it with one of its own. */
    public static final AudioCacheMap DEFAULT = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);

    static final String CACHE_FOLDER = "audio_cache";
    private static final String TEMP_SUFFIX = ".part";

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;
    /** Entries by URL, least recently changed first. */
    private final LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<>();

    private interface Change {
        void apply(CacheItem item);
    }

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Takes the other map's entries; where both hold a URL, the more recently changed entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> theirs = other.snapshot();
        List<String[]> dropped;
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = entries.get(entry.getKey());
                if (mine == null || mine.lastUsed < entry.getValue().lastUsed) {
                    entries.put(entry.getKey(), entry.getValue());
                }
            }
            List<String> keys = new ArrayList<>(entries.keySet());
            Collections.sort(keys, (a, b) -> Long.compare(entries.get(a).lastUsed, entries.get(b).lastUsed));
            LinkedHashMap<String, CacheItem> sorted = new LinkedHashMap<>();
            for (String key : keys) {
                sorted.put(key, entries.get(key));
            }
            entries.clear();
            entries.putAll(sorted);
            dropped = trim(null);
        }
        deleteFiles(dropped);
    }

    public synchronized boolean hasCacheEntry(String key) {
        return entries.containsKey(key);
    }

    /**
     * True when the URL's downloaded file is held (the entry is pinned).
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = entries.get(key);
        return item != null && item.pinned;
    }

    /**
     * A copy of the URL's entry, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = entries.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = entries.get(key);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    public void setStatus(String key, CacheItem.Status status) {
        update(key, item -> item.status = status);
    }

    public void setPinned(String key, boolean pinned) {
        update(key, item -> item.pinned = pinned);
    }

    /**
     * The saved playback position in ms, or -1 when the URL has no entry or no saved position.
     */
    public synchronized int getProgress(String key) {
        CacheItem item = entries.get(key);
        return (item != null) ? item.progress : -1;
    }

    public void setProgress(String key, int progress) {
        update(key, item -> item.progress = progress);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        update(key, item -> {
            item.progress = progress;
            item.status = status;
        });
    }

    /**
     * Records that the URL was downloaded to path: the entry is pinned and DOWNLOADED.
     */
    void setDownloaded(String key, String path) {
        update(key, item -> {
            item.fileName = new File(path).getName();
            item.pinned = true;
            item.status = CacheItem.Status.DOWNLOADED;
        });
    }

    /**
     * The cache file's path for key: the file of key's entry when key is a URL with an entry,
     * otherwise the file named after key's last path segment (a bare file name stands for itself).
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = entries.get(key);
        String name = (item != null && item.fileName.length() > 0) ? item.fileName : fileNameFor(key);
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    /**
     * Where the file of key is written while it downloads.
     */
    public String getTempPath(String key) {
        return tempPathOf(getFilePath(key));
    }

    static String tempPathOf(String filePath) {
        return filePath + TEMP_SUFFIX;
    }

    public synchronized String getFileAlias(String key) {
        CacheItem item = entries.get(key);
        return (item != null) ? item.alias : "";
    }

    public void setFileAlias(String key, String alias) {
        update(key, item -> item.alias = alias);
    }

    /**
     * The "audio_cache" folder of the app's external files (its internal files without external
     * storage).
     */
    public String getCacheDirectory() {
        Context context = ConnectivityChecker.applicationContext();
        File base = context.getExternalFilesDir(null);
        return new File((base != null) ? base : context.getFilesDir(), CACHE_FOLDER).getAbsolutePath();
    }

    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("url", entry.getKey())
                    .put("fileName", item.fileName)
                    .put("status", item.status.name())
                    .put("pinned", item.pinned)
                    .put("alias", item.alias)
                    .put("progress", item.progress)
                    .put("lastUsed", item.lastUsed));
        }
        return array.toString();
    }

    /**
     * Reads a map written by toJson; an unknown status name throws IllegalArgumentException.
     */
    static AudioCacheMap fromJson(String json, int capacity) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = object.getString("fileName");
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            item.pinned = object.getBoolean("pinned");
            item.alias = object.getString("alias");
            item.progress = object.getInt("progress");
            item.lastUsed = object.getLong("lastUsed");
            map.entries.put(object.getString("url"), item);
        }
        return map;
    }

    private synchronized Map<String, CacheItem> snapshot() {
        LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * Applies change to key's entry (created when missing) and marks it most recently changed;
     * then deletes the files of entries dropped for the capacity and reports a status change.
     */
    private void update(String key, Change change) {
        List<String[]> dropped = new ArrayList<>();
        CacheItem.Status before;
        CacheItem.Status after;
        synchronized (this) {
            CacheItem item = entries.remove(key);
            if (item == null) {
                item = new CacheItem();
                item.fileName = unusedFileName(key);
                entries.put(key, item);
                dropped = trim(key);
            } else {
                entries.put(key, item);
            }
            item.lastUsed = System.currentTimeMillis();
            before = item.status;
            change.apply(item);
            after = item.status;
        }
        deleteFiles(dropped);
        StatusListener listener = statusListener;
        if (before != after && listener != null) {
            listener.onStatusChanged(key, after);
        }
    }

    /**
     * Drops the oldest unpinned entries (never keep) until the map holds its capacity; returns
     * their URLs and file paths.
     */
    private List<String[]> trim(String keep) {
        List<String[]> dropped = new ArrayList<>();
        Iterator<Map.Entry<String, CacheItem>> iterator = entries.entrySet().iterator();
        while (entries.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (!entry.getValue().pinned && !entry.getKey().equals(keep)) {
                iterator.remove();
                String path = new File(getCacheDirectory(), entry.getValue().fileName).getAbsolutePath();
                dropped.add(new String[] {entry.getKey(), path});
            }
        }
        return dropped;
    }

    private void deleteFiles(List<String[]> dropped) {
        for (String[] uriAndPath : dropped) {
            File file = new File(uriAndPath[1]);
            if (file.exists()) {
                boolean result = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(uriAndPath[0], uriAndPath[1], result);
                }
            }
        }
    }

    /**
     * The file name for a URL without an entry: its last path segment, limited to letters, digits,
     * '.', '_' and '-'.
     */
    private static String fileNameFor(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        String name = (segment != null) ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        return name.replace(".", "").isEmpty() ? "audio" : name;
    }

    /**
     * fileNameFor(key), numbered ("name-2.mp3", ...) when another entry already uses it.
     */
    private String unusedFileName(String key) {
        Set<String> used = new HashSet<>();
        for (CacheItem item : entries.values()) {
            used.add(item.fileName);
        }
        String name = fileNameFor(key);
        int dot = name.lastIndexOf('.');
        String stem = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        for (int n = 2; used.contains(name); n++) {
            name = stem + "-" + n + extension;
        }
        return name;
    }
}
