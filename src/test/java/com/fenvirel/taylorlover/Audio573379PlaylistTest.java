/*
 * Tests under Robolectric how the Audio573379 screen builds, saves and reloads its playlist
 * through Audio573379_PlaylistManager. The helpers open and close the screen through ScreenHost
 * and read titles from the adapter's playlist. They also rewrite the saved JSON file's first title
 * and write time, and record the manager's local broadcasts. The tests cover expanding from the
 * assets, reloading after a stop, refreshing, the age limit on the saved file, an unreadable file
 * and a cancel while a load runs.
 */
package com.fenvirel.taylorlover;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class Audio573379PlaylistTest {
    /**
     * P prefixes the manager's broadcast actions and its CANCEL action.
     */
    static final String P = "com.fenvirel.taylorlover.Audio573379.PlaylistManager.";
    /**
     * These are the titles, in order, of a playlist expanded afresh from the assets.
     */
    static final String[] TITLES = {"Low Tone", "Middle Tone", "High Tone"};

    Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the file the manager saves to and loads from; the tests edit it, truncate it or
     * replace it with a FIFO.
     */
    File file = new File(app.getFilesDir(), "Audio573379_playlist.json");
    ActivityController<Audio573379> screen;
    List<Intent> heard = new ArrayList<>();

    String[] open() {
        screen = ScreenHost.start(Audio573379.class, new Intent());
        ScreenHost.settle(5000);
        return titles();
    }

    String[] titles() {
        // Titles come from the playlist the adapter holds, so they show what the screen actually
        // loaded.
        Playlist p = ((PlaylistAdapter) screen.get().recyclerView.getAdapter()).playlist;
        String[] t = new String[p.size()];
        for (int i = 0; i < t.length; i++) t[i] = p.getItem(i).title;
        return t;
    }

    void close() {
        screen.pause().stop().destroy();
        ScreenHost.settle(5000);
    }

    /** Rewrites the saved file: first title and age. */
    void edit(String title, long ageMs) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        json.getJSONArray("tracks").getJSONObject(0).put("title", title);
        // Backdating the write time by ageMs makes the file look 1 s, 23 h or 25 h old to the next
        // load.
        json.put("timeWhenPlaylistFileWasWrittenInMilliSecs", System.currentTimeMillis() - ageMs);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
    }

    void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Intents are kept in arrival order, so heard.get(0) is the first broadcast after
                // listen().
                heard.add(i);
            }
        }, filter);
    }

    PlaylistStatus status() {
        return Audio573379_PlaylistManager.readStatus(app);
    }

    @Test
    public void screenExpandsLoadsAndSavesItsPlaylist() throws Exception {
        // The assets hold an expandable playlist, so the first open, with no saved file, builds
        // the three tones and writes the file.
        assertTrue(Playlist.isExpandable(app));
        assertArrayEquals(TITLES, open());
        assertTrue(file.exists());
        Playlist first = Audio573379_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio573379/playlist_1013405_864152_573379", first.folder);

        // Stopping without destroying saves the playlist, which the status then reports as SAVED.
        screen.pause().stop();
        ScreenHost.settle(5000);
        assertEquals(PlaylistStatus.SAVED, status());
        edit("Fresh", 1000);
        // The title edited in the file shows after the restart, so the restarted screen reloads
        // the saved file rather than keeping its earlier list.
        screen.restart().resume();
        ScreenHost.settle(5000);
        assertEquals("Fresh", titles()[0]);

        // Refresh drops the edited file contents and expands again, bringing back the asset
        // titles.
        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        ScreenHost.settle(5000);
        assertArrayEquals(TITLES, titles());
        close();

        // At 23 hours old the file still loads, and the loaded playlist matches the first one by
        // matches().
        edit("Again", 23 * 3600000L);
        assertEquals("Again", open()[0]);
        assertTrue(first.matches(Audio573379_PlaylistManager.getCurrentPlaylist()));
        close();

        // At 25 hours old the file is past the age limit, which lies between 23 and 25 hours, so
        // open expands afresh.
        edit("Old", 25 * 3600000L);
        assertArrayEquals(TITLES, open());
    }

    @Test
    public void unreadableFileIsAnsweredNotLoadedAndTheScreenExpands() throws Exception {
        // A cut-off JSON cannot be parsed: the manager answers PLAYLIST_NOT_LOADED with status
        // ERROR_LOADING, and the screen still expands.
        Files.write(file.toPath(), "{\"tracks\":".getBytes("UTF-8"));
        listen();
        assertArrayEquals(TITLES, open());
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", heard.get(0).getAction());
        assertEquals("ERROR_LOADING", heard.get(0).getStringExtra("com.fenvirel.taylorlover.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void cancelDuringLoadEndsCancelledLoading() throws Exception {
        // A FIFO holds the LOAD in its read until the test writes, after the CANCEL.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        listen();
        // The manager is driven directly through onStartCommand with start ids 1 and 2, without
        // any screen.
        Audio573379_PlaylistManager m = Robolectric.buildService(Audio573379_PlaylistManager.class).create().get();
        m.onStartCommand(Audio573379_PlaylistManager.createLoadIntent(app, file.getName()), 0, 1);
        // A single 10 s deadline covers both polling loops.
        long end = System.currentTimeMillis() + 10000;
        while (status() != PlaylistStatus.LOADING && System.currentTimeMillis() < end) Thread.sleep(10);
        // The CANCEL arrives only once the status reads LOADING, while the LOAD is blocked reading
        // the FIFO.
        m.onStartCommand(new Intent(P + "action.CANCEL"), 0, 2);
        // Opening the FIFO for writing lets the blocked read go on; it then reads "{}".
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("{}".getBytes());
        }
        while (heard.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            // Broadcasts are delivered on the main looper, so the test has to idle it itself while
            // it polls.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A cancelled load ends in an ERROR broadcast with status CANCELLED_LOADING, although it
        // went on to read the written bytes.
        assertEquals(P + "broadcast.ERROR", heard.get(0).getAction());
        assertEquals("CANCELLED_LOADING", heard.get(0).getStringExtra("com.fenvirel.taylorlover.PlaylistManager.extra.STATUS"));
    }
}
