/*
 * Tests under Robolectric how AudioCacheService and AudioCacheLoader behave against a local HTTP
 * server. The server serves a WAV from the assets, answers 404 for paths starting with /missing
 * and labels .html paths as HTML. Each test starts from an empty static map registry, mounted
 * external storage and a fresh LocalBroadcastManager. Downloads are driven through the Audio573379
 * screen's context menu, the service's intents or its methods, and the tests check entries, files,
 * requests and broadcasts. They cover downloads, play now, cancel, errors, cached tracks,
 * deletion, no network, merging and switching cache files, loader cancels and resyncing entries
 * with their files.
 */
package com.fenvirel.taylorlover;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.fenvirel.taylorlover.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

/** The audio cache's jobs, driven through the audio screen and the cache service's intents. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioCacheTest {
    /**
     * X prefixes the action, extra and broadcast names of the cache service and loader.
     */
    static final String X = "com.example.audioapp.";
    Application app = RuntimeEnvironment.getApplication();
    HttpServer server;
    byte[] body;
    /**
     * Every request is counted, 404s included, so a test can prove that a cached or offline track
     * caused none.
     */
    int requests;
    /** Where a test sets one that is not counted down, responses trickle 1 KB per 100 ms. */
    CountDownLatch slow = new CountDownLatch(0);
    ActivityController<Audio573379> screen;
    AudioCacheService svc;

    @Before
    public void serve() throws IOException {
        // The served body is a real tone file, so a finished download can be compared byte for
        // byte.
        body = Files.readAllBytes(new File("src/main/assets/Audio573379/playlist_1013405_864152_573379/tone_1.wav").toPath());
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests++;
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            // An .html path is labelled as a page, and the test below expects the download to
            // treat it as an error.
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                // The body goes out in 1 KB pieces, each flushed. With the latch at 0 the await
                // returns at once, while a latch of 1 holds each piece for 100 ms.
                for (int i = 0; i < body.length; i += 1024) {
                    out.write(body, i, Math.min(1024, body.length - i));
                    out.flush();
                    slow.await(100, TimeUnit.MILLISECONDS);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        // All three cache file names the tests use are cleared from the registry.
        for (String name : new String[] {"audio_cache.dat", "other.dat", "Audio573379_cache.dat"}) {
            AudioCacheService.registerMap(name, null); // the registry is static: no map from an earlier test
        }
        ShadowEnvironment.setExternalStorageState("mounted");
        // One process per test: services of earlier tests must not hear this test's broadcasts.
        org.robolectric.util.ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void stop() {
        // Counting down frees any handler still pausing between pieces before the server stops.
        slow.countDown();
        server.stop(0);
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    void open() {
        screen = ScreenHost.start(Audio573379.class, new Intent());
        ScreenHost.settle(5000);
        // svc is the cache service instance present after the screen opened; the tests read its
        // state directly.
        svc = ScreenHost.service(AudioCacheService.class);
    }

    /** Adds a remote track to the screen's playlist; returns its index. */
    int track(String url) {
        // The track is added straight to the adapter's playlist; its index is what the menu calls
        // pass.
        Playlist p = ((PlaylistAdapter) screen.get().recyclerView.getAdapter()).playlist;
        AudioItem.Builder b = new AudioItem.Builder();
        b.url = url;
        b.title = "Remote";
        p.tracks.add(b.build());
        return p.size() - 1;
    }

    /** A context menu item of the group for the track, as the screen's menu makes them. */
    void menu(int group, int index) {
        // The item id carries the track index and the group id the action. The tests below use
        // group 11 to play now, 12 to download, 13 to cancel and 19 to delete.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.get().onContextItemSelected(item);
    }

    /**
     * The intent names the service class and carries the remote address as FROM_URI.
     */
    static Intent cacheIntent(String action, String url) {
        return new Intent(X + "AudioCache.action." + action, null, RuntimeEnvironment.getApplication(), AudioCacheService.class)
            .putExtra(X + "extra.FROM_URI", url);
    }

    void saveMap(String name, String key, String path) throws IOException {
        // This writes a cache file holding one DOWNLOADED entry; its path need not exist on disk.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(key, path);
        map.setDownloaded(key, true);
        map.setStatus(key, CacheStatus.DOWNLOADED);
        map.save(app, name, null);
    }

    @Test
    public void downloadIntentLandsAtTheMapsPathAndTheCacheFileKeepsItAfterARestart() throws Exception {
        open();
        String u = url("a.wav");
        // The file lands at the path that the service's map gives for the address.
        app.startService(cacheIntent("DOWNLOAD", u));
        ScreenHost.settle(5000);
        String path = svc.getFilePath(u);
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheStatus.DOWNLOADED, svc.getItem(u).status);
        // A finished download has its map saved to audio_cache.dat in the files dir.
        assertTrue(new File(app.getFilesDir(), "audio_cache.dat").exists());
        AudioCacheService first = svc;

        // The service ends and starts again in a new process: an empty registry, the file is read.
        screen.pause().stop().destroy();
        app.stopService(new Intent(app, AudioCacheService.class));
        ScreenHost.settle(5000);
        // Clearing the registry makes the next service read audio_cache.dat instead of reusing the
        // map in memory.
        AudioCacheService.registerMap("audio_cache.dat", null);
        open();
        // A different instance shows that the entry and its path came back from the file.
        assertNotSame(first, svc);
        assertTrue(svc.isCached(u));
        assertEquals(path, svc.getFilePath(u));
    }

    @Test
    public void playNowDownloadsTheRemoteTrackAndPlaysItFromTheFile() {
        open();
        String u = url("p.wav");
        // Play now downloads the track first, then the player plays the local file rather than
        // streaming the address.
        menu(11, track(u));
        ScreenHost.settle(5000);
        assertTrue(svc.isCached(u));
        AudioService player = ScreenHost.service(AudioService.class);
        assertEquals(u, player.getCurrentItem().url);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsADownload() throws Exception {
        // A latch of 1 slows the transfer, so the cancel lands while the download still runs.
        slow = new CountDownLatch(1);
        open();
        String u = url("c.wav");
        int index = track(u);
        menu(12, index);
        menu(13, index);
        ScreenHost.settle(5000);
        assertEquals(CacheStatus.CANCELLED, svc.getItem(u).status);
        // A cancelled download leaves no partial file at its path.
        assertFalse(new File(svc.getFilePath(u)).exists());
    }

    @Test
    public void aMissingFileOrAPageEndsInErrorAndLeavesNoFile() {
        open();
        for (String u : new String[] {url("missing.wav"), url("page.html")}) {
            // A 404 and a text/html answer both end in ERROR with no file left behind; each
            // address is settled before the next one.
            svc.downloadFile(u);
            ScreenHost.settle(5000);
            assertEquals(CacheStatus.ERROR, svc.getItem(u).status);
            assertFalse(new File(svc.getFilePath(u)).exists());
        }
    }

    @Test
    public void aCachedTrackIsAlreadyInCacheThenDeletedAndWithoutNetworkNothingDownloads() throws Exception {
        open();
        String u = url("d.wav");
        int index = track(u);
        // The file is placed by hand at the path the map would allocate and the entry is marked
        // downloaded, all without a request.
        File file = new File(svc.cacheMap.allocatePath(u));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        svc.cacheMap.setPath(u, file.getPath());
        svc.setDownloaded(u, true);
        final String[] heard = new String[1];
        // The receiver records the path carried by the broadcast that answers a download of an
        // address already cached.
        IntentFilter filter = new IntentFilter(X + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                heard[0] = i.getStringExtra(X + "extra.TO_PATH");
            }
        }, filter);

        // Downloading a cached track answers ALREADY_IN_CACHE with its path, makes no request and
        // leaves the foreground.
        menu(12, index);
        ScreenHost.settle(5000);
        assertEquals(file.getPath(), heard[0]);
        assertEquals(0, requests);
        assertTrue(shadowOf(svc).isForegroundStopped());

        // Deleting removes both the file and the cached mark.
        menu(19, index);
        ScreenHost.settle(5000);
        assertFalse(file.exists());
        assertFalse(svc.isCached(u));

        // With no active network, a download makes no request and leaves the entry not QUEUED, and
        // the service leaves the foreground again.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        menu(12, index);
        ScreenHost.settle(5000);
        assertEquals(0, requests);
        assertNotEquals(CacheStatus.QUEUED, svc.getItem(u).status);
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void theScreensOwnCacheFileIsMergedOnce() throws Exception {
        File own = new File(app.getFilesDir(), "Audio573379_cache.dat");
        // The screen's own cache file is merged into the service's map on the first open and then
        // deleted.
        saveMap(own.getName(), "http://127.0.0.1/one.wav", "/x/one.wav");
        open();
        assertTrue(svc.isCached("http://127.0.0.1/one.wav"));
        assertFalse(own.exists());

        screen.pause().stop().destroy();
        saveMap(own.getName(), "http://127.0.0.1/two.wav", "/x/two.wav");
        open();
        // The same file name written again later is not merged: its entry stays out and the file
        // stays on disk.
        assertFalse(svc.hasEntry("http://127.0.0.1/two.wav"));
        assertTrue(own.exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereThroughTheUpdater() throws Exception {
        // START brings the service up without a screen.
        app.startService(cacheIntent("START", null));
        ScreenHost.settle(5000);
        AudioCacheService s = ScreenHost.service(AudioCacheService.class);
        // The switch to other.dat and an entry there come before the download, so the download is
        // recorded for other.dat.
        s.setCurrentFile("other.dat", false);
        s.setStatus("k0", CacheStatus.QUEUED);
        String u = url("o.wav");
        s.downloadFile(u); // the host runs it only after the screen has switched the file
        // Opening the screen switches the service back to audio_cache.dat while the download is
        // still pending.
        open();
        assertEquals("audio_cache.dat", svc.currentFileName);
        AudioCacheMap other = new AudioCacheMap(null);
        other.load(app, "other.dat", null);
        // other.dat, read back from disk, holds both the earlier entry and the finished download,
        // while the current map has neither.
        assertTrue(other.hasEntry("k0")); // the save started at the switch was kept
        assertTrue(other.isCached(u));
        assertArrayEquals(body, Files.readAllBytes(new File(other.getFilePath(u)).toPath()));
        assertFalse(svc.isCached(u));
    }

    @Test
    public void aFailedDownloadForAnotherCacheFileEndsAndCanBeTriedAgain() {
        app.startService(cacheIntent("START", null));
        ScreenHost.settle(5000);
        AudioCacheService s = ScreenHost.service(AudioCacheService.class);
        s.setCurrentFile("other.dat", false);
        String u = url("missing.wav");
        s.downloadFile(u); // fails after the screen has switched to a file without the key
        open();
        // The failed download still lets the service leave the foreground, and the same address
        // can be downloaded again, which the second request counted shows.
        assertTrue(shadowOf(svc).isForegroundStopped());
        svc.downloadFile(u);
        ScreenHost.settle(5000);
        assertEquals(2, requests);
    }

    @Test
    public void aCancelEndsOnlyTheRunningLoadAndADestroyedLoaderReportsItsLoadCancelled() throws Exception {
        // A FIFO holds a load in its read until the test writes.
        File held = new File(app.getFilesDir(), "held.dat");
        // This needs a mkfifo command; exit status 0 means the FIFO was made.
        assertEquals(0, new ProcessBuilder("mkfifo", held.getPath()).start().waitFor());
        saveMap("other.dat", "k", "/x/k.wav");
        // These are the bytes of a valid cache file, written into the FIFO later.
        byte[] map = Files.readAllBytes(new File(app.getFilesDir(), "other.dat").toPath());
        final List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[] {"LOADED", "CANCELLED", "FILE_NOT_FOUND", "ERROR"}) {
            filter.addAction(X + "AudioCacheLoader.broadcast." + a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Each broadcast is logged as its action without the X prefix, followed by the
                // file name it carries.
                heard.add(i.getAction().substring(X.length()) + " " + i.getStringExtra(X + "extra.FILENAME"));
            }
        }, filter);
        // The loader is driven directly with start ids 1 to 4.
        ServiceController<AudioCacheLoader> loader = Robolectric.buildService(AudioCacheLoader.class).create();
        loader.get().onStartCommand(load("held.dat"), 0, 1);
        // other.dat is queued behind held.dat, which is blocked on the FIFO.
        loader.get().onStartCommand(load("other.dat"), 0, 2);
        // Opening the FIFO for writing blocks until the load opens it for reading, so the CANCEL
        // is sent while held.dat is mid-load.
        try (FileOutputStream out = new FileOutputStream(held)) { // opens once the load reads
            loader.get().onStartCommand(new Intent("com.fenvirel.taylorlover.AudioCacheLoader.action.CANCEL"), 0, 3);
            if (shadowOf(loader.get()).isStoppedBySelf()) loader.destroy(); // as Android does
            out.write(map);
        }
        await(heard, 2);
        // The cancelled held.dat is reported first, and other.dat still loads after it.
        assertEquals(Arrays.asList("AudioCacheLoader.broadcast.CANCELLED held.dat", "AudioCacheLoader.broadcast.LOADED other.dat"), heard.subList(0, 2));

        // A second held.dat load is ended this time by destroying the loader.
        loader.get().onStartCommand(load("held.dat"), 0, 4);
        try (FileOutputStream out = new FileOutputStream(held)) {
            loader.destroy(); // stopService while the load runs
            out.write(map);
        }
        await(heard, 3);
        // Destroying the loader mid-load reports CANCELLED as well, not LOADED.
        assertEquals("AudioCacheLoader.broadcast.CANCELLED held.dat", heard.get(2));
    }

    Intent load(String name) {
        return new Intent(app, AudioCacheLoader.class).putExtra(X + "extra.FILENAME", name);
    }

    static void await(List<String> heard, int count) throws InterruptedException {
        // This polls for up to 10 s, idling the main looper so queued broadcasts get delivered;
        // the failure message lists what was heard.
        long end = System.currentTimeMillis() + 10000;
        while (heard.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(heard.toString(), heard.size() >= count);
    }

    @Test
    public void aFreshLaunchResetsADownloadedEntryWhoseFileIsGone() throws Exception {
        String gone = url("g.wav");
        // The saved map marks g.wav as downloaded at a cache path where no file exists.
        saveMap("audio_cache.dat", gone, new File(app.getCacheDir(), "g.wav").getPath());
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio573379/playlist_1013405_864152_573379";
        String[] one = {gone};
        Playlist saved = expander.expand(one, one, new String[] {""}, new String[] {"AUDIO_FILE"}).build();
        // The playlist file saved here holds that address, so the opened screen's playlist
        // includes it.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio573379_playlist.json", 0))) {
            new Playlist.PlaylistFile(saved).save(out);
        }
        open();
        // Opening finds the file gone and resets the entry to NONE.
        assertEquals(CacheStatus.NONE, svc.getItem(gone).status);
    }

    @Test
    public void syncOnRestartConfirmsOrResetsDownloadedEntriesByTheirFiles() throws Exception {
        open();
        String kept = url("k.wav");
        String gone = url("g.wav");
        track(kept);
        track(gone);
        // Only kept gets a file on disk; both entries are marked DOWNLOADED at their allocated
        // paths.
        File file = new File(svc.cacheMap.allocatePath(kept));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        for (String u : new String[] {kept, gone}) {
            svc.cacheMap.setPath(u, svc.cacheMap.allocatePath(u));
            svc.setStatus(u, CacheStatus.DOWNLOADED);
        }
        screen.pause().stop().restart().resume(); // unbound, the service ends; a new one binds
        ScreenHost.settle(5000);
        svc = ScreenHost.service(AudioCacheService.class);
        // The new service checks each downloaded entry against its file: kept stays cached and
        // gone returns to NONE.
        assertTrue(svc.isCached(kept));
        assertEquals(CacheStatus.NONE, svc.getItem(gone).status);
    }
}
