/*
 * Holds one screen's tracks as an unmodifiable item list, plus a mutable play order and a current
 * index, and moves through them on next, previous and completion under the shuffle and repeat
 * modes. PlaylistBuilder turns parallel string arrays, appended from resources, into a Playlist.
 * PlaylistLoader writes a Playlist as JSON to private app storage and reads it back. Both helpers
 * expose volatile state so one thread can cancel or poll work running on another. The current
 * index is -1 whenever no track is current, and every index accessor treats out-of-range values as
 * none.
 */
package com.synelin.masterkicau;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen. Item indices never change (they are the list positions); shuffling
 * only changes the separate play order that advance and previous follow.
 */
public class Playlist {

    /**
     * SHUFFLE makes advance and previous walk order; SEQUENTIAL walks the item indices directly.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL is a next or previous press; COMPLETED is a track that played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The owning activity's class name. */
    public String id;
    /** Asset folder plus file stem, e.g. "Audio134718/playlist_595786_591227_134718". */
    public String name;
    /** Asset folder of the tracks (name up to its last '/'); asset path = folder + "/" + uri. */
    public String folder;
    /**
     * Descriptive metadata copied from the builder and carried through save and load; the methods
     * here only store it.
     */
    public String description, author, category, version, created, copyright, date, website,
            location, format, options, directory, extension, sortMode;
    /** The parallel source arrays the items were built from. */
    public String[] files, titles, descriptions, trackTypes;
    /**
     * Changing it does not rebuild order. After a switch to SHUFFLE, order stays as it was (the
     * identity for a new list) until shuffle runs.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Stored and persisted only; no method here changes it.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Build (expansion) time. Saving and loading carry it unchanged, so the manager's max age
     * counts from the expansion and not from the last save.
     */
    long timestamp;

    private final List<AudioItem> items;
    /**
     * Always a permutation of 0..size-1: it starts as the identity, and shuffle only reorders it.
     */
    private List<Integer> order;
    /**
     * -1 means no current track; setCurrentIndex turns any invalid value into -1.
     */
    private int currentIndex = -1;

