/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome as a local broadcast. Each step writes the progress both to a
 * volatile field and as an enum name in private SharedPreferences. That lets static helpers such
 * as getStatus and isLoadingOrExpanding read it from any context without binding. The working
 * playlist lives in a static field that outlives the service instance: EXPAND only works once LOAD
 * or setCurrentPlaylist has filled it, and SAVE writes whatever it holds. CANCEL is handled on the
 * main thread in onStartCommand, where it flags and cancels the running loader or expander while
 * the worker may still be busy.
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

public class Audio471013_PlaylistManager extends IntentService
{
  private LocalBroadcastManager broadcaster;
  /**
   * The loader, expander, cancelled flag and status are volatile because the worker thread writes
   * them while onStartCommand and onDestroy read or change them on the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * This field is static, so the playlist stays available to later service instances and to
   * callers of getCurrentPlaylist within the same process.
   */
  private static Playlist currentPlaylist;
  
  public Audio471013_PlaylistManager()
  {
    super("Audio471013_PlaylistManager");
  }
  
  /**
   * A maximum age of 0 turns off the staleness check in loadPlaylist; an intent built without this
   * extra would default to one day in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.draderen.aviciialbumoffline.Audio471013.PlaylistManager.action.LOAD", null, context, Audio471013_PlaylistManager.class);
    intent.putExtra("com.draderen.aviciialbumoffline.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.draderen.aviciialbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when loading is cancelled, fails, finds the file stale or missing, or hits an
   * IOException; only the last three set a status, so a cancelled or failed load leaves it at
   * LOADING. On success it sets FRESH and passes the playlist to AudioService.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null) {
      try
      {
        // The time is taken before reading, so the time spent loading does not count toward the
        // file's age. For example, with a one-day limit (86,400,000 ms) a file stamped two days
        // earlier has an age of 172,800,000 and is STALE.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
          return playlist;
        }
        // A positive maximum age rejects files that are too old or dated in the future.
        long age = now - this.loader.timestamp;
        if ((maxAgeMillis > 0L) && (age < 0L || age > maxAgeMillis))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = this.loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        return playlist;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Reads the status that setStatus stored, and returns UNKNOWN when none has been written yet.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus current = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences("com.draderen.aviciialbumoffline.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      current = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return current;
  }
  
  /**
   * The prefix of this manager's actions and broadcasts, ending with a dot.
   */
  public static String getActionPrefix()
  {
    return "com.draderen.aviciialbumoffline.Audio471013.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Needs a non-null playlist and a non-empty filename; otherwise it reports ERROR_SAVING with an
   * error broadcast. The new loader replaces the field, so onDestroy checks this loader rather
   * than one left over from loading.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if(playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if(loader == null)
      {
        return;
      }
      try
      {
        loader.save(this,filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction("com.draderen.aviciialbumoffline.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.draderen.aviciialbumoffline.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcast);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
      return;
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * commit() writes synchronously, so the static status helpers see the new value as soon as this
   * returns.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.draderen.aviciialbumoffline.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The broadcast carries the current status name so receivers can tell which stage failed; the
   * filename and id are added only when known.
   */
  private void broadcastError(String filename, String playlistID)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.draderen.aviciialbumoffline.Audio471013.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.draderen.aviciialbumoffline.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcast.putExtra("com.draderen.aviciialbumoffline.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistID != null) {
      broadcast.putExtra("com.draderen.aviciialbumoffline.PlaylistManager.extra.PLAYLIST_ID", playlistID);
    }
    broadcaster.sendBroadcast(broadcast);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // While the status is SAVING the loader is left running on destroy, so an unfinished save is
    // not marked cancelled; loads in progress are.
    if (this.status != PlaylistStatus.SAVING) {
      if ((this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    boolean expanderNotCancelled;
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.draderen.aviciialbumoffline.Audio471013.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.draderen.aviciialbumoffline.PlaylistManager.extra.FILENAME");
        // Without the extra, files older than one day are rejected as stale.
        long maxAgeMillis = intent.getLongExtra("com.draderen.aviciialbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
        boolean loaderNotCancelled = false;
        // cancelled is checked only after loadPlaylist returns, so a CANCEL that arrives during
        // the load is reported here rather than as a normal result.
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (loader == null || !loader.isCancelled()) {
          loaderNotCancelled = true;
        }
        if (expander == null || !expander.isCancelled()) {
          expanderNotCancelled = true;
        } else {
          expanderNotCancelled = false;
        }
        // A result is broadcast only if neither the loader nor the expander reports cancellation.
        // A null playlist yields PLAYLIST_NOT_LOADED, carrying whatever status loadPlaylist left,
        // such as STALE, NOT_FOUND or ERROR_LOADING.
        if (loaderNotCancelled && expanderNotCancelled) {
          if (loadedPlaylist != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.draderen.aviciialbumoffline.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            // The static field is set before the broadcast goes out, so receivers that call
            // getCurrentPlaylist see the new playlist.
            currentPlaylist = loadedPlaylist;
            broadcast.putExtra("com.draderen.aviciialbumoffline.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.draderen.aviciialbumoffline.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            broadcaster.sendBroadcast(broadcast);
          }
          else
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.draderen.aviciialbumoffline.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            broadcast.putExtra("com.draderen.aviciialbumoffline.PlaylistManager.extra.STATUS", status.name());
            broadcast.putExtra("com.draderen.aviciialbumoffline.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(broadcast);
          }
        }
        else
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.draderen.aviciialbumoffline.Audio471013.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist expandedPlaylist = null;
        // The static field is read once, so the rest of the expansion works on one playlist even
        // if the field is reassigned meanwhile.
        Playlist loadedPlaylist = currentPlaylist;
        if (loadedPlaylist != null)
        {
          String playlistId = loadedPlaylist.id;
          boolean saveAfterExpanding = false;
          // These ids go straight to getStringArray, which throws Resources.NotFoundException for
          // an id that names no string array, so all four extras must be supplied.
          int filesResId = intent.getIntExtra("com.draderen.aviciialbumoffline.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.draderen.aviciialbumoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.draderen.aviciialbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.draderen.aviciialbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.draderen.aviciialbumoffline.PlaylistManager.extra.FILENAME");
          // A null filename passes this test; if saving is then requested, savePlaylist rejects it
          // with ERROR_SAVING after the expansion broadcast.
          if (!"".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra("com.draderen.aviciialbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylist.id);
            return;
          }
          else
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander copies the loaded playlist's id, title and metadata, so the expanded
              // playlist keeps them and only its tracks come from the resource arrays.
              expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
              if (expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.author = loadedPlaylist.author;
                expander.category = loadedPlaylist.category;
                expander.description = loadedPlaylist.description;
                expander.artwork = loadedPlaylist.artwork;
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancelled expander wins over any playlist it may have built, so a cancelled
          // expansion is never published.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist before the static field is replaced and
            // before the broadcast.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            Intent broadcast = new Intent();
            broadcast.setAction("com.draderen.aviciialbumoffline.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expandedPlaylist;
            broadcast.putExtra("com.draderen.aviciialbumoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcaster.sendBroadcast(broadcast);
            // The save runs on the same worker thread after the EXPANDED broadcast, moving the
            // status through SAVING to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } 
      }
      else
      {
        if ("com.draderen.aviciialbumoffline.Audio471013.PlaylistManager.action.SAVE".equals(action))
        {
          setStatus(PlaylistStatus.SAVING);
          String filename = intent.getStringExtra("com.draderen.aviciialbumoffline.PlaylistManager.extra.FILENAME");
          Playlist playlist = currentPlaylist;
          savePlaylist(playlist, filename);
          return;
        }
        // CANCEL is handled in onStartCommand.
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before IntentService queues the intent, so it can reach a
    // loader or expander that the worker is running right now.
    if ((intent != null) && ("com.draderen.aviciialbumoffline.Audio471013.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // stopSelf() without an id stops the service whatever is still queued, and onDestroy then
      // runs its own cancellation checks.
      stopSelf();
    }
    // The CANCEL intent is still handed to IntentService and may reach onHandleIntent, where it
    // matches no action and does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
