package cloud.torviria.mahmudshahatanwer;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * An ordered list of audio tracks with a current index (-1 = none) and the repeat and shuffle
 * rules that pick the next track. A playlist is built by a {@link PlaylistExpander} from the
 * app's resource arrays, or read back by a {@link PlaylistLoader} from the JSON file it was saved
 * to. The owner fields name the activity the list belongs to.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum Ordering {
        MANUAL
    }

    /** What asks for the next track: the user, or the end of the track that was playing. */
    public enum Trigger {
        MANUAL,
        END_OF_TRACK
    }

    private static final Random RANDOM = new Random();

    public String id;
    public String title;
    public String source;
    /** Asset folder that ASSET items' urls are relative to. */
    public String folder;
    public String cacheDir;
    public String name;
    public String description;
    public Ordering ordering;
    public long timestamp;
    public Map<String, String> attributes = new HashMap<>();
    /** May be null when the resource arrays did not match; the methods below then see no items. */
    public List<AudioItem> items;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.State playerState = AudioService.State.Stopped;
    /** Full class name of the owner. */
    public String ownerClassName = "";
    /** Short name of the owner; never null. */
    public String ownerName = "";

    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Makes the playlist the loader read from its file.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        copyFrom(loader.playlist);
    }

    private void copyFrom(Playlist other) {
        id = other.id;
        title = other.title;
        source = other.source;
        folder = other.folder;
        cacheDir = other.cacheDir;
        name = other.name;
        description = other.description;
        ordering = other.ordering;
        timestamp = other.timestamp;
        attributes = new HashMap<>(other.attributes);
        items = other.items == null ? null : new ArrayList<>(other.items);
        shuffleMode = other.shuffleMode;
        repeatMode = other.repeatMode;
        playerState = other.playerState;
        ownerClassName = other.ownerClassName;
        ownerName = other.ownerName;
        currentIndex = other.currentIndex;
    }

    /**
     * A playlist holds no shared state to check, so this always returns true.
     */
    public static boolean validate() {
        return true;
    }

    /**
     * True when the playlist can go through the playlist manager: the app's files folder, which the
     * expanded playlist is saved into, is available.
     */
    public static boolean isExpandable(Context context) {
        return context.getFilesDir() != null;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** The item at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The url of the item at index, or null when there is none. */
    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    /** The index of the first item with this url, or -1. */
    public int indexOf(String url) {
        int size = size();
        for (int i = 0; i < size; i++) {
            AudioItem item = items.get(i);
            if (item != null && ObjectUtils.equal(item.url, url)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes index the current one; an index that is not valid clears it to -1. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * True when other is the same list: same id and source, and items with the same urls in the
     * same order. False for null.
     */
    public boolean isSame(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        if (!ObjectUtils.equal(id, other.id) || !ObjectUtils.equal(source, other.source)
                || size() != other.size()) {
            return false;
        }
        int size = size();
        for (int i = 0; i < size; i++) {
            if (!ObjectUtils.equal(getUrl(i), other.getUrl(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next track and returns its index, or returns -1 (leaving the current index as it
     * is) when there is none. At the end of a track, ONE_TRACK repeats the current track. Otherwise
     * SHUFFLE picks another track at random; in order, the list wraps to the start under
     * ALL_TRACKS (and, for a MANUAL step, under ONE_TRACK) and ends under OFF.
     */
    public int next(Trigger trigger) {
        int size = size();
        if (size == 0) {
            return -1;
        }
        if (trigger == Trigger.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            currentIndex = randomIndex(size);
            return currentIndex;
        }
        int index = currentIndex + 1;
        if (index >= size) {
            boolean wraps = repeatMode == RepeatMode.ALL_TRACKS
                    || (trigger == Trigger.MANUAL && repeatMode == RepeatMode.ONE_TRACK);
            if (!wraps) {
                return -1;
            }
            index = 0;
        }
        currentIndex = index;
        return currentIndex;
    }

    /**
     * Moves to the previous track and returns its index. From the first track (or from none) it
     * wraps to the last under ALL_TRACKS, and otherwise returns -1 and stays. SHUFFLE picks another
     * track at random.
     */
    public int previous() {
        int size = size();
        if (size == 0) {
            return -1;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            currentIndex = randomIndex(size);
            return currentIndex;
        }
        if (currentIndex > 0) {
            currentIndex--;
            return currentIndex;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = size - 1;
            return currentIndex;
        }
        return -1;
    }

    /** A random valid index, other than the current one when there is more than one item. */
    private int randomIndex(int size) {
        if (size == 1) {
            return 0;
        }
        if (!isValidIndex(currentIndex)) {
            return RANDOM.nextInt(size);
        }
        int index = RANDOM.nextInt(size - 1);
        return index >= currentIndex ? index + 1 : index;
    }

    /**
     * Builds a playlist from the app's four resource arrays (files, titles, descriptions, types).
     * Cancelling stops the work; the playlist manager cancels it when it is stopped.
     */
    public static class PlaylistExpander {

        public enum Status {
            LOADING,
            LOADED,
            CANCELLED
        }

        public enum ExpanderState {
            RUNNING,
            WAITING
        }

        public String id;
        public String folder;
        public String source;
        public String cacheDir;
        public String name;
        public String description;
        public List<AudioItem> items;
        public long timestamp;
        public Ordering ordering;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public volatile Status status = Status.LOADING;
        public volatile ExpanderState state = ExpanderState.WAITING;

        private final String ownerClassName;
        private final String ownerName;

        /** An expander whose playlist belongs to context's class. */
        public PlaylistExpander(Context context) {
            ownerClassName = context.getClass().getName();
            ownerName = context.getClass().getSimpleName();
        }

        /**
         * An expander for the playlist id whose assets are in folder; the playlist belongs to the
         * class the id names (ownerName is the part after the last '.').
         */
        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
            ownerClassName = id == null ? "" : id;
            ownerName = ownerClassName.substring(ownerClassName.lastIndexOf('.') + 1);
        }

        /**
         * Fills items from the four arrays, one item per index, with type =
         * AudioItem.Type.valueOf(types[i]). When an array is missing or the lengths differ, items
         * is left null. Then the timestamp is set and the status becomes LOADED; a cancel stops
         * the work before that.
         *
         * @throws IllegalArgumentException when a type is not the name of an AudioItem.Type
         */
        public PlaylistExpander setArrays(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            state = ExpanderState.RUNNING;
            try {
                items = null;
                if (files != null && titles != null && descriptions != null && types != null
                        && files.length == titles.length && files.length == descriptions.length
                        && files.length == types.length) {
                    items = new ArrayList<>(files.length);
                    for (int i = 0; i < files.length; i++) {
                        if (isCancelled()) {
                            return this;
                        }
                        AudioItem.Builder builder = new AudioItem.Builder();
                        builder.url = files[i];
                        builder.title = titles[i];
                        builder.description = descriptions[i];
                        builder.type = AudioItem.Type.valueOf(types[i]);
                        items.add(builder.build());
                    }
                }
                if (!isCancelled()) {
                    timestamp = System.currentTimeMillis();
                    status = Status.LOADED;
                }
                return this;
            } finally {
                state = ExpanderState.WAITING;
            }
        }

        /** A playlist with this expander's values; the timestamp is now if none was set. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = folder;
            playlist.source = source;
            playlist.cacheDir = cacheDir;
            playlist.name = name;
            playlist.description = description;
            playlist.items = items == null ? null : new ArrayList<>(items);
            playlist.timestamp = timestamp != 0 ? timestamp : System.currentTimeMillis();
            playlist.ordering = ordering;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.ownerName = ownerName;
            return playlist;
        }

        public void cancel() {
            status = Status.CANCELLED;
        }

        public boolean isCancelled() {
            return status == Status.CANCELLED;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files folder and reads it back. loadedAt is
     * the time the file was saved. Setting state to CANCELLED while a load runs stops it: the
     * state then becomes ABORTED and hasFailed() is true.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            LOADING,
            SAVING,
            CANCELLED,
            ABORTED
        }

        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long loadedAt;
        public volatile LoaderState state;

        private Playlist playlist;
        private boolean failed;

        /** A loader to load with. */
        public PlaylistLoader() {
        }

        /** A loader to save playlist with. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** True when the last load was cancelled before it finished. */
        public boolean hasFailed() {
            return failed;
        }

        /**
         * Reads the playlist saved as name in context's files folder.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read or is not a saved playlist
         */
        public void load(Context context, String name) throws IOException {
            failed = false;
            state = LoaderState.LOADING;
            String text;
            try (FileInputStream in = context.openFileInput(name)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (abortIfCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist result = new Playlist();
                result.id = optString(json, "id");
                result.title = optString(json, "title");
                result.source = optString(json, "source");
                result.folder = optString(json, "folder");
                result.cacheDir = optString(json, "cacheDir");
                result.name = optString(json, "name");
                result.description = optString(json, "description");
                String ordering = optString(json, "ordering");
                result.ordering = ordering == null ? null : Ordering.valueOf(ordering);
                String shuffleMode = optString(json, "shuffleMode");
                result.shuffleMode = shuffleMode == null ? null : ShuffleMode.valueOf(shuffleMode);
                String repeatMode = optString(json, "repeatMode");
                result.repeatMode = repeatMode == null ? null : RepeatMode.valueOf(repeatMode);
                result.timestamp = json.getLong("timestamp");
                result.ownerClassName = json.getString("ownerClassName");
                result.ownerName = json.getString("ownerName");
                JSONObject attributes = json.getJSONObject("attributes");
                Iterator<String> keys = attributes.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    result.attributes.put(key, attributes.getString(key));
                }
                JSONArray items = json.optJSONArray("items");
                if (items != null) {
                    result.items = new ArrayList<>(items.length());
                    for (int i = 0; i < items.length(); i++) {
                        if (abortIfCancelled()) {
                            return;
                        }
                        result.items.add(readItem(items.getJSONObject(i)));
                    }
                }
                result.currentIndex = json.getInt("currentIndex");
                if (!result.isValidIndex(result.currentIndex)) {
                    result.currentIndex = -1;
                }
                loadedAt = json.getLong("savedAt");
                playlist = result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a saved playlist: " + name, e);
            }
        }

        /**
         * Writes the playlist given to the constructor as name in context's files folder.
         *
         * @throws IOException when the file cannot be written
         */
        public void save(Context context, String name) throws IOException {
            state = LoaderState.SAVING;
            String text;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("source", playlist.source);
                json.put("folder", playlist.folder);
                json.put("cacheDir", playlist.cacheDir);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("ordering", playlist.ordering == null ? null : playlist.ordering.name());
                json.put("shuffleMode",
                        playlist.shuffleMode == null ? null : playlist.shuffleMode.name());
                json.put("repeatMode",
                        playlist.repeatMode == null ? null : playlist.repeatMode.name());
                json.put("timestamp", playlist.timestamp);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("ownerName", playlist.ownerName);
                json.put("attributes", new JSONObject(playlist.attributes));
                if (playlist.items != null) {
                    JSONArray items = new JSONArray();
                    for (AudioItem item : playlist.items) {
                        items.put(writeItem(item));
                    }
                    json.put("items", items);
                }
                json.put("currentIndex", playlist.currentIndex);
                json.put("savedAt", System.currentTimeMillis());
                text = json.toString();
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist " + name, e);
            }
            try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
        }

        private boolean abortIfCancelled() {
            if (state == LoaderState.CANCELLED) {
                state = LoaderState.ABORTED;
                failed = true;
                return true;
            }
            return false;
        }

        private static JSONObject writeItem(AudioItem item) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("url", item.url);
            json.put("title", item.title);
            json.put("description", item.description);
            json.put("type", item.type == null ? null : item.type.name());
            json.put("album", item.album);
            json.put("artist", item.artist);
            json.put("year", item.year);
            json.put("author", item.author);
            json.put("pubDate", item.pubDate);
            json.put("duration", item.duration);
            return json;
        }

        private static AudioItem readItem(JSONObject json) throws JSONException {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.url = optString(json, "url");
            builder.title = optString(json, "title");
            builder.description = optString(json, "description");
            String type = optString(json, "type");
            builder.type = type == null ? null : AudioItem.Type.valueOf(type);
            AudioItem item = builder.build();
            item.album = optString(json, "album");
            item.artist = optString(json, "artist");
            item.year = optString(json, "year");
            item.author = optString(json, "author");
            item.pubDate = optString(json, "pubDate");
            item.duration = json.getInt("duration");
            return item;
        }

        /** The string under key, or null when the key is absent (null values are not written). */
        private static String optString(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
