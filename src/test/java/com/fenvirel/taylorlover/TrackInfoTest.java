/*
 * Checks the track info dialog the audio screen shows for a row. open saves a playlist file for
 * the screen to load and starts the screen, info picks the first context menu entry and waits for
 * its query, and text reads a dialog field, or null when the field is hidden. Tags come from
 * ShadowMediaMetadataRetriever, keyed by URL or by the key the host gives an asset's descriptor.
 * Stream status comes from a separate local server process. Sockets and that process are kept in
 * open and closed after each test.
 */
package com.fenvirel.taylorlover;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TrackInfoTest {
    /**
     * The playlist's asset path, also used to find tone_1.wav for the server process.
     */
    static final String FOLDER = "Audio573379/playlist_1013405_864152_573379";
    /**
     * Expected multi-line texts are joined with the platform line separator.
     */
    static final String NL = System.getProperty("line.separator");

    ActivityController<Audio573379> screen;
    /**
     * Resources to close after each test, in the order they were added.
     */
    List<AutoCloseable> open = new ArrayList<>();

    @After
    public void close() throws Exception {
        for (AutoCloseable c : open) c.close();
    }

    /** Saves a fresh playlist of (url, title, type, description) tracks for the screen to load, then opens it. */
    void open(String... t) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = FOLDER;
        expander.listener = Audio573379.class.getName();
        expander.tracks = new ArrayList<>();
        // t holds four strings per track, so its length must be a multiple of four.
        for (int i = 0; i < t.length; i += 4) {
            AudioItem.Builder b = new AudioItem.Builder();
            b.url = t[i];
            b.title = t[i + 1];
            b.type = AudioItem.TrackType.valueOf(t[i + 2]);
            b.description = t[i + 3];
            expander.tracks.add(b.build());
        }
        // FINISHED is set by hand because the tracks were filled in directly rather than through
        // expand.
        expander.state = Playlist.PlaylistExpander.State.FINISHED;
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio573379_playlist.json", 0))) {
            new Playlist.PlaylistFile(expander.build()).save(out);
        }
        // The controller is kept, not only the activity, so that a test can recreate the screen.
        screen = ScreenHost.start(Audio573379.class, new Intent());
    }

    /** Picks "Track info" in the context menu of row i (as a long press does), lets the query end. */
    Dialog info(int i) throws Exception {
        pick(i);
        ScreenHost.settle(10000);
        return ShadowDialog.getLatestDialog();
    }

    void pick(int i) throws Exception {
        Audio573379 s = screen.get();
        View row = s.recyclerView.findViewHolderForAdapterPosition(i).itemView;
        // A real platform ContextMenuBuilder built by reflection, so the row's createContextMenu
        // fills it as a long press would.
        ContextMenu menu = ReflectionHelpers.callConstructor(
                Class.forName("com.android.internal.view.menu.ContextMenuBuilder").asSubclass(ContextMenu.class),
                ReflectionHelpers.ClassParameter.from(Context.class, s));
        row.createContextMenu(menu);
        MenuItem item = menu.getItem(0);
        // Track info must be the first entry of the menu.
        assertEquals(s.getString(R.string.audio_context_menu_track_info), item.getTitle().toString());
        s.onContextItemSelected(item);
    }

    static String text(Dialog d, int id) {
        TextView v = (TextView) d.findViewById(id);
        // A hidden field reads as null, which is how the tests show that a tag is absent.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    static int freePort() throws Exception {
        // Binding to port 0 makes the system pick a free port, and closing the socket at once
        // leaves that port free for the test to use.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void showsTheTagsOfAssetAndRemoteFiles() throws Exception {
        String remote = "http://127.0.0.1:" + freePort() + "/song.mp3";
        // Nothing listens at the remote URL, so its tags come only from what is registered under
        // that URL.
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_TITLE, "Remote Song");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "Remote Band");
        open("tone_1.wav", "Low Tone", "AUDIO_FILE", null, remote, "Remote", "AUDIO_FILE", null,
                "missing.wav", "Gone", "AUDIO_FILE", null);
        // The host's decoder part: tags for the asset's descriptor, under the key the host gives it.
        DataSource.FileDescriptorTransform host = ReflectionHelpers.getStaticField(DataSource.class, "fdTransform");
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String key = host.toString(fd, offset);
            ShadowMediaMetadataRetriever.addMetadata(key, METADATA_KEY_TITLE, "Tagged Tone");
            ShadowMediaMetadataRetriever.addMetadata(key, METADATA_KEY_ALBUM, "Tones");
            ShadowMediaMetadataRetriever.addMetadata(key, METADATA_KEY_YEAR, "2020");
            return key;
        });
        Dialog d = info(0);
        assertEquals("Tagged Tone", text(d, R.id.title_text));
        assertEquals("Tones", text(d, R.id.album_text));
        assertEquals("2020", text(d, R.id.year_text));
        // Tags that were never registered leave their fields hidden.
        assertNull(text(d, R.id.artist_text));
        d = info(1);
        assertEquals("Remote Song", text(d, R.id.title_text));
        assertEquals("Remote Band", text(d, R.id.artist_text));
        assertNull(text(d, R.id.album_text));
        // A missing asset still shows the playlist's title.
        assertEquals("Gone", text(info(2), R.id.title_text));
    }

    @Test
    public void streamShowsItsServersStatusAndAFailedStreamIsNotAskedAgain() throws Exception {
        int port = freePort();
        String url = "http://127.0.0.1:" + port;
        // A long description so the dialog's scroll view has room to scroll to 300.
        String about = "Talk" + "\nand music".repeat(40);
        open(url + "/;", "Radio One", "LIVE_STREAM", about, url + "/stream", "Radio Two", "LIVE_STREAM", null);
        Dialog d = info(0);
        assertEquals("Radio One", text(d, R.id.title_text));
        // With no server running, the status field stays hidden.
        assertNull(text(d, R.id.shoutcast_text));
        d.findViewById(R.id.scrollview).scrollTo(0, 300);
        // Recreating the screen must bring back the same dialog with its description and scroll
        // position.
        screen.recreate();
        ScreenHost.settle(5000);
        d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(about, text(d, R.id.description_text));
        assertEquals(300, d.findViewById(R.id.scrollview).getScrollY());

        // Runs a single-file Java program as the stream server on the chosen port. It is given the
        // tone file to serve, a song title, and 5 and 64, which the status later shows as the max
        // listeners and the bitrate.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/shoutcast/ShoutcastStandIn.java", "" + port,
                "src/main/assets/" + FOLDER + "/tone_1.wav", "Song & Dance", "5", "64")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        open.add(server::destroy);
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Its first output line shows it is listening before any client connects.
        assertEquals("listening on 127.0.0.1:" + port, out.readLine());
        // Two clients connect and each gets a 200 reply.
        for (int i = 0; i < 2; i++) {
            Socket listener = new Socket("127.0.0.1", port);
            open.add(listener);
            listener.getOutputStream().write("GET /; HTTP/1.0\r\n\r\n".getBytes());
            assertEquals("HTTP/1.0 200 OK", new BufferedReader(new InputStreamReader(listener.getInputStream())).readLine());
        }
        // Row 0's earlier query failed, so it is not queried again and its status stays hidden
        // even with the server up.
        assertNull(text(info(0), R.id.shoutcast_text));

        Audio573379 s = screen.get();
        d = info(1);
        // Row 1's title is followed by a blank line and the server's song title.
        assertEquals("Radio Two" + NL + NL + "Song & Dance", text(d, R.id.title_text));
        // The status lines come in a fixed order: online, current listeners, peak listeners, max
        // listeners and bitrate.
        assertEquals(s.getString(R.string.metadata_status_online) + NL
                + s.getString(R.string.metadata_current_listeners, 2, 1) + NL
                + s.getString(R.string.metadata_peak_listeners, 2) + NL
                + s.getString(R.string.metadata_max_listeners, 5) + NL
                + s.getString(R.string.metadata_bitrate, 64), text(d, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheQuery() throws Exception {
        // This socket is never accepted from, so the query gets no answer until it is cancelled.
        ServerSocket silent = new ServerSocket(0);
        open("http://127.0.0.1:" + silent.getLocalPort() + "/", "Quiet", "LIVE_STREAM", null);
        pick(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Cancelling the progress dialog and then closing the socket must end the query with no
        // new dialog and with lastBadHtml left null.
        progress.cancel();
        silent.close();
        ScreenHost.settle(10000);
        assertFalse(progress.isShowing());
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertNull(screen.get().lastBadHtml);
    }
}
