/*
 * Tests the playlist-manager services under Robolectric without a running host. Each test calls
 * use to fix the action and extra prefixes of one screen's manager and to register a local
 * receiver, sends intents through handle, and then reads the broadcasts back in arrival order with
 * take. Playlists are compared with values, which flattens every field and track into a list, so
 * equality does not depend on Playlist itself. Expected results come from sample and expansion,
 * which read the screen's string-array resources. Files are written through
 * Playlist.PlaylistLoader in the app's private storage.
 */
package com.draderen.aviciialbumoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The jobs of the playlist managers, run as a screen starts them: Audio471013_PlaylistManager
 * carries them all, and each of the other five round-trips LOAD, EXPAND, SAVE and LOAD.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Public Playlist fields that sample fills by reflection; each name must match a field
     * exactly, or getField throws.
     */
    private static final String[] META = {"author", "category", "description", "artwork", "date", "album", "info"};
    /**
     * Resource kinds in a fixed order: expansion relies on index 0 being the file names, 1 the
     * titles, 2 the descriptions and 3 the track types.
     */
    private static final String[] KINDS = {"files", "titles", "descriptions", "track_types"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by every receiver that use registers, across all the screens used in one test, until
     * take clears it.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Set by use; take strips this prefix, plus "broadcast.", from each received action.
     */
    private String actions;
    private String extras;

    @Test
    public void loadReadsSavedPlaylist() throws Exception {
        use("com.draderen", "471013");
        Playlist source = sample();
        new Playlist.PlaylistLoader(source).save(app, "saved.txt");
        // Clears the current playlist so that the values checked below can only have come from the
        // file.
        Audio471013_PlaylistManager.setCurrentPlaylist(null);
        handle(Audio471013_PlaylistManager.createLoadIntent(app, "saved.txt"));
        // Read before take, because take clears the list.
        Intent loaded = received.get(0);
        assertEquals(List.of("PLAYLIST_LOADED"), take());
        assertEquals("saved.txt", loaded.getStringExtra(extras + "FILENAME"));
        assertEquals("p1", loaded.getStringExtra(extras + "PLAYLIST_ID"));
        assertEquals(values(source), values(Audio471013_PlaylistManager.getCurrentPlaylist()));
        assertEquals(PlaylistStatus.FRESH, Audio471013_PlaylistManager.getStatus(app));
        assertFalse(Audio471013_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void loadOfMissingFileOrEmptyName() throws Exception {
        use("com.draderen", "471013");
        // A missing file and an empty name fail in different ways: the first gives
        // PLAYLIST_NOT_LOADED with NOT_FOUND, the second an ERROR broadcast.
        handle(Audio471013_PlaylistManager.createLoadIntent(app, "missing.txt"));
        handle(Audio471013_PlaylistManager.createLoadIntent(app, ""));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING"), take());
        // The status follows the last intent handled, the empty name.
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio471013_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandReplacesCurrentPlaylistAndSavesIt() throws Exception {
        use("com.draderen", "471013");
        Playlist source = sample();
        Audio471013_PlaylistManager.setCurrentPlaylist(source);
        // Expanding with SAVE_AFTER_EXPANDING produces both an EXPANDED and a SAVED broadcast;
        // expanded.txt is then loaded back below.
        handle(expand(Audio471013_PlaylistManager.class, "471013")
                .putExtra(extras + "SAVE_AFTER_EXPANDING", true).putExtra(extras + "FILENAME", "expanded.txt"));
        Playlist expanded = Audio471013_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, toldToAudioService());
        assertEquals(values(expansion("471013", source, "author", "category", "description", "artwork")), values(expanded));
        assertEquals(PlaylistStatus.SAVED, Audio471013_PlaylistManager.getStatus(app));
        handle(Audio471013_PlaylistManager.createLoadIntent(app, "expanded.txt"));
        // A different instance with equal values shows that the load built a new playlist from the
        // file.
        assertNotSame(expanded, Audio471013_PlaylistManager.getCurrentPlaylist());
        assertEquals(values(expanded), values(Audio471013_PlaylistManager.getCurrentPlaylist()));

        // With no current playlist, EXPAND has nothing to expand and reports ERROR_EXPANDING; the
        // broadcasts of this whole test are checked together by the take that follows.
        Audio471013_PlaylistManager.setCurrentPlaylist(null);
        handle(expand(Audio471013_PlaylistManager.class, "471013"));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "ERROR ERROR_EXPANDING"), take());
    }

    @Test
    public void saveWritesCurrentPlaylist() throws Exception {
        use("com.draderen", "471013");
        Audio471013_PlaylistManager.setCurrentPlaylist(sample());
        handle(action(Audio471013_PlaylistManager.class, "SAVE").putExtra(extras + "FILENAME", "out.txt"));
        assertEquals("out.txt", received.get(0).getStringExtra(extras + "FILENAME"));
        assertTrue(app.getFileStreamPath("out.txt").exists());
        assertEquals(PlaylistStatus.SAVED, Audio471013_PlaylistManager.getStatus(app));

        Audio471013_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, SAVE writes no file and reports ERROR_SAVING.
        handle(action(Audio471013_PlaylistManager.class, "SAVE").putExtra(extras + "FILENAME", "none.txt"));
        assertEquals(List.of("PLAYLIST_SAVED", "ERROR ERROR_SAVING"), take());
        assertFalse(app.getFileStreamPath("none.txt").exists());
    }

    /**
     * A CANCEL reaches the instance through onStartCommand while its worker thread is busy; the
     * load and the expansion it then handles are reported cancelled.
     */
    @Test
    public void cancelLeavesCurrentPlaylist() throws Exception {
        use("com.draderen", "471013");
        new Playlist.PlaylistLoader(sample()).save(app, "saved.txt");
        Playlist current = sample();
        Audio471013_PlaylistManager.setCurrentPlaylist(current);
        // The controller's intent is the CANCEL, which startCommand delivers to this instance
        // through onStartCommand.
        ServiceController<Audio471013_PlaylistManager> controller =
                Robolectric.buildService(Audio471013_PlaylistManager.class, action(Audio471013_PlaylistManager.class, "CANCEL")).create();
        controller.startCommand(0, 1);
        // onHandleIntent is called on the same instance, which is never destroyed in between, so
        // the cancel still applies to the load and then to the expansion.
        controller.get().onHandleIntent(Audio471013_PlaylistManager.createLoadIntent(app, "saved.txt"));
        assertSame(current, Audio471013_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio471013_PlaylistManager.getStatus(app));
        controller.get().onHandleIntent(expand(Audio471013_PlaylistManager.class, "471013"));
        // Both broadcasts are only delivered here, once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), take());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio471013_PlaylistManager.getStatus(app));
        assertSame(current, Audio471013_PlaylistManager.getCurrentPlaylist());
    }

    /**
     * The other managers also report an EXPAND that a CANCEL came before as cancelled only.
     */
    @Test
    public void cancelledExpandReportsOnlyTheCancel() throws Exception {
        String[][] managers = {{"com.example", "472452"}, {"com.draderen", "472455"}, {"com.example", "472457"},
                {"com.example", "472459"}, {"com.example", "472461"}};
        new Playlist.PlaylistLoader(sample()).save(app, "saved.txt");
        for (String[] manager : managers) {
            use(manager[0], manager[1]);
            // The class is named from the screen number, for example Audio472452_PlaylistManager.
            Class<?> cls = Class.forName(getClass().getPackage().getName() + ".Audio" + manager[1] + "_PlaylistManager");
            // A real LOAD first gives the manager a current playlist to expand; take then discards
            // its broadcasts.
            handle(action(cls, "LOAD").putExtra(extras + "FILENAME", "saved.txt"));
            take();
            ServiceController<? extends Service> controller =
                    Robolectric.buildService(cls.asSubclass(Service.class), action(cls, "CANCEL")).create().startCommand(0, 1);
            // onHandleIntent is called on the instance that took the CANCEL, as in
            // cancelLeavesCurrentPlaylist.
            cls.getDeclaredMethod("onHandleIntent", Intent.class).invoke(controller.get(), expand(cls, manager[1]));
            shadowOf(Looper.getMainLooper()).idle();
            // The screen number is the assertion message, so a failure names the manager.
            assertEquals(manager[1], List.of("ERROR CANCELLED_EXPANDING"), take());
        }
    }

    /**
     * An intent without MAX_AGE_MILLISECS allows one day; createLoadIntent turns the check off.
     */
    @Test
    public void loadRejectsStaleFileOnlyWithMaxAge() throws Exception {
        use("com.example", "472457");
        try (Writer writer = new OutputStreamWriter(app.openFileOutput("old.txt", 0), "UTF-8")) {
            // Ten lines, the first being 1000 and the rest "x".
            writer.write("1000\n" + "x\n".repeat(9));
        }
        // A LOAD built by hand carries no MAX_AGE_MILLISECS, so the one-day limit applies and the
        // file is reported STALE; createLoadIntent's intent loads the same file.
        handle(action(Audio472457_PlaylistManager.class, "LOAD").putExtra(extras + "FILENAME", "old.txt"));
        handle(Audio472457_PlaylistManager.createLoadIntent(app, "old.txt"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED"), take());
    }

    @Test
    public void roundTrip472452() throws Exception {
        // The trailing names are the only metadata fields that expansion copies from the loaded
        // playlist for this screen; all other fields are expected to be null.
        roundTrip(Audio472452_PlaylistManager.class, Audio472452_PlaylistManager::createLoadIntent,
                Audio472452_PlaylistManager::getCurrentPlaylist, "com.example", "author", "category", "description", "artwork");
    }

    @Test
    public void roundTrip472455() throws Exception {
        roundTrip(Audio472455_PlaylistManager.class, Audio472455_PlaylistManager::createLoadIntent,
                Audio472455_PlaylistManager::getCurrentPlaylist, "com.draderen", "author", "date", "description", "category");
    }

    @Test
    public void roundTrip472457() throws Exception {
        roundTrip(Audio472457_PlaylistManager.class, Audio472457_PlaylistManager::createLoadIntent,
                Audio472457_PlaylistManager::getCurrentPlaylist, "com.example", "author", "album", "description", "artwork");
    }

    @Test
    public void roundTrip472459() throws Exception {
        roundTrip(Audio472459_PlaylistManager.class, Audio472459_PlaylistManager::createLoadIntent,
                Audio472459_PlaylistManager::getCurrentPlaylist, "com.example", "description", "info", "author", "artwork");
    }

    @Test
    public void roundTrip472461() throws Exception {
        roundTrip(Audio472461_PlaylistManager.class, Audio472461_PlaylistManager::createLoadIntent,
                Audio472461_PlaylistManager::getLoadedPlaylist, "com.example", "author", "artwork", "description", "category");
    }

    /**
     * Backslashes, line breaks, empty and null values come back as they were saved.
     */
    @Test
    public void fileKeepsAwkwardValues() throws Exception {
        // Each value combines characters that a line-based file has to escape: newlines, carriage
        // returns and backslashes, followed by an empty date and a null file name.
        Playlist playlist = new Playlist("a\nb", "\\n");
        playlist.description = "one\r\ntwo\\";
        playlist.artwork = "\\0";
        playlist.date = "";
        playlist.tracks.add(new AudioItem("\r", null, "\\\\n", ""));
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        saver.save(app, "odd.txt");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "odd.txt");
        // The save time written by the saver is the time the loader reads back.
        assertEquals(saver.timestamp, loader.timestamp);
        assertEquals(values(playlist), values(loader.getPlaylist(app)));
    }

    @Test
    public void cancelledLoaderReadsNoPlaylist() throws Exception {
        new Playlist.PlaylistLoader(sample()).save(app, "saved.txt");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Marking the loader cancelled before load makes load read nothing, so getPlaylist gives
        // null.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(app, "saved.txt");
        assertTrue(loader.isCancelled());
        assertNull(loader.getPlaylist(app));
    }

    private void roundTrip(Class<? extends Service> cls, BiFunction<Context, String, Intent> load,
            Supplier<Playlist> current, String org, String... copied) throws Exception {
        // Characters 5 to 10 of the class name, so Audio472452_PlaylistManager gives "472452".
        String screen = cls.getSimpleName().substring(5, 11);
        use(org, screen);
        Playlist source = sample();
        // Loading, expanding, saving and loading again means the expanded playlist must survive
        // the file; getCurrentPlaylist is read between the steps because each one replaces it.
        new Playlist.PlaylistLoader(source).save(app, "in.txt");
        handle(load.apply(app, "in.txt"));
        handle(expand(cls, screen));
        assertSame(current.get(), toldToAudioService());
        handle(action(cls, "SAVE").putExtra(extras + "FILENAME", "out.txt"));
        Playlist saved = current.get();
        handle(load.apply(app, "out.txt"));
        assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), take());
        assertNotSame(saved, current.get());
        // The source's own track is not expected: expansion holds only the screen's tracks.
        assertEquals(values(expansion(screen, source, copied)), values(current.get()));
    }

    /**
     * Names the manager's action and extra prefixes and listens to its broadcasts.
     */
    private void use(String org, String screen) {
        // For example, "com.example" and "472452" give
        // "com.example.aviciialbumoffline.Audio472452.PlaylistManager.", which action and take
        // both build on.
        actions = org + ".aviciialbumoffline.Audio" + screen + ".PlaylistManager.";
        // The extra prefix has no screen in it, so the screens of one organisation share their
        // extra names.
        extras = org + ".aviciialbumoffline.PlaylistManager.extra.";
        IntentFilter filter = new IntentFilter();
        // One receiver per call; the filter matches only this screen's broadcasts, so receivers
        // registered earlier for other screens stay silent.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(actions + "broadcast." + name);
        }
        // An intent filter matches only if it holds every category the intent carries, so a
        // broadcast that carries DEFAULT needs the category here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private Intent action(Class<?> cls, String name) {
        // The explicit component lets handle find the service class from the intent alone.
        return new Intent(actions + "action." + name, null, app, cls);
    }

    private Intent expand(Class<?> cls, String screen) {
        Intent intent = action(cls, "EXPAND");
        for (String kind : KINDS) {
            // getIdentifier returns 0 when the screen has no such array, and 0 is then sent as the
            // resource id.
            intent.putExtra(extras + kind.toUpperCase() + "_RES_ID", array(screen, kind));
        }
        return intent;
    }

    private int array(String screen, String kind) {
        return app.getResources().getIdentifier("audio" + screen + "_" + kind, "array", app.getPackageName());
    }

    /**
     * Runs one intent as the host runs a started IntentService: a new instance handles it, is
     * destroyed, and the main looper delivers the local broadcasts.
     */
    private void handle(Intent intent) throws Exception {
        // The class comes from the intent's component, which action always sets.
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
        // onHandleIntent is invoked directly, since Robolectric's controller does not run an
        // IntentService's worker.
        cls.getDeclaredMethod("onHandleIntent", Intent.class).invoke(controller.get(), intent);
        // The instance is destroyed after every intent, so state can only carry over between
        // intents through statics or files.
        controller.destroy();
        // Local broadcasts sent during handling are delivered to the receivers registered by use
        // only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The broadcasts received since the last call, as "NAME" or "NAME STATUS".
     */
    private List<String> take() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            String status = intent.getStringExtra(extras + "STATUS");
            // The 10 skips "broadcast."; for example ".../PlaylistManager.broadcast.ERROR" with
            // STATUS ERROR_LOADING becomes "ERROR ERROR_LOADING".
            names.add(intent.getAction().substring(actions.length() + 10) + (status == null ? "" : " " + status));
        }
        received.clear();
        return names;
    }

    private static Playlist sample() throws Exception {
        Playlist playlist = new Playlist("p1", "Mix");
        for (String field : META) {
            // Each field gets its own name plus " 1", for example author becomes "author 1", so a
            // field copied to the wrong place changes the flattened values.
            Playlist.class.getField(field).set(playlist, field + " 1");
        }
        playlist.tracks.add(new AudioItem("Intro", "intro.mp3", "The intro", "audio"));
        return playlist;
    }

    /**
     * What expanding source should give: its id, title and copied metadata, and the screen's tracks.
     */
    private Playlist expansion(String screen, Playlist source, String... copied) throws Exception {
        // Only the id, title and the named fields are copied; the others stay null, as the
        // expanded playlist is expected to have them.
        Playlist expected = new Playlist(source.id, source.title);
        for (String field : copied) {
            Playlist.class.getField(field).set(expected, Playlist.class.getField(field).get(source));
        }
        String[][] arrays = new String[4][];
        // The four arrays must line up by index; the files array decides how many tracks there
        // are.
        for (int k = 0; k < 4; k++) {
            arrays[k] = app.getResources().getStringArray(array(screen, KINDS[k]));
        }
        for (int i = 0; i < arrays[0].length; i++) {
            // The argument order of AudioItem is title, file name, description, track type, so the
            // titles array comes first.
            expected.tracks.add(new AudioItem(arrays[1][i], arrays[0][i], arrays[2][i], arrays[3][i]));
        }
        return expected;
    }

    private static Playlist toldToAudioService() throws Exception {
        Field playlist = AudioService.class.getDeclaredField("playlist");
        playlist.setAccessible(true);
        // The field is static, so get is passed null; the test checks which playlist the managers
        // last handed to AudioService.
        return (Playlist) playlist.get(null);
    }

    private static List<String> values(Playlist p) {
        // Fixed order: id, title, then the seven metadata fields, then four values per track, so a
        // swap between fields fails the comparison.
        List<String> values = new ArrayList<>(Arrays.asList(p.id, p.title, p.author, p.category, p.description,
                p.artwork, p.date, p.album, p.info));
        for (AudioItem track : p.tracks) {
            values.addAll(Arrays.asList(track.title, track.fileName, track.description, track.trackType));
        }
        return values;
    }
}
