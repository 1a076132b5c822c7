/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Callers start it with LOAD, EXPAND, SAVE or
 * CANCEL intents, and onHandleIntent dispatches on the action. CANCEL is also acted on in
 * onStartCommand on the main thread, so it can reach a job that is already running. The loaded or
 * expanded playlist is kept in a static field shared with the rest of the app, and AudioService is
 * notified as well. Progress is tracked as a PlaylistStatus that setStatus stores both in a field
 * and in shared preferences, so other components can query it through the static readers.
 */
package com.draderen.aviciialbumoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the loading, saving and expanding of playlists in a background thread.
 */
public class Audio472452_PlaylistManager extends IntentService {
    /**
     * Common prefix for action and broadcast names. With its trailing dot removed it is also the
     * shared-preferences file name used by setStatus and readStatus.
     */
    private static final String ACTION_PREFIX = "com.example.aviciialbumoffline.Audio472452.PlaylistManager.";
    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Static, so the playlist outlives each service instance. LOAD and EXPAND replace it on
     * success, EXPAND and SAVE read it, and other classes reach it through the static getter and
     * setter.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The loader, expander and cancelled flag are written on the worker thread and read or changed
     * from onStartCommand and onDestroy on the main thread, hence volatile. cancelled is never
     * reset, so once a CANCEL arrives, every later LOAD or EXPAND handled by this instance ends as
     * cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last status set by setStatus. broadcastError and the not-loaded broadcast send its name, so
     * it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final class Actions {
        static final String LOAD = ACTION_PREFIX + "action.LOAD";
        static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
        static final String SAVE = ACTION_PREFIX + "action.SAVE";
        static final String CANCEL = ACTION_PREFIX + "action.CANCEL";
    }

    private static final class Extras {
        private static final String PREFIX = "com.example.aviciialbumoffline.PlaylistManager.extra.";
        static final String FILENAME = PREFIX + "FILENAME";
        static final String MAX_AGE_MILLISECS = PREFIX + "MAX_AGE_MILLISECS";
        static final String STATUS = PREFIX + "STATUS";
        static final String PLAYLIST_ID = PREFIX + "PLAYLIST_ID";
        static final String FILES_RES_ID = PREFIX + "FILES_RES_ID";
        static final String TITLES_RES_ID = PREFIX + "TITLES_RES_ID";
        static final String DESCRIPTIONS_RES_ID = PREFIX + "DESCRIPTIONS_RES_ID";
        static final String TRACK_TYPES_RES_ID = PREFIX + "TRACK_TYPES_RES_ID";
        static final String SAVE_AFTER_EXPANDING = PREFIX + "SAVE_AFTER_EXPANDING";
    }

    private static final class PrefKeys {
        static final String STATUS = "STATUS";
    }

    public Audio472452_PlaylistManager() {
        super(Audio472452_PlaylistManager.class.getSimpleName());
    }

