/*
 * Control runs through the manager's local broadcasts: onCreate registers for them and starts the
 * load, and the receiver either seeds and expands a fresh playlist or shows the manager's current
 * one. The subclass supplies the manager's state and every dialog class, while this class owns the
 * row list, the orientation lock and the tag-reading thread. dialogTrack carries the tapped track
 * from the tap to the later creation of dialog 2.
 */
package com.draderen.aviciialbumoffline;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * What the six audio screens share. A screen shows its playlist (artwork and one row per track),
 * which it gets through its own playlist manager: loaded from the screen's file, or, when there is
 * none, expanded from the screen's four string arrays and saved. Tapping a track shows dialog 3
 * while the track file's tags are read, then the screen's own classes fill and show dialog 2,
 * whose positive button renames the track and saves the playlist.
 */
public abstract class AudioScreen extends Activity {
    private final Class<?> manager;
    private final String actionPrefix;
    private final String extraPrefix;
    /**
     * Resource ids from the subclass: the window and playlist title, the artwork drawable that
     * also serves as placeholder, and the four arrays EXPAND reads.
     */
    private final int titleRes;
    private final int artworkRes;
    private final int filesRes;
    private final int titlesRes;
    private final int descriptionsRes;
    private final int trackTypesRes;
    /** The screen's class name: its playlist's id, and its file's name before ".playlist". */
    private String screenName;
    private String filename;
    private RecyclerView trackList;
    /** The track dialog 2 is made for. */
    private AudioItem dialogTrack;
    /** The last tag reading started. */
    Thread trackInfoThread;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other registered action, PLAYLIST_LOADED or PLAYLIST_EXPANDED, shows the
            // manager's current playlist, so the manager must have set it before broadcasting.
            if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                Playlist playlist = new Playlist(screenName, getString(titleRes));
                // An android.resource URI built from the package name and the decimal id of
                // artworkRes, which Glide loads like any other URI.
                playlist.artwork = "android.resource://" + getPackageName() + "/" + artworkRes;
                // Handed to the manager before EXPAND starts, because the EXPAND intent itself
                // carries no playlist.
                setCurrentPlaylist(playlist);
                // The four array ids travel under the manager's own extra prefix, together with
                // the file name the expansion is saved to.
                startService(managerIntent("EXPAND")
                        .putExtra(extraPrefix + "FILES_RES_ID", filesRes)
                        .putExtra(extraPrefix + "TITLES_RES_ID", titlesRes)
                        .putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", descriptionsRes)
                        .putExtra(extraPrefix + "TRACK_TYPES_RES_ID", trackTypesRes)
                        .putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true)
                        .putExtra(extraPrefix + "FILENAME", filename));
            } else {
                showPlaylist(getCurrentPlaylist());
            }
        }
    };

    /**
     * @param actionPrefix  the manager's prefix of its actions and broadcasts
     * @param extraPrefix   the manager's prefix of its extra keys
     */
    AudioScreen(Class<?> manager, String actionPrefix, String extraPrefix, int titleRes, int artworkRes,
            int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
        this.manager = manager;
        this.actionPrefix = actionPrefix;
        this.extraPrefix = extraPrefix;
        this.titleRes = titleRes;
        this.artworkRes = artworkRes;
        this.filesRes = filesRes;
        this.titlesRes = titlesRes;
        this.descriptionsRes = descriptionsRes;
        this.trackTypesRes = trackTypesRes;
    }

    /** The manager's createLoadIntent. */
    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** The fields the screen's classes filled for dialog 2, the title first. */
    abstract String[] getDialogValues();

    /**
     * Called each time dialog 2 is created, for the track in dialogTrack; DialogHost calls it for
     * either button, and applyTitle ignores all but the positive one.
     */
    abstract DialogHost.DialogListener createDialogListener(AudioItem item);

    /**
     * Built on the main thread before the reading thread starts, and its onTrackInfo runs on the
     * main thread; tags the file lacks arrive as null.
     */
    abstract DialogCallback createTrackInfoCallback(AudioItem item);

    /** Runs when the track has no file to read. */
    abstract Runnable createNoInfoRunnable(AudioItem item);

    /** Runs when reading the track's file fails. */
    abstract Runnable createErrorRunnable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_screen);
        setTitle(titleRes);
        trackList = findViewById(R.id.tracks);
        trackList.setLayoutManager(new LinearLayoutManager(this));
        // getSimpleName gives the concrete subclass's name, not AudioScreen's, so each screen gets
        // its own file.
        screenName = getClass().getSimpleName();
        filename = screenName + ".playlist";
        IntentFilter filter = new IntentFilter();
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        // The managers' broadcasts carry this category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        startService(createLoadIntent(filename));
    }

    @Override
    protected void onDestroy() {
        // Paired with the registration in onCreate, so broadcasts that arrive later do not reach
        // the destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private Intent managerIntent(String action) {
        // An explicit intent to the manager whose action is built from its prefix, e.g. prefix
        // "p." and "SAVE" give "p.action.SAVE".
        return new Intent(actionPrefix + "action." + action, null, this, manager);
    }

    private void showPlaylist(Playlist playlist) {
        // artworkRes is shown until Glide has loaded playlist.artwork.
        Glide.with(this).load(playlist.artwork).placeholder(artworkRes).into((ImageView) findViewById(R.id.artwork));
        // The adapter holds the playlist's own track list, so a title changed in place shows after
        // refreshTracks.
        trackList.setAdapter(new TrackAdapter(playlist.tracks));
    }

    void refreshTracks() {
        trackList.getAdapter().notifyDataSetChanged();
    }

    /**
     * The result of dialog 2: its positive button sets the track's title and saves the playlist.
     */
    void applyTitle(AudioItem item, DialogResult result, String title) {
        if (result.which == DialogInterface.BUTTON_POSITIVE) {
            item.title = title;
            refreshTracks();
            // Only the file name travels; the new title is already set in the shared AudioItem.
            startService(managerIntent("SAVE").putExtra(extraPrefix + "FILENAME", filename));
        }
    }

    void releaseOrientation() {
        // Undoes the lock set in showTrackInfo; this class calls it only on the error path and
        // leaves the other paths to the subclass.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Shows dialog 3, with the orientation locked, while a background thread reads the track's
     * tags; the screen's callback, no-info or error class then runs on the main thread.
     */
    private void showTrackInfo(final AudioItem item) {
        // Kept for onCreateDialog, which builds dialog 2 from it later.
        dialogTrack = item;
        // Locks to the current orientation so a rotation cannot recreate the activity while dialog
        // 3 is up and the thread will post back to this instance; any orientation other than
        // landscape locks to portrait.
        setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        showDialog(3);
        // The three result handlers are built here on the main thread before the thread starts,
        // and one read runs only one of them.
        final DialogCallback callback = createTrackInfoCallback(item);
        final Runnable noInfo = createNoInfoRunnable(item);
        final Runnable error = createErrorRunnable();
        // Each tap overwrites this field with a new thread; earlier threads keep running to their
        // end.
        trackInfoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (item.fileName == null || item.fileName.length() == 0) {
                    runOnUiThread(noInfo);
                    return;
                }
                final TrackInfo info = new TrackInfo();
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    // fileName is used as a file path; a bad path or an unreadable file throws and
                    // takes the error branch.
                    retriever.setDataSource(item.fileName);
                    // extractMetadata returns null for a tag the file lacks, so any of these
                    // fields may be null.
                    info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                    retriever.release();
                } catch (Exception e) {
                    // Any exception, not only an I/O failure, ends up here and is handled on the
                    // main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            error.run();
                            // The error classes only close dialog 3.
                            releaseOrientation();
                        }
                    });
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onTrackInfo(info);
                    }
                });
            }
        });
        trackInfoThread.start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            return progress;
        }
        // A screen rebuilt while dialog 2 was open has no track for it.
        if (id == 2 && dialogTrack != null) {
            return DialogHost.createDialog(this, getDialogValues(), createDialogListener(dialogTrack));
        }
        return super.onCreateDialog(id);
    }

    /** One row per track, showing its title; tapping it shows the track's info. */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<AudioItem> tracks;

        TrackAdapter(List<AudioItem> tracks) {
            this.tracks = tracks;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // ViewHolder is abstract, hence the empty anonymous subclass around the inflated row.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.track_row, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The row layout's root must be a TextView for the cast below; the click listener is
            // set again on every bind, so a recycled row opens the track it now shows.
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTrackInfo(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
