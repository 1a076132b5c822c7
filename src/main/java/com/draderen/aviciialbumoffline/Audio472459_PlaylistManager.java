/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-app receivers through LocalBroadcastManager. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static
 * isLoading, isSaving and isExpanding helpers can read progress from any context. A successful
 * load or expand becomes the static current playlist, which later expand and save requests read,
 * so a load or setCurrentPlaylist must come first. Cancel requests are seen in onStartCommand on
 * the main thread and mark the shared loader and expander cancelled while the worker is still busy
 * with them.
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
 * Class that handles loading, saving, and expanding audio playlists in
 * the background.
 * <p>
 * The actions that this IntentService can perform are:
 * <ul>
 * <li> {@link #ACTION_LOAD}; e.g.;
 * <pre>
 * Intent intent = Audio472459_PlaylistManager.createLoadIntent(somecontext, filename);
 * context.startService(intent);
 * </pre></li>
 * <li> {@link #ACTION_EXPAND}, with the string array resource ids in
 * {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID}
 * and {@link #EXTRA_TRACK_TYPES_RES_ID}, and optionally {@link #EXTRA_SAVE_AFTER_EXPANDING}
 * together with {@link #EXTRA_FILENAME}</li>
 * <li> {@link #ACTION_SAVE}; e.g.;
 * <pre>
 * Intent intent = new Intent(somecontext, Audio472459_PlaylistManager.class);
 * intent.setAction(Audio472459_PlaylistManager.ACTION_SAVE);
 * intent.putExtra(EXTRA_FILENAME, filename);
 * context.startService(intent);
 * </pre></li>
 * <li> {@link #ACTION_CANCEL}; e.g.;
 * <pre>
 * Intent intent = new Intent(context, Audio472459_PlaylistManager.class);
 * intent.setAction(Audio472459_PlaylistManager.ACTION_CANCEL);
 * context.startService(intent);
 * </pre></li>
 * </ul>
 *
 */
public class Audio472459_PlaylistManager extends IntentService {

    // Action, i.e., requests received by the IntentService
    private static final String ACTION_PREFIX = "com.example.aviciialbumoffline.Audio472459.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts sent by the IntentService to its clients
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    // Some extras, i.e., key-value pairs; specify in an intent
    private static final String EXTRA_PREFIX = "com.example.aviciialbumoffline.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Only a value above zero turns on the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Holds the PlaylistStatus name in error and not-loaded broadcasts, telling receivers why a
     * request ended.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Preference file that holds the last status under SP_KEY_STATUS, shared by setStatus and
     * readStatus.
     */
    private static final String SHARED_PREFERENCE_NAME = "com.example.aviciialbumoffline.Audio472459.PlaylistManager";
    private static final String SP_KEY_STATUS = "STATUS";
    // Sends the broadcasts within the app
    private LocalBroadcastManager broadcastManager;
    // Helpers that perform the heavy lifting. Since other threads may need access to this
    // stuff, volatile is used.
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * broadcastError copies this field into its broadcast, so every caller sets the status before
     * sending an error.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand sets this, and only to true; once set, every later load or expand
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives this service instance and is shared with the static getters
     * and setters.
     */
    private static Playlist _currentPlaylist;

    public Audio472459_PlaylistManager() {

        // IntentService uses this name for its worker thread.
        super(Audio472459_PlaylistManager.class.getSimpleName());

    }

    /**
     * Constructs an intent that requests the service to load the
     * specified audio playlist into memory, which can then be
     * retrieved by calling {@link #getCurrentPlaylist()}.
     * The playlist is loaded whatever its age.
     *
     * @param context  context from calling Activity
     * @param filename name of the playlist file to load
     * @return the intent
     */
    static Intent createLoadIntent(Context context, String filename) {

        // The data URI is null; the action and component alone route the intent to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472459_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the stale check, since loadPlaylist only compares ages when maxAgeMillis
        // is above zero.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;

    }

    // Should be called on a background thread
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        // The loader is stored in the field before loading starts so onStartCommand and onDestroy
        // can mark this load cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the load
                // rather than its end.
                long loadTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null without setting a status here, leaving
                // the caller's LOADING in place; onHandleIntent then reports the cancel or a
                // not-loaded broadcast.
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        if (maxAgeMillis > 0) {
                            // With a one-day limit of 86,400,000 ms and a file stamped 90,000,000
                            // ms before the load, age exceeds the limit and the result is STALE; a
                            // stamp in the future gives a negative age and is also stale.
                            long age = loadTimeMillis - loader.timestamp;
                            if (age < 0 || age > maxAgeMillis) {
                                setStatus(PlaylistStatus.STALE);
                                return null;
                            }
                        }
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent checks for cancellation, and
                        // the static current playlist is set only after that check.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException one, since FileNotFoundException is
                // its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;

    }

    // Returns the saved playlist status, or UNKNOWN if none is saved
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(SP_KEY_STATUS))
            result = PlaylistStatus.valueOf(preferences.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;

    }

    /**
     * Returns the prefix shared by all action and broadcast names.
     */
    public static String getPrefix() {

        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that ACTION_EXPAND and ACTION_SAVE read.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        _currentPlaylist = playlist;

    }

    // Should be called from a background thread
    private void savePlaylist(Playlist playlist, String filename) {

        // A null or empty filename is reported as ERROR_SAVING; a null filename is then left out
        // of the error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // onDestroy reads SAVING from the field to skip cancelling the loader during a save.
        setStatus(PlaylistStatus.SAVING);
        // The new loader replaces the field, so an ACTION_CANCEL arriving now still marks this
        // save loader cancelled; only onDestroy spares it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }

    }

    private void setStatus(PlaylistStatus newStatus) {

        // The field is set before the preferences so a following broadcastError sees the new
        // status even while the write is in progress.
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(SP_KEY_STATUS, newStatus.name());
                // commit writes synchronously, so readStatus sees the new value once this returns;
                // it blocks, which is why callers run on the worker thread.
                editor.commit();
            }
        }

    }

    private void broadcastError(String filename, String playlistId) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        // Null arguments are simply left out of the broadcast rather than sent as null extras.
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);

    }

    static Playlist getCurrentPlaylist() {

        return _currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {

        return readStatus(context) == PlaylistStatus.EXPANDING;

    }

    static boolean isLoading(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so these helpers cannot tell
        // the two apart during an expand.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

    }

    static boolean isSaving(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Created before any intent is handled; every broadcast in onHandleIntent and savePlaylist
        // relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // Only the status field is checked; the expander below is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {    // Don't cancel saving
            if (loader != null) {
                // A loader that has already finished is left untouched.
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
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
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so a bad request moves from
                // LOADING straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // The expander check also catches an expander cancelled during an earlier expand,
                // since the field keeps its last value.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist changes only when a load succeeds uncancelled; stale,
                    // missing or failed loads keep the previous one.
                    _currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or
                    // still LOADING when the loader reported failure without an exception.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // There must be a current playlist corresponding to the recently
                // loaded playlist.
                Playlist playlist = _currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist result = null;
                String playlistId = playlist.id;
                // Absent resource ids read as 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename with saving requested still
                // reaches savePlaylist, which then reports ERROR_SAVING.
                boolean save = "".equals(filename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // This check runs before the expander is built, so a cancel seen earlier skips all
                // resource reading.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding so a cancel in onStartCommand or
                        // onDestroy can reach this expander.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Metadata is copied from the loaded playlist, so the expanded result
                            // keeps its id, title, description, info, author and artwork.
                            expander.description = playlist.description;
                            expander.info = playlist.info;
                            expander.author = playlist.author;
                            expander.artwork = playlist.artwork;
                            result = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expansion discards any built result and leaves the current
                // playlist unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (result != null) {
                    // Status, AudioService and the current playlist are all updated before the
                    // expanded broadcast, so receivers can call getCurrentPlaylist at once.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(result);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    _currentPlaylist = result;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    broadcastManager.sendBroadcast(broadcast);
                    // Saving happens after the expanded broadcast; the status then moves to SAVING
                    // and ends as SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(result, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename is
                // missing.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = _currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }

    } // onHandleIntent()

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still handling an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent is still queued by the call below, but onHandleIntent does
                // nothing with it.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);

    }

}
