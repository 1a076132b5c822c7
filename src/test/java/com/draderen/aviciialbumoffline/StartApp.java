/*
 * Runs one app screen end to end from a main method, printing what it shows. main passes the
 * screen name through a system property to the JUnit class Host, which builds the activity, then
 * drains the queue of started services: an IntentService gets its onHandleIntent called directly,
 * and any other service gets a start command. The main looper is idled after every service so that
 * broadcasts and further starts happen before the next one is taken. artwork then polls the image
 * view while idling the looper, and rows binds each adapter position to read its text.
 */
package com.draderen.aviciialbumoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric, its Android host here: opens a screen (Audio471013, or the
 * screen class named as the first argument), runs the services that it starts as the host would,
 * and prints the screen's title, what its artwork view shows, and its tracks.
 */
public class StartApp {

    public static void main(String[] args) {
        // The property carries the name into Host, which JUnitCore creates with no arguments.
        System.setProperty("startapp.screen", args.length > 0 ? args[0] : "Audio471013");
        // Robolectric leaves a non-daemon main thread behind, so the JVM is ended here.
        System.exit(JUnitCore.runClasses(Host.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {

        @Test
        public void open() throws Exception {
            String name = System.getProperty("startapp.screen");
            Class<? extends AudioScreen> screen = Class.forName(StartApp.class.getPackage().getName() + "." + name)
                    .asSubclass(AudioScreen.class);
            // setup takes the activity through creation to being visible, which queues whatever
            // services it starts.
            AudioScreen activity = Robolectric.buildActivity(screen).setup().get();
            runStartedServices();
            Drawable artwork = artwork(activity);

            System.out.println(activity.getTitle());
            if (artwork instanceof GlideBitmapDrawable) {
                Bitmap bitmap = ((GlideBitmapDrawable) artwork).getBitmap();
                System.out.println("  artwork decoded by Glide: " + bitmap.getWidth() + "x" + bitmap.getHeight() + " " + bitmap.getConfig());
            } else {
                System.out.println("  artwork: placeholder");
            }
            // Only the first RecyclerView found in the window is listed.
            List<String> rows = rows(find(activity.getWindow().getDecorView(), RecyclerView.class));
            for (int i = 0; i < rows.size(); i++) {
                System.out.println("  " + (i + 1) + ". " + rows.get(i));
            }
        }
    }

    /** The text each row of the list shows. */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        // A list with no adapter gives no rows.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // A fresh holder is created and bound for every position, so rows that are not on
            // screen are read as well.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            // Each row shows the text of the first TextView in its item view, searched
            // depth-first.
            rows.add(find(holder.itemView, TextView.class).getText().toString());
        }
        return rows;
    }

    /**
     * What the screen's artwork view shows, once Glide has shown the playlist's artwork in it: the
     * main looper is idled while Glide's worker decodes, for at most ten seconds.
     */
    static Drawable artwork(AudioScreen activity) throws InterruptedException {
        ImageView view = (ImageView) activity.findViewById(R.id.artwork);
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            Drawable shown = view.getDrawable();
            // Glide cross-fades from the placeholder to the bitmap it decoded, which it squares in a square view.
            if (shown instanceof TransitionDrawable)
                shown = ((TransitionDrawable) shown).getDrawable(1);
            // getCurrent unwraps drawables that hold states, such as a state list, to the one
            // shown now.
            shown = shown.getCurrent();
            // The loop stops without a bitmap when the playlist has no artwork to load or after
            // ten seconds, so the caller prints it as a placeholder.
            if (shown instanceof GlideBitmapDrawable || activity.getCurrentPlaylist().artwork == null
                    || System.currentTimeMillis() > end)
                return shown;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs each service the app has started, in order, until none is left. */
    static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Idling first lets work the activity posted to the main looper start its services before
        // the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Services started while one is handled join the queue and are run in later turns, so the
        // loop ends only when the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
            if (controller.get() instanceof IntentService) {
                Method work = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                // onHandleIntent is protected, so it is made accessible before it is invoked.
                work.setAccessible(true);
                work.invoke(controller.get(), intent);
            } else {
                controller.startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Depth-first search that returns the view itself if it matches, otherwise the first match
     * among its descendants, or null if there is none.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