    /** @after  result != null
     */
    static Intent createLoadIntent(
            final Context  context,
            final String   filename
    ) {
        final Intent result = new Intent(Actions.LOAD, null, context, Audio472452_PlaylistManager.class);
        result.putExtra(Extras.FILENAME, filename);
        // A maximum age of zero turns off the age check in loadPlaylist, so a load started from
        // this intent accepts a saved playlist of any age. The one-day default in onHandleIntent
        // applies only when the extra is absent.
        result.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Reads the file through a new PlaylistLoader kept in the field so a CANCEL can reach it.
     * Returns the playlist and sets FRESH on success. Returns null when the loader was cancelled
     * or failed, leaving the status as the caller set it; when the file is too old (STALE); when
     * it is missing (NOT_FOUND); or when it is unreadable (ERROR_LOADING).
     */
    private Playlist loadPlaylist(
            final String   filename,
            final long     maxAge
    ) {
        Playlist result = null;
        PlaylistStatus updatedStatus = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed())
                    return result;
                // A saved playlist older than maxAge is not used
                long age = now - loader.timestamp;
                // Example: maxAge is one day, 86,400,000 ms, and the file was stamped 90,000,000
                // ms before now. The age exceeds maxAge, so STALE is set and null is returned. A
                // timestamp later than now gives a negative age and is treated as stale too.
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the caller stores the playlist in currentPlaylist
                // and broadcasts.
                AudioService.onPlaylistLoaded(result);
                return result;
            } catch (FileNotFoundException fileNotFoundException) {
                updatedStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updatedStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(updatedStatus);
        }
        return result;
    }

    /** @required contextWrapper != null
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Uses the same file name as setStatus, so any component holding a context sees the status
        // the service last committed.
        final SharedPreferences preferences =
                contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PrefKeys.STATUS))
                result = PlaylistStatus.valueOf(preferences.getString(PrefKeys.STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to the file and broadcasts PLAYLIST_SAVED with the filename on success.
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * error broadcast carrying the filename.
     */
    private void savePlaylist(
            final Playlist playlist,
            final String   filename
    ) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Extras.FILENAME, filename);
                localBroadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * @required newStatus != null
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PrefKeys.STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name, which tells receivers which step failed or was
     * cancelled. The filename and playlist id are added only when non-null.
     */
    private void broadcastError(
            final String   filename,
            final String   playlistId
    ) {
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.STATUS, status.name());
        if (filename != null)
            intent.putExtra(Extras.FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(Extras.PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** @required contextWrapper != null
      */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /** @required contextWrapper != null
      */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus theStatus = readStatus(contextWrapper);
        return (theStatus == PlaylistStatus.LOADING) || (theStatus == PlaylistStatus.EXPANDING);
    }

    /** @required contextWrapper != null
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus theStatus = readStatus(contextWrapper);
        return (theStatus == PlaylistStatus.SAVING) || (theStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a pending or running load, and any pending or
        // running expansion, are cancelled as the service goes away.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (Actions.LOAD.equals(action)) {
                // LOADING is committed before the filename check, so static callers see it while
                // the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Extras.FILENAME);
                final long maxAge = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist result = loadPlaylist(filename, maxAge);
                    // The cancellation check comes before the result check. A CANCEL that arrives
                    // during loading therefore yields CANCELLED_LOADING even when a playlist was
                    // read.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (result != null) {
                        final Intent responseIntent = new Intent();
                        responseIntent.setAction(PLAYLIST_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        responseIntent.putExtra(Extras.FILENAME, filename);
                        responseIntent.putExtra(Extras.PLAYLIST_ID, result.id);
                        localBroadcastManager.sendBroadcast(responseIntent);
                        return;
                    }
                    // Reached when loadPlaylist returned null without a cancel. The status left
                    // behind, such as STALE or NOT_FOUND, tells receivers why.
                    final Intent responseIntent = new Intent();
                    responseIntent.setAction(PLAYLIST_NOT_LOADED);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    responseIntent.putExtra(Extras.STATUS, status.name());
                    responseIntent.putExtra(Extras.FILENAME, filename);
                    localBroadcastManager.sendBroadcast(responseIntent);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (Actions.EXPAND.equals(action)) {
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist already held in currentPlaylist, so a LOAD must
                // have succeeded first. With none, the action ends in ERROR_EXPANDING and no
                // playlist id.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;
                    // The four resource ids default to 0 when missing. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four.
                    final int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Extras.FILENAME);
                    // A null filename also passes the empty-string test, so with the flag set,
                    // savePlaylist is still called and then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before the expand call, so
                            // onStartCommand or onDestroy can cancel it part-way through.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = playlistToExpand.author;
                                expander.category = playlistToExpand.category;
                                expander.description = playlistToExpand.description;
                                expander.artwork = playlistToExpand.artwork;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand takes precedence over any playlist it produced.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. currentPlaylist is replaced
                        // with it below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        final Intent responseIntent = new Intent();
                        responseIntent.setAction(PLAYLIST_EXPANDED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is sent, so receivers
                        // that call getCurrentPlaylist get the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        responseIntent.putExtra(Extras.PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(responseIntent);
                        // Saving runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            if (Actions.SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds. When it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(Extras.FILENAME));
                return;
            }

            // Cancelling is handled in onStartCommand
            if (Actions.CANCEL.equals(action)) {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent is delivered, before it is queued, so it can
        // flag a job the worker is still running. The intent is still passed to super and later
        // reaches onHandleIntent, which ignores it.
        if ((intent != null) && Actions.CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
