/*
 * Parameterized Robolectric tests that run the same jobs against six AudioScreen subclasses. Each
 * test opens the screen with Robolectric, runs the services it started through StartApp, and then
 * checks the RecyclerView rows, the dialogs, the orientation lock and the playlist file. A tap
 * shows the progress dialog, waits on trackInfoThread for the tags, and idles the main looper so
 * dialog 2 or a toast appears.
 */
package com.draderen.aviciialbumoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each screen's jobs, run through its own classes: it opens on its expanded and saved playlist,
 * with its artwork as Glide decoded it where the playlist carries artwork,
 * a tapped track's tags fill dialog 2 whose positive button renames and saves the track (read
 * back by the next opening), and an unreadable track ends in a toast.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {
    /**
     * Each run is named after the screen class it tests.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio471013.class}, {Audio472452.class}, {Audio472455.class},
                {Audio472457.class}, {Audio472459.class}, {Audio472461.class}});
    }

    private final Class<? extends AudioScreen> screen;

    public AudioScreensTest(Class<? extends AudioScreen> screen) {
        this.screen = screen;
    }

    @Test
    public void firstOpeningExpandsAndSavesThePlaylist() throws Exception {
        AudioScreen activity = open();
        String name = screen.getSimpleName().toLowerCase();
        // The expected titles come from an array resource named after the lower-cased class name
        // plus _titles, so Audio471013 reads audio471013_titles. The rows must match it in order.
        int titles = activity.getResources().getIdentifier(name + "_titles", "array", activity.getPackageName());
        assertEquals(Arrays.asList(activity.getResources().getStringArray(titles)), rows(activity));
        // The saved playlist is named after the class, for example Audio471013.playlist.
        assertTrue(activity.getFileStreamPath(screen.getSimpleName() + ".playlist").exists());
        Drawable artwork = StartApp.artwork(activity);
        // A playlist with artwork must show a Glide-decoded bitmap, and one without must still
        // show some drawable.
        if (activity.getCurrentPlaylist().artwork != null)
            assertTrue(artwork instanceof GlideBitmapDrawable);
        else
            assertNotNull(artwork);
    }

    @Test
    public void tagsFillDialog2AndItsPositiveButtonRenamesAndSaves() throws Exception {
        AudioScreen activity = open();
        AudioItem first = activity.getCurrentPlaylist().tracks.get(0);
        AudioItem second = activity.getCurrentPlaylist().tracks.get(1);
        // Gives the first track an artist tag and leaves the second track with no file.
        ShadowMediaMetadataRetriever.addMetadata(first.fileName, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");
        second.fileName = null;

        // Dialog 2 rebuilt for a recreated screen has no track to rename, so none is made.
        assertNull(activity.onCreateDialog(2));

        // A track with no file: dialog 2 without tags; its negative button changes nothing.
        tap(activity, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no file there are no tags, so the artist field is empty.
        assertEquals("", field(dialog, 1).getText().toString());
        field(dialog, 0).setText("Not kept");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(rows(activity).contains("Not kept"));
        // The negative button keeps the old title and starts no save.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        tap(activity, 0);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The artist field shows the tag set for the first track's file.
        assertEquals("Tagged artist", field(dialog, 1).getText().toString());
        field(dialog, 0).setText("Renamed");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Renamed", rows(activity).get(0));
        // The positive button renames row 0, clears the orientation lock and queues a SAVE intent,
        // which runStartedServices then runs.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        Intent save = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertTrue(save.getAction().endsWith(".action.SAVE"));
        StartApp.runStartedServices();

        // With the held playlist cleared, the fresh screen's first row must show the saved rename.
        activity.setCurrentPlaylist(null);
        assertEquals("Renamed", rows(open()).get(0));
    }

    @Test
    public void unreadableTrackShowsToast() throws Exception {
        AudioScreen activity = open();
        AudioItem first = activity.getCurrentPlaylist().tracks.get(0);
        // Reading the first track's tags throws, which should produce the unable_to_get_track_info
        // toast and release the orientation lock.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(first.fileName), new IllegalArgumentException());
        tap(activity, 0);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    private AudioScreen open() throws Exception {
        // setup takes the activity through create, start and resume, and the started services then
        // expand and save the playlist.
        AudioScreen activity = Robolectric.buildActivity(screen).setup().get();
        StartApp.runStartedServices();
        return activity;
    }

    /** Taps a row: dialog 3 shows, with the orientation locked, until the tags are read. */
    private static void tap(AudioScreen activity, int row) throws InterruptedException {
        // The row must already be laid out for its view holder to be found.
        list(activity).findViewHolderForAdapterPosition(row).itemView.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // Waits for the background tag read, and the idle then delivers its result to the screen.
        activity.trackInfoThread.join();
        idle();
    }

    /** The title each row of the list shows. */
    private static List<String> rows(AudioScreen activity) {
        return StartApp.rows(list(activity));
    }

    private static RecyclerView list(AudioScreen activity) {
        return (RecyclerView) activity.findViewById(R.id.tracks);
    }

    private static EditText field(AlertDialog dialog, int index) {
        // The dialog's view is a LinearLayout whose child 0 is the title field and child 1 the
        // artist field.
        return (EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(index);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
