/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and announces each outcome through LocalBroadcastManager. onHandleIntent picks a branch by
 * action. Loads go through loadPlaylist, and expansions build a new playlist from string-array
 * resources and may then call savePlaylist. Every step records a PlaylistStatus through setStatus,
 * which also stores it in private SharedPreferences so the static isExpanding-style checks can
 * read it without a service instance. A CANCEL intent is handled in onStartCommand on the main
 * thread, which signals the worker through volatile fields.
 */
package com.draderen.aviciialbumoffline;

import static com.draderen.aviciialbumoffline.PlaylistStatus.*;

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
 * This IntentService loads, expands or saves a playlist in a background thread
 * and broadcasts the outcome locally.
 */
public class Audio472455_PlaylistManager extends IntentService {

    /**
     * Process-wide playlist shared by every instance and static caller. onHandleIntent replaces it
     * after a successful load or expansion and before the matching broadcast, so receivers that
     * call getCurrentPlaylist see the new playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Last status of this instance. broadcastError and the NOT_LOADED broadcast read this field,
     * so setStatus must run before them.
     */
    private volatile PlaylistStatus status=UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * Set by a CANCEL intent on the main thread and read on the worker thread. Nothing here clears
     * it, so once it is set, every later load in this instance reports CANCELLED_LOADING and every
     * later expansion stops at CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * The loader and expander in use are kept in volatile fields so that onStartCommand and
     * onDestroy, on the main thread, can cancel the work the worker thread is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Custom action String that indicates a playlist load.
     */
    private static final String ACTION_PLAYLIST_LOAD="com.draderen.aviciialbumoffline.Audio472455"+".PlaylistManager.action.LOAD";

    /**
     * Custom action String that indicates a playlist save.
     */
    private static final String ACTION_PLAYLIST_SAVE="com.draderen.aviciialbumoffline.Audio472455"+".PlaylistManager.action.SAVE";

    /**
     * Custom action String that indicates a cancellation.
     */
    private static final String ACTION_PLAYLIST_CANCEL="com.draderen.aviciialbumoffline.Audio472455"+".PlaylistManager.action.CANCEL";

    /**
     * Intent extra that specifies the file path to the file to load.
     */
    private static final String EXTRA_PLAYLIST_FILENAME="com.draderen.aviciialbumoffline.PlaylistManager.extra.FILENAME";

    /**
     * Maximum age in milliseconds for a playlist loaded from a file.
     */
    private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS="com.draderen.aviciialbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_PLAYLIST_EXPAND="com.draderen.aviciialbumoffline.Audio472455"+".PlaylistManager.action.EXPAND";

    /**
     * Ids of string-array resources read through Resources.getStringArray. A missing extra reads
     * as 0, so the caller must supply all four.
     */
    private static final String EXTRA_PLAYLIST_FILES_RES_ID="com.draderen.aviciialbumoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_TITLES_RES_ID="com.draderen.aviciialbumoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID="com.draderen.aviciialbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID="com.draderen.aviciialbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING="com.draderen.aviciialbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Custom action String broadcast to indicate to subscribers that the PlaylistManager is
     * successfally loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED="com.draderen.aviciialbumoffline.Audio472455"+".PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Custom action String broadcast to indicate to subscribers that the PlaylistManager is
     * successfally saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED="com.draderen.aviciialbumoffline.Audio472455"+".PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Custom action String broadcast to indicate to subscribers that the PlaylistManager is
     * successfally expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED="com.draderen.aviciialbumoffline.Audio472455"+".PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Custom action String broadcast to indicate to subscribers that the PlaylistManager has not
     * been successfully loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED="com.draderen.aviciialbumoffline.Audio472455"+".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Custom action String broadcast to indicate to subscribers that the PlaylistManager has
     * run into an error or was cancelled.
     */
    public static final String BROADCAST_ERROR="com.draderen.aviciialbumoffline.Audio472455"+".PlaylistManager.broadcast.ERROR";

    /**
     * Intent extra that indicates to subscribers what the status of the PlaylistManager is upon a
     * broadcast.
     *
     */
    public static final String EXTRA_PLAYLIST_STATUS="com.draderen.aviciialbumoffline.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID="com.draderen.aviciialbumoffline.PlaylistManager.extra.PLAYLIST_ID";

    private static final String SHARED_PREFERENCES="com.draderen.aviciialbumoffline.Audio472455.PlaylistManager";
    private static final String SHARED_PREFERENCES_STATUS="STATUS";