    Playlist(final String id, final String name, final List<AudioItem> items, final long timestamp) {
        this.id = id;
        this.name = name;
        // For the name "Audio134718/playlist_x" the folder becomes "Audio134718". A null name, or
        // one without '/', gives an empty folder.
        final int slash = name != null ? name.lastIndexOf('/') : -1;
        this.folder = slash >= 0 ? name.substring(0, slash) : "";
        // The wrapper is read-only but views the caller's list, so later changes to that list
        // would show through.
        this.items = Collections.unmodifiableList(items);
        this.timestamp = timestamp;
        this.order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            this.order.add(i);
        }
    }

    /** True when any track is remote (type other than "asset"): such lists go through the manager. */
    public static boolean isExpandable(final Context context, final int typesRes, final int filesRes) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesRes);
        final String[] files = res.getStringArray(filesRes);
        // Stops at the shorter array, so extra types or files are ignored. The first non-ASSET
        // type returns true.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromString(types[i]) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    /** Called before two playlists are compared; nothing needs preparing. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        // An out-of-range index, such as 7 in a 5-item list, is stored as -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(final int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Identity is tried first so the exact instance wins. The fallback indexOf uses
            // equals, which can find an equal item held as another instance.
            if (items.get(i) == item) {
                return i;
            }
        }
        return item != null ? items.indexOf(item) : -1;
    }

    public int indexOfUri(final String uri) {
        // A null uri, or an item whose uri is null, never matches.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist, possibly another instance of it (after a reload or an expansion). */
    public boolean matches(final Playlist other) {
        // Only id is compared, so two playlists of the same activity match even when their tracks
        // differ. A null id matches nothing.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isIdenticalTo(final Object other) {
        return this == other;
    }

    /** Same instance, or the same play order (so the other list need not be shuffled again). */
    public boolean hasSameOrder(final Playlist other) {
        // Compares play orders element by element, so two unshuffled lists of the same size have
        // equal orders.
        return this == other || (other != null && order.equals(other.order));
    }

    /** New random play order that starts with the current track. */
    public void shuffle() {
        final List<Integer> shuffled = new ArrayList<Integer>(order);
        // A copy is shuffled, so order is replaced only once the new permutation is complete.
        Collections.shuffle(shuffled);
        if (isValidIndex(currentIndex)) {
            // remove(Integer) removes the value, not the element at position currentIndex. Pinning
            // the current track first means the next advance plays the second shuffled entry.
            shuffled.remove(Integer.valueOf(currentIndex));
            shuffled.add(0, currentIndex);
        }
        order = shuffled;
    }

    /**
     * Moves to the next track of the play order. A completed track repeats under ONE_TRACK; past
     * the end the order wraps for a manual move or under ALL_TRACKS, else nothing is current (-1).
     */
    public void advance(final AdvanceReason reason) {
        // Only a COMPLETED move under ONE_TRACK stays put, and only while a track is current.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        // With no current track the position is -1 + 1 = 0, so advance starts at the first track
        // of the play order.
        final int position = playPosition(currentIndex) + 1;
        // Example with 3 sequential items and current 2: position 3 is past the end. MANUAL or
        // ALL_TRACKS then wrap to index 0, while COMPLETED under OFF sets -1.
        if (position < items.size()) {
            currentIndex = playIndex(position);
        } else if (!items.isEmpty() && (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS)) {
            currentIndex = playIndex(0);
        } else {
            currentIndex = -1;
        }
    }

    /** Moves to the previous track of the play order, wrapping from the first to the last. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // With no current track the position is -2, which wraps to the last entry of the play
        // order. With 4 sequential items and current 0, position -1 selects index 3.
        final int position = playPosition(currentIndex) - 1;
        currentIndex = playIndex(position >= 0 ? position : items.size() - 1);
    }

    /** Position of an item index in the play order, -1 if none. */
    private int playPosition(final int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // order.indexOf scans the list, so each shuffled move is linear in the list size.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    private int playIndex(final int position) {
        // position must lie in 0..size-1; the callers here check that first, because order.get
        // throws otherwise.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /**
     * Builds a Playlist from the four parallel arrays (files, titles, descriptions, track types).
     * Activities fill it from resources on the main thread; a playlist manager appends the resource
     * arrays on its worker thread and may cancel it from the main thread.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description, author, category, version, created, copyright, date, website,
                location, format, options, directory, extension, sortMode;
        public String[] files, titles, descriptions, trackTypes;

        /**
         * Volatile so that flags set on the worker are seen by the polling thread, and a cancel
         * from the main thread is seen by the worker.
         */
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistBuilder(final Context context) {
            // Uses the context's class name as id, with a null name, which gives the playlist an
            // empty folder.
            this(context.getClass().getName(), null);
        }

        public PlaylistBuilder(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder withResources(final Context context, final int filesRes, final int titlesRes,
                                             final int descriptionsRes, final int typesRes) {
            final Resources res = context.getResources();
            // Each call appends, and build checks only the total lengths, so the four arrays must
            // end up the same length.
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** Appends the entries to those already set. */
        public PlaylistBuilder addTracks(final String[] files, final String[] titles,
                                         final String[] descriptions, final String[] types) {
            // Set as soon as tracks are added, so isPending turns false before build starts.
            running = true;
            this.files = append(this.files, files);
            this.titles = append(this.titles, titles);
            this.descriptions = append(this.descriptions, descriptions);
            this.trackTypes = append(this.trackTypes, types);
            return this;
        }

        /** Returns null when cancelled or when the arrays are not parallel. */
        public Playlist build() {
            running = true;
            // files fixes the expected count. If any other array differs in length, no item is
            // added and the size check returns null; for example, 3 files with 2 titles yields
            // null.
            final int count = files != null ? files.length : 0;
            final List<AudioItem> items = new ArrayList<AudioItem>(count);
            if (length(titles) == count && length(descriptions) == count && length(trackTypes) == count) {
                // The cancel flag is read once per item, so a cancel stops the loop early and the
                // size check then returns null.
                for (int i = 0; i < count && !cancelled; i++) {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i],
                            AudioItem.Type.fromString(trackTypes[i])));
                }
            }
            running = false;
            // Set even when the result is null, so a cancelled or mismatched builder is no longer
            // pending.
            finished = true;
            // A builder with no arrays has count 0 and builds a valid empty playlist.
            if (cancelled || items.size() != count) {
                return null;
            }
            final Playlist playlist = new Playlist(id, name, items, System.currentTimeMillis());
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.version = version;
            playlist.created = created;
            playlist.copyright = copyright;
            playlist.date = date;
            playlist.website = website;
            playlist.location = location;
            playlist.format = format;
            playlist.options = options;
            playlist.directory = directory;
            playlist.extension = extension;
            playlist.sortMode = sortMode;
            // The arrays are assigned by reference, so builder and playlist share them.
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // A new playlist has currentIndex -1, so this shuffle pins no track first.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            // Only sets the flag. A running build notices it at its next item, and isRunning stays
            // true until build returns.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** Created but not yet started. */
        public boolean isPending() {
            // addTracks and build set running, and build sets finished, so only an untouched,
            // uncancelled builder is pending.
            return !running && !finished && !cancelled;
        }

        private static int length(final String[] array) {
            return array != null ? array.length : 0;
        }

        private static String[] append(final String[] first, final String[] second) {
            if (first == null || second == null) {
                // A null side yields the other array itself, not a copy; two nulls give null.
                return first != null ? first : second;
            }
            final String[] joined = new String[first.length + second.length];
            System.arraycopy(first, 0, joined, 0, first.length);
            System.arraycopy(second, 0, joined, first.length, second.length);
            return joined;
        }
    }

    /**
     * Reads (no-argument constructor) or writes (constructor with the playlist) a playlist as JSON in
     * the app's private files. The state is set to CANCELLED from the main thread to stop a read.
     */
    public static class PlaylistLoader {
        public enum FileState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that CANCELLED, set on the main thread, is seen by the reading thread at its
         * next line.
         */
        public volatile FileState state = FileState.PENDING;
        /** The playlist's build time as stored in the file. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
            // Copied at construction so the stored timestamp is readable before save runs.
            this.timestamp = playlist.timestamp;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for a read error. A file
         * that does not parse leaves the loader failed; a cancel during the read leaves it cancelled.
         */
        public void load(final Context context, final String filename) throws IOException {
            state = FileState.READING;
            final StringBuilder text = new StringBuilder();
            // A missing file throws here, before the try, with state already READING.
            final InputStream in = context.openFileInput(filename);
            try {
                final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Checked once per line, so a cancel returns with the partial text discarded
                    // and the playlist field unchanged.
                    if (state == FileState.CANCELLED) {
                        return;
                    }
                    text.append(line).append('\n');
                }
            } finally {
                in.close();
            }
            try {
                // A JSON error or an unknown enum name fails the whole load, and the playlist
                // field is assigned only after fromJson succeeds.
                playlist = fromJson(new JSONObject(text.toString()));
                timestamp = playlist.timestamp;
                // A cancel that arrives during parsing keeps the state CANCELLED, even though the
                // playlist has been set.
                if (state == FileState.READING) {
                    state = FileState.DONE;
                }
            } catch (final JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = FileState.FAILED;
            }
        }

        /** The playlist that was read, or null if none was. */
        public Playlist getPlaylist(final Context context) {
            return playlist;
        }

        public void save(final Context context, final String filename) throws IOException {
            state = FileState.WRITING;
            try {
                // The JSON is fully encoded before openFileOutput truncates the file, so an
                // encoding error leaves the existing file as it was.
                final byte[] data = toJson(playlist).toString().getBytes("UTF-8");
                final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                // As in load, a CANCELLED state set during the write is not replaced by DONE.
                if (state == FileState.WRITING) {
                    state = FileState.DONE;
                }
            } catch (final JSONException e) {
                state = FileState.FAILED;
                // Wrapped so that callers handle a single IOException type.
                throw new IOException(e);
            } catch (final IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }

        public boolean isFailed() {
            return state == FileState.FAILED;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean isRunning() {
            return state == FileState.READING || state == FileState.WRITING;
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        private static JSONObject toJson(final Playlist playlist) throws JSONException {
            final JSONObject json = new JSONObject();
            // org.json's put with a null value removes the key, so unset fields are absent from
            // the file.
            json.put("timestamp", playlist.timestamp);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("category", playlist.category);
            json.put("version", playlist.version);
            json.put("created", playlist.created);
            json.put("copyright", playlist.copyright);
            json.put("date", playlist.date);
            json.put("website", playlist.website);
            json.put("location", playlist.location);
            json.put("format", playlist.format);
            json.put("options", playlist.options);
            json.put("directory", playlist.directory);
            json.put("extension", playlist.extension);
            json.put("sortMode", playlist.sortMode);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // The index is saved but the play order is not; fromJson builds a new shuffle under
            // SHUFFLE.
            json.put("currentIndex", playlist.currentIndex);
            json.put("playbackState", playlist.playbackState.name());
            json.put("files", toArray(playlist.files));
            json.put("titles", toArray(playlist.titles));
            json.put("descriptions", toArray(playlist.descriptions));
            json.put("trackTypes", toArray(playlist.trackTypes));
            final JSONArray items = new JSONArray();
            for (final AudioItem item : playlist.items) {
                final JSONObject entry = new JSONObject();
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("uri", item.uri);
                // A null type is left out of the entry and read back as null.
                entry.put("type", item.type != null ? item.type.name() : null);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(final JSONObject json) throws JSONException {
            final JSONArray array = json.getJSONArray("items");
            final List<AudioItem> items = new ArrayList<AudioItem>(array.length());
            for (int i = 0; i < array.length(); i++) {
                final JSONObject entry = array.getJSONObject(i);
                final String type = entry.optString("type", null);
                // A type name that is not a constant of AudioItem.Type makes valueOf throw
                // IllegalArgumentException, which load turns into FAILED.
                final AudioItem item = new AudioItem(entry.optString("title", null),
                        entry.optString("description", null), entry.optString("uri", null),
                        type != null ? AudioItem.Type.valueOf(type) : null);
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                items.add(item);
            }
            // timestamp, shuffleMode, repeatMode and playbackState are required, because getLong
            // and getString throw JSONException when a key is absent.
            final Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null),
                    items, json.getLong("timestamp"));
            // The saved folder wins; without it the constructor's value, derived from name, stays.
            playlist.folder = json.optString("folder", playlist.folder);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.category = json.optString("category", null);
            playlist.version = json.optString("version", null);
            playlist.created = json.optString("created", null);
            playlist.copyright = json.optString("copyright", null);
            playlist.date = json.optString("date", null);
            playlist.website = json.optString("website", null);
            playlist.location = json.optString("location", null);
            playlist.format = json.optString("format", null);
            playlist.options = json.optString("options", null);
            playlist.directory = json.optString("directory", null);
            playlist.extension = json.optString("extension", null);
            playlist.sortMode = json.optString("sortMode", null);
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // A saved index that no longer fits the items becomes -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            playlist.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
            playlist.files = toStrings(json.optJSONArray("files"));
            playlist.titles = toStrings(json.optJSONArray("titles"));
            playlist.descriptions = toStrings(json.optJSONArray("descriptions"));
            playlist.trackTypes = toStrings(json.optJSONArray("trackTypes"));
            // The shuffle runs after the current index is restored, so the saved current track
            // leads the new order.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        private static JSONArray toArray(final String[] strings) {
            if (strings == null) {
                // Returns null so that put drops the key, and toStrings reads the absent key back
                // as null.
                return null;
            }
            final JSONArray array = new JSONArray();
            for (final String s : strings) {
                array.put(s);
            }
            return array;
        }

        private static String[] toStrings(final JSONArray array) throws JSONException {
            if (array == null) {
                return null;
            }
            final String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = array.getString(i);
            }
            return strings;
        }
    }
}
