/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reports each outcome
 * through local broadcasts and records progress in a shared-preferences status key. The intent's
 * action picks the path: onHandleIntent calls loadPlaylist, or builds an expanded playlist from
 * string-array resources, or calls savePlaylist. A successful load or expand is stored in a static
 * field that save later writes out, so save depends on that field being set first. Static helpers
 * read the stored status so other components can query progress without an instance. A cancel
 * intent is caught in onStartCommand before it is queued, and stops the active loader or expander.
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

public class Audio472457_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by static callers. It is set by a successful load or expand and
	 * by setCurrentPlaylist, and read by the save action.
	 */
	private static Playlist currentPlaylist = null;

	private static final String ACTION_PREFIX = "com.example.aviciialbumoffline.Audio472457.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.example.aviciialbumoffline.PlaylistManager.extra.";

	/**
	 * The status is written here as well as held in the field, so readStatus can answer from any
	 * context, even with no service running.
	 */
	private static final String SHARED_PREFS_NAME = "com.example.aviciialbumoffline.Audio472457.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	private static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "FILENAME";
	/**
	 * A value of 0 turns off the age check in loadPlaylist. When the extra is absent,
	 * onHandleIntent falls back to one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String ACTION_BROADCAST_PREFIX =
		ACTION_PREFIX + "broadcast.";
	private static final String ACTION_PLAYLIST_LOADED =
		ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
		ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
		ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =
		ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_ERROR =
		ACTION_BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";

	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled;

	/**
	 * Mirrors the value that setStatus persists. broadcastError copies it into EXTRA_STATUS so
	 * receivers learn why an action failed.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio472457_PlaylistManager() {
		super("Audio472457_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent serviceIntent = new Intent(
			ACTION_LOAD,
			null,
			context,
			Audio472457_PlaylistManager.class
		);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means a load from this intent accepts the file whatever its timestamp.
		serviceIntent.putExtra(
			EXTRA_MAX_AGE_MILLISECS,
			0L
		);

		return serviceIntent;
	}

	/**
	 * @return the loaded playlist, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before load so the file's age is measured from when loading started.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				// Returns with status untouched, so onHandleIntent decides how to report a
				// cancelled or failed load.
				if(loader.isCancelled() || loader.hasFailed())
					return null;

				long fileAge = now - loader.timestamp;
				// With a one-day limit of 86400000 ms and a file written an hour ago, the age is
				// 3600000, so the file is accepted. A timestamp in the future gives a negative age
				// and marks the playlist STALE.
				if(maxAgeMillis <= 0L || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent stores the playlist in
					// currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				}
				else
					setStatus(PlaylistStatus.STALE);
			} catch(FileNotFoundException e) {
				// A missing file returns null with NOT_FOUND, which the caller passes on in the
				// not-loaded broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = context.getSharedPreferences(
			SHARED_PREFS_NAME,
			Context.MODE_PRIVATE
		);

		// valueOf throws if the stored text is not a constant name. In this class only setStatus
		// writes the key, always with name().
		if(sharedPrefs != null && sharedPrefs.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(
				sharedPrefs.getString(
					STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()
				)
			);

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedPlaylist = false;

		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// The playlist is wrapped in a loader held in the shared field. Because status is
			// SAVING, onDestroy leaves this loader alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				savedPlaylist = true;

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);

			} catch(IOException e) {
				e.printStackTrace();
			}
		}

		// An IOException from save also lands here, so every failed save ends with ERROR_SAVING
		// and an error broadcast.
		if(!savedPlaylist) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes before returning, so a readStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(
			SHARED_PREFS_NAME,
			Context.MODE_PRIVATE
		);

		if(sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if(editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks use the persisted status rather than the instance field, so they work without a
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (
			status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING
		);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (
			status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING
		);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/*
		 * Cancel a running loader unless a save is in progress,
		 * and cancel a running expansion.
		 */
		if(
			status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isPending() || loader.isRunning())
		)
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		// Expansion is cancelled even while a save is in progress.
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Handles intents.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();

			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing. createLoadIntent
				// always puts 0.
				long maxAge = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS
				);

				// An empty or missing filename fails before any loader is created.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);

				// A playlist loaded in full is still dropped if a cancel arrived. An expander left
				// from an earlier expansion on this instance also counts here if it was cancelled.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else if(playlist != null)
					currentPlaylist = playlist;

				if(playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					// STALE, NOT_FOUND or ERROR_LOADING travels in EXTRA_STATUS so receivers can
					// tell why nothing was loaded.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String origPlaylistId = null;
				Playlist playlist = null;
				// Takes a local copy so a concurrent setCurrentPlaylist cannot change the source
				// partway through.
				Playlist origPlaylist = currentPlaylist;

				if(origPlaylist != null)
					origPlaylistId = origPlaylist.id;
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// All four resource ids must be supplied. The default of 0 is not a valid resource
				// id for getStringArray.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID,
					0
				);
				int trackTypesId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID,
					0
				);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this check. savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = (
					!"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
				);

				// This only catches a cancel that arrived before expansion started. Cancels during
				// expand are seen through expander.isCancelled below.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist.id);
					return;
				}
				else if(origPlaylist != null) {
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					Resources res = getResources();
					if(res != null) {
						expander = new Playlist.PlaylistExpander(
							origPlaylist.id,
							origPlaylist.title
						);

						if(expander != null) {
							files = res.getStringArray(filesId);
							titles = res.getStringArray(titlesId);
							descriptions = res.getStringArray(descriptionsId);
							trackTypes = res.getStringArray(trackTypesId);

							// The constructor takes only the id and title, so the other metadata
							// is copied over to carry it into the expanded playlist.
							expander.author = origPlaylist.author;
							expander.album = origPlaylist.album;
							expander.description = origPlaylist.description;
							expander.artwork = origPlaylist.artwork;

							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

					// A cancelled expansion is reported with the original playlist's id, and the
					// new playlist is not stored.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
						return;
					}
					else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylistId);
						return;
					}

				if(playlist != null) {
					currentPlaylist = playlist;

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
						EXTRA_PLAYLIST_ID,
						playlist.id
					);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// savePlaylist overwrites EXPANDED with SAVING and then with SAVED or
				// ERROR_SAVING.
				if(saveAfterExpanding)
					savePlaylist(playlist, filename);
			}
			else if(ACTION_SAVE.equals(action)) {
				// SAVING is set before the save starts so that onDestroy will not cancel the
				// loader mid-write.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
				;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				// Nothing here resets the flag, so load or expand intents already queued on this
				// instance end as cancelled.
				cancelled = true;

				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if(expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		// The super call queues the cancel intent as well, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
