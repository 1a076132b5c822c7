/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and announces each outcome as a local broadcast. Each step records a PlaylistStatus both in the
 * status field and in private SharedPreferences, so other components can poll progress through
 * readStatus and the isLoading, isSaving and isExpanding helpers. The static loadedPlaylist links
 * the actions: a successful load or expand stores it, while save and expand read it, so an expand
 * only succeeds after some playlist has been loaded or set. A cancel request is handled on the
 * main thread in onStartCommand and sets volatile flags that the worker checks once loading or
 * expanding returns.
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

public class Audio472461_PlaylistManager extends IntentService {
	private static final String LOAD_ACTION =
			getActionPrefix() + "action.LOAD";

	// A max age of 0 disables the staleness check when loading.
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent, so only this service receives it.
		Intent load = new Intent(LOAD_ACTION, null, context, Audio472461_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}
	private static final String SAVE_ACTION =
			getActionPrefix() + "action.SAVE";
	private static final String CANCEL_ACTION =
			getActionPrefix() + "action.CANCEL";
	private static final String EXPAND_ACTION =
			getActionPrefix() + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID =
			"com.example.aviciialbumoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.example.aviciialbumoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.example.aviciialbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.example.aviciialbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME =
			"com.example.aviciialbumoffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.example.aviciialbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.example.aviciialbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
			"com.example.aviciialbumoffline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.example.aviciialbumoffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PLAYLIST_SAVED_BROADCAST =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_LOADED_BROADCAST =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR_BROADCAST =
			getActionPrefix() + "broadcast.ERROR";
	/**
	 * Prefixes every action and broadcast name; the extra keys use their own literal strings.
	 */
	public static String getActionPrefix() {
		return "com.example.aviciialbumoffline.Audio472461.PlaylistManager.";
	}


	/**
	 * Preferences file that keeps the last status under STATUS_KEY as the enum constant's name.
	 */
	private static final String SHARED_PREFS_NAME =
			"com.example.aviciialbumoffline.Audio472461.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives each service instance and is shared with the static accessors below.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Mirrors the last value passed to setStatus and supplies EXTRA_STATUS in error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read by the worker. No shown code resets
	 * it, so once set, later load and expand requests on this instance end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker replaces these objects while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Audio472461_PlaylistManager() {
		super("Audio472461_PlaylistManager");
	}


    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as saving because an expand can finish with savePlaylist.
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }
    static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}


    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) ==
                PlaylistStatus.EXPANDING;
    }
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs;
		// commit() writes synchronously, so once setStatus returns, readStatus from any thread
		// already sees the new value.
		prefs = this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			String statusString = PlaylistStatus.UNKNOWN.name();
			if (prefs.contains(STATUS_KEY)) {
				statusString = prefs.getString(STATUS_KEY, statusString);
				// valueOf throws IllegalArgumentException if the stored text is not a constant
				// name. For example, a stored "LOADING" gives LOADING, and isLoading then returns
				// true.
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so a save still in progress is not interrupted. A
		// running or pending expander is always cancelled.
		if (this.status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches work that
		// is already running. The cancel intent is still passed to super and later reaches
		// onHandleIntent, where no branch matches it.
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day are treated as stale;
				// createLoadIntent passes 0 instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ( filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loading, so a cancel that arrives during the load discards its
				// result.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				}
				else {
					// The broadcast carries whatever status loadPlaylist left, such as STALE,
					// NOT_FOUND or ERROR_LOADING. It stays LOADING when the loader only reports
					// failure.
					broadcastPlaylistNotLoaded(filename);
				}
			}
			else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared loaded playlist, not data from the intent. savePlaylist reports
				// a null playlist or a missing filename as ERROR_SAVING.
				playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylistCache = loadedPlaylist;
				if (loadedPlaylistCache == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured before expanding, so error broadcasts carry the id of the playlist that
				// was loaded.
				String playlistIdForError = loadedPlaylistCache.id;
				// Each missing resource-id extra defaults to 0.
				int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypeResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding;
				// An empty filename turns off saving. A null filename still reads the flag, and
				// the save then ends in ERROR_SAVING.
				if ("".equals(filename)) {
					saveAfterExpanding = false;
				} else {
					saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistCache.id);
					return;
				} else {
					Resources resources = this.getResources();
					if (resources != null) {
						expander =
								new Playlist.PlaylistExpander(loadedPlaylistCache.id, loadedPlaylistCache.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionResId);
							String[] trackTypes = resources.getStringArray(trackTypeResId);
							expander.author = loadedPlaylistCache.author;
							expander.artwork = loadedPlaylistCache.artwork;
							expander.description = loadedPlaylistCache.description;
							expander.category = loadedPlaylistCache.category;
							playlist =
									expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The expander was cancelled while expanding.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistIdForError);
					return;
				}
				// On success the status becomes EXPANDED, then AudioService is told and the
				// broadcast replaces loadedPlaylist. After that, an optional save moves the status
				// on to SAVING and then SAVED or ERROR_SAVING.
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistIdForError);
				}
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field so that cancel and onDestroy can reach this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// Taken before loading, so the time spent reading the file does not count toward the
			// age.
			long startTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}
			long age =
					startTime - loader.timestamp;
			// A non-positive max age accepts a file of any age.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_BROADCAST);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn which failure occurred from this status.
		errorIntent.putExtra(Audio472461_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(Audio472461_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending, so receivers that call getLoadedPlaylist already see the new
			// playlist.
			loadedPlaylist = playlist;
			loadedIntent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME, filename);
			loadedIntent.putExtra(Audio472461_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(loadedIntent);
		}
	}
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notLoadedIntent.putExtra(Audio472461_PlaylistManager.EXTRA_STATUS, status.name());
		notLoadedIntent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(notLoadedIntent);
	}
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field; while the status is SAVING, onDestroy skips cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);
				// Only success returns here. A failed precondition or an IOException falls through
				// to ERROR_SAVING and an error broadcast.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent expandedIntent = new Intent();
			expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before the broadcast is sent, for the same reason as in
			// broadcastPlaylistLoaded.
			loadedPlaylist = playlist;
			expandedIntent.putExtra(Audio472461_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(expandedIntent);
		}
	}
}
