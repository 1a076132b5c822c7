/*
 * Holds a playlist as plain public fields and provides two ways to make one: PlaylistLoader
 * round-trips it through a line-based text file, and PlaylistExpander builds it from four parallel
 * arrays. Both helpers use LoaderState. Each keeps a volatile state that another thread can set to
 * CANCELLED, checks it between tracks, and moves to FINISHED only if it is still RUNNING at the
 * end. A loader must be constructed with a playlist before save is called, while load fills the
 * playlist that getPlaylist returns.
 */
package com.draderen.aviciialbumoffline;

import android.content.Context;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
public class Playlist {
    /**
     * The metadata fields follow the order that load and save use, so a new field has to be added
     * to both at the same position.
     */
    public String id;
    public String title;
    public String author;
    public String category;
    public String description;
    public String artwork;
    public String date;
    public String album;
    public String info;
    /**
     * Final, so load and build fill this list rather than replacing it.
     */
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads and writes a playlist file in the app's files directory. The file is plain UTF-8 text,
     * one value a line: the header (the save time in milliseconds), then id, title, author,
     * category, description, artwork, date, album and info, then title, fileName, description and
     * trackType of each track. In a value, backslash, newline and carriage return are written as
     * \\, \n and \r, and a null value as the line \0.
     */
    public static class PlaylistLoader {
        /**
         * Also used by PlaylistExpander for its own state.
         */
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * A real value made of a backslash and a zero is escaped to two backslashes and a zero, so
         * it never equals this line and is never read back as null.
         */
        private static final String NULL_VALUE = "\\0";

        /**
         * Set to CANCELLED from another thread to stop a load in progress.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file was saved, read from its header by load and set by save.
         */
        public long timestamp;
        /**
         * Set by the one-argument constructor for save, or by a load that reaches FINISHED.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the header and then the playlist, which getPlaylist returns. A missing file throws
         * FileNotFoundException. A cancel stops reading between tracks and leaves no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // Only PENDING moves to RUNNING. A loader that was already cancelled, or is being
            // reused after FINISHED, still reads the metadata but adds no tracks and leaves
            // playlist as it was.
            if (state == LoaderState.PENDING) {
                state = LoaderState.RUNNING;
            }
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
                try {
                    // The header must parse as a long, for example the text abc fails. The
                    // IOException thrown here is caught below, which marks the loader FAILED.
                    timestamp = Long.parseLong(readValue(reader));
                } catch (NumberFormatException e) {
                    throw new IOException("Bad playlist header in " + filename);
                }
                // Java evaluates arguments left to right, so the id line is read before the title
                // line.
                Playlist read = new Playlist(readValue(reader), readValue(reader));
                read.author = readValue(reader);
                read.category = readValue(reader);
                read.description = readValue(reader);
                read.artwork = readValue(reader);
                read.date = readValue(reader);
                read.album = readValue(reader);
                read.info = readValue(reader);
                String line;
                // A null from readLine at the start of a track is the normal end of the file. A
                // file that stops partway through a track's four lines throws EOFException from
                // readValue instead. The state is tested before each readLine, so a cancel takes
                // effect before the next track is read.
                while ((state == LoaderState.RUNNING) && ((line = reader.readLine()) != null)) {
                    read.tracks.add(new AudioItem(decode(line), readValue(reader), readValue(reader), readValue(reader)));
                }
                // A cancel that arrives after the last track has been read still leaves playlist
                // unset.
                if (state == LoaderState.RUNNING) {
                    playlist = read;
                    state = LoaderState.FINISHED;
                }
            } catch (IOException e) {
                // Every IOException, including FileNotFoundException and EOFException, marks
                // FAILED before it is rethrown, and the finally block still closes the reader.
                state = LoaderState.FAILED;
                throw e;
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }

        /**
         * The playlist that load read, or null if the load was cancelled.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the header, stamped with the current time, and the playlist.
         */
        public void save(Context context, String filename) throws IOException {
            // The state is set without checking it first, so save runs whatever state the loader
            // was in, including CANCELLED.
            state = LoaderState.RUNNING;
            try {
                // MODE_PRIVATE replaces any existing file of that name.
                Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
                try {
                    // The timestamp is assigned before anything is written, so it holds the new
                    // time even if the write then fails.
                    timestamp = System.currentTimeMillis();
                    writer.write(timestamp + "\n");
                    // Fields are written in the same order load reads them. A null field becomes
                    // the null marker line.
                    writeValues(writer, playlist.id, playlist.title, playlist.author, playlist.category,
                            playlist.description, playlist.artwork, playlist.date, playlist.album, playlist.info);
                    for (AudioItem track : playlist.tracks) {
                        writeValues(writer, track.title, track.fileName, track.description, track.trackType);
                    }
                } finally {
                    // Closing flushes the buffered writer. FINISHED is set only after the close
                    // succeeds.
                    writer.close();
                }
                state = LoaderState.FINISHED;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private static void writeValues(Writer writer, String... values) throws IOException {
            for (String value : values) {
                // Backslashes are escaped first, because escaping them after newlines would double
                // the backslash just added for a newline. For example, the text a followed by a
                // real backslash and n is written as a, two backslashes, n, and decode turns it
                // back into a backslash followed by a plain n.
                writer.write(value == null ? NULL_VALUE
                        : value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r"));
                writer.write('\n');
            }
        }

        /**
         * A file that ends before a value is due throws EOFException.
         */
        private static String readValue(BufferedReader reader) throws IOException {
            String line = reader.readLine();
            if (line == null) {
                throw new EOFException("Playlist file ends early");
            }
            return decode(line);
        }

        private static String decode(String line) {
            // The null marker is checked before any unescaping, which keeps it distinct from every
            // escaped value.
            if (NULL_VALUE.equals(line)) {
                return null;
            }
            StringBuilder value = new StringBuilder(line.length());
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                // A backslash followed by n or r gives a newline or carriage return, and followed
                // by any other character gives that character. A lone backslash at the end of the
                // line is kept as it is.
                if ((c == '\\') && (i + 1 < line.length())) {
                    c = line.charAt(++i);
                    c = (c == 'n') ? '\n' : (c == 'r') ? '\r' : c;
                }
                value.append(c);
            }
            return value.toString();
        }
    }

    /**
     * Builds a new playlist with the given id, title and metadata and one track per entry of four
     * parallel string arrays.
     */
    public static class PlaylistExpander {
        private final String id;
        private final String title;
        public String author;
        public String category;
        public String description;
        public String artwork;
        public String date;
        public String album;
        public String info;
        /**
         * Collected by expand and copied into each playlist that build makes.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile so that a cancel from another thread is seen by the loop in expand.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Track i takes files[i], titles[i], descriptions[i] and trackTypes[i]. A cancel stops
         * adding tracks.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Same rule as in load: a second expand after FINISHED, or an expand after a cancel,
            // adds nothing.
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            // Loops over files.length, so titles, descriptions and trackTypes must each be at
            // least that long or an ArrayIndexOutOfBoundsException is thrown. Any extra entries
            // are ignored.
            for (int i = 0; (i < files.length) && (state == PlaylistLoader.LoaderState.RUNNING); i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        /**
         * Can be called at any time and copies whatever tracks have been added so far, even after
         * a cancel. The new playlist holds the same AudioItem objects, not copies of them.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(id, title);
            playlist.author = author;
            playlist.category = category;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.date = date;
            playlist.album = album;
            playlist.info = info;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