    /**
     * IntentService uses this name for its worker thread, and the system creates the service
     * through this no-argument constructor.
     */
    public Audio472455_PlaylistManager(){
        super("Audio472455_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0. loadPlaylist checks age only when maxAge is
     * positive, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context,String filename){
        Intent intent=new Intent(ACTION_PLAYLIST_LOAD,null,context,Audio472455_PlaylistManager.class);
        intent.putExtra(Audio472455_PlaylistManager.EXTRA_PLAYLIST_FILENAME,filename);
        intent.putExtra(Audio472455_PlaylistManager.EXTRA_PLAYLIST_MAX_AGE_MILLISECS,0L);
        return intent;
    }

    /**
     * Returns the playlist read from filename, or null when the file is missing, unreadable or
     * stale, or the load was cancelled or failed. On a cancelled or failed load the status is left
     * as the caller set it, and onHandleIntent decides what to report. On success it sets FRESH
     * and notifies AudioService before returning.
     */
    private Playlist loadPlaylist(String filename,long maxAge){
        Playlist playlist=null;
        loader=new Playlist.PlaylistLoader();
        if(loader!=null){
            PlaylistStatus loadStatus;
            try{
                // Taken before loading, so age is measured from the start of the load. Example:
                // maxAge 86,400,000 and a timestamp 172,800,000 ms before now give an age greater
                // than maxAge, so the result is STALE and null. A timestamp later than now gives a
                // negative age and is also stale.
                long now=System.currentTimeMillis();

                loader.load(this,filename);
                if(loader.isCancelled()||loader.hasFailed()){
                    return playlist;
                }
                long age=now-loader.timestamp;
                if(maxAge>0&&(age<0||age>maxAge)){
                    setStatus(STALE);
                    return null;
                }
                playlist=loader.getPlaylist(this);
                setStatus(FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }catch(FileNotFoundException ex){
                loadStatus=NOT_FOUND;
            }catch(IOException ex){
                ex.printStackTrace();
                loadStatus=ERROR_LOADING;
            }
            setStatus(loadStatus);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored. The stored string is parsed with valueOf, so it must
     * be the name of a PlaylistStatus constant, which is what setStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus status=UNKNOWN;
        SharedPreferences prefs=contextWrapper.getSharedPreferences(SHARED_PREFERENCES,Context.MODE_PRIVATE);
        if(prefs!=null){
            if(prefs.contains(SHARED_PREFERENCES_STATUS)){
                String statusName=prefs.getString(SHARED_PREFERENCES_STATUS,UNKNOWN.name());
                status=PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Common prefix of every action and broadcast string here, but not of the extra keys, which
     * lack the Audio472455 part.
     */
    public static String getActionPrefix(){
        return "com.draderen.aviciialbumoffline.Audio472455.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist){
        Audio472455_PlaylistManager.currentPlaylist=currentPlaylist;
    }

    /**
     * Writes the playlist to filename and broadcasts SAVED with the filename. A null playlist, a
     * null or empty filename, or an IOException sets ERROR_SAVING and sends an error broadcast
     * instead.
     */
    private void savePlaylist(Playlist playlist,String filename){
        if(playlist==null||filename==null||"".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
            return;
        }
        setStatus(SAVING);
        loader=new Playlist.PlaylistLoader(playlist);
        if(loader==null){
            return;
        }
        try{
            loader.save(this,filename);
            setStatus(SAVED);
            Intent broadcastIntent=new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME,filename);
            broadcaster.sendBroadcast(broadcastIntent);
        }catch(IOException ex){
            ex.printStackTrace();
            setStatus(ERROR_SAVING);
            broadcastError(filename,null);
        }
    }

    /**
     * Keeps status in both the field and preferences. commit writes synchronously, so a readStatus
     * call right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status){
        this.status=status;
        SharedPreferences prefs=getSharedPreferences(SHARED_PREFERENCES,
                Context.MODE_PRIVATE);
        if(prefs!=null){
            SharedPreferences.Editor prefsEditor=prefs.edit();
            if(prefsEditor!=null){
                prefsEditor.putString(SHARED_PREFERENCES_STATUS,
                        status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Adds the filename and playlist id only when they are non-null. The status extra comes from
     * the field, so callers set the failing status first.
     */
    private void broadcastError(String filename,String playlistId){
        Intent broadcastIntent=new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS,status.name());
        if(filename!=null){
            broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME,filename);
        }
        if(playlistId!=null){
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist(){
        return Audio472455_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status=readStatus(contextWrapper);
        if(status==EXPANDING){
            return true;
        }
        return false;
    }

    /**
     * These checks read the persisted status, so they reflect the last step any instance recorded
     * rather than whether work is running now.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status=readStatus(contextWrapper);
        if(status==PlaylistStatus.LOADING||status==PlaylistStatus.EXPANDING){
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status=readStatus(contextWrapper);
        if(status==PlaylistStatus.SAVING||status==PlaylistStatus.EXPANDING){
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        broadcaster=LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // A save in progress is not marked cancelled when the service is destroyed, but a pending
        // or running load is. Any pending or running expansion is always cancelled.
        if(status!=PlaylistStatus.SAVING){
            if(loader!=null&&(loader.isPending()||loader.isRunning())){
                loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander!=null&&(expander.isPending()||expander.isRunning())){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent){
        Playlist freshPlaylist=null;
        if(intent!=null){
            String action=intent.getAction();
            if(ACTION_PLAYLIST_LOAD.equals(action)){
                setStatus(LOADING);
                String filename=intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // A missing extra falls back to one day. createLoadIntent always sets 0, which
                // disables the age check.
                long maxAge=intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS,DateUtils.DAY_IN_MILLIS);
                if(filename==null||"".equals(filename)){
                    setStatus(ERROR_LOADING);
                    broadcastError(filename,null);
                }else{
                    freshPlaylist=loadPlaylist(filename,maxAge);
                    // Cancellation is checked before the result, so a cancel that arrives after
                    // the file was read still reports CANCELLED_LOADING, even if loadPlaylist
                    // already set FRESH.
                    if(cancelled||(loader!=null&&loader.isCancelled())||
                            (expander!=null&&expander.isCancelled())){
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }else if(freshPlaylist!=null){
                        Intent broadcastIntent=new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio472455_PlaylistManager.currentPlaylist=freshPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME,filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,freshPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }else{
                        Intent broadcastIntent=new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS,status.name());
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME,filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }else if(ACTION_PLAYLIST_EXPAND.equals(action)){
                setStatus(EXPANDING);
                // Expands the current shared playlist. If none is set, the branch ends in
                // ERROR_EXPANDING with no id.
                Playlist sourcePlaylist=currentPlaylist;
                if(sourcePlaylist!=null){
                    // Captured before expansion so that error broadcasts still name the source
                    // playlist when freshPlaylist stays null.
                    String playlistId=sourcePlaylist.id;
                    int filesResId=intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID,0);
                    int titlesResId=intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID,0);
                    int descriptionsResId=intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID,0);
                    int trackTypesResId=intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID,0);
                    String saveFilename=intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                    // Saves only when the flag is true and the filename is not empty. A null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding=!"".equals(saveFilename)&&intent.getBooleanExtra(EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING,false);
                    if(cancelled){
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null,sourcePlaylist.id);
                        return;
                    }else{
                        Resources resources=getResources();
                        if(resources!=null){
                            // The expander starts from the source id and title and copies author,
                            // date, description and category below. The four arrays supply the
                            // tracks.
                            expander=new Playlist.PlaylistExpander(sourcePlaylist.id,sourcePlaylist.title);
                            if(expander!=null){
                                String[] files=resources.getStringArray(filesResId);
                                String[] titles=resources.getStringArray(titlesResId);
                                String[] descriptions=resources.getStringArray(descriptionsResId);
                                String[] trackTypes=resources.getStringArray(trackTypesResId);
                                expander.author=sourcePlaylist.author;
                                expander.date=sourcePlaylist.date;
                                expander.description=sourcePlaylist.description;
                                expander.category=sourcePlaylist.category;
                                freshPlaylist=expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // If the expander was cancelled during expand, that takes precedence over any
                    // result it built.
                    if(expander!=null&&expander.isCancelled()){
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    }else if(freshPlaylist!=null){
                        // AudioService and the shared field are updated before EXPANDED is
                        // broadcast, and the optional save runs afterwards. Receivers therefore
                        // get EXPANDED before SAVED, and the status moves through EXPANDED, SAVING
                        // and SAVED.
                        setStatus(EXPANDED);
                        AudioService.onPlaylistExpanded(freshPlaylist);
                        Intent broadcastIntent=new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio472455_PlaylistManager.currentPlaylist=freshPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,freshPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                        if(saveAfterExpanding){
                            savePlaylist(freshPlaylist,saveFilename);
                        }
                    }else{
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                }else{
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            }else if(ACTION_PLAYLIST_SAVE.equals(action)){
                // Saves whatever playlist is currently shared. savePlaylist sets SAVING again and
                // handles a null playlist or filename.
                setStatus(SAVING);
                savePlaylist(Audio472455_PlaylistManager.currentPlaylist,intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
            }else if(ACTION_PLAYLIST_CANCEL.equals(action)){
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before super queues it, so a CANCEL can stop
     * work the worker thread is still running. The CANCEL intent still reaches onHandleIntent,
     * where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent,int flags,int startId){
        if(intent!=null){
            String action=intent.getAction();
            if(ACTION_PLAYLIST_CANCEL.equals(action)){
                cancelled=true;
                if(loader!=null){
                    loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander!=null){
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent,flags,startId);
    }
}
