/*
 * Exercises saving a playlist track as the alarm, notification or ringtone sound from the audio
 * screen's long-press menu. The outcome arrives as RINGTONE_SET or ERROR local broadcasts under
 * the SetRingtoneService action prefix, and listen records them in heard. Each test grants or
 * withholds WRITE_EXTERNAL_STORAGE before open and picks an entry, either through pick, which uses
 * a real context menu, or through select, which uses a bare item. It then answers any dialog,
 * permission request or settings screen. Finally assertSet follows the system setting through
 * MediaStore to check the copied file.
 */
package com.fenvirel.taylorlover;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Environment.*;
import static android.provider.MediaStore.Audio.AudioColumns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Process;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.View;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RingtoneTest {
    /**
     * Action prefix of the broadcasts, followed by RINGTONE_SET or ERROR.
     */
    static final String P = "com.fenvirel.taylorlover.SetRingtoneService.";
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of every broadcast received, in order; empty means nothing was reported.
     */
    List<String> heard = new ArrayList<>();
    Audio573379 s;

    @Before
    public void listen() {
        // Mounted storage is the default, and a test that needs it missing changes it after open.
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
        IntentFilter f = new IntentFilter(P + "RINGTONE_SET");
        f.addAction(P + "ERROR");
        // Adding the DEFAULT category lets intents that carry it still match, since every category
        // of an intent must appear in the filter.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                heard.add(i.getAction());
            }
        }, f);
    }

    void open(String... granted) {
        // Grants only the listed permissions, so open() with none leaves storage writing to be
        // requested.
        shadowOf(app).grantPermissions(granted);
        s = ScreenHost.start(Audio573379.class, new Intent()).get();
    }

    /** Long-presses row i and picks the entry titled res, as the user does; false if it isn't there. */
    boolean pick(int i, int res) throws Exception {
        View row = s.recyclerView.findViewHolderForAdapterPosition(i).itemView;
        // Builds the platform's own ContextMenuBuilder by reflection, so the row's
        // createContextMenu fills a real menu whose entries can then be found by title.
        ContextMenu menu = (ContextMenu) ReflectionHelpers.callConstructor(
                Class.forName("com.android.internal.view.menu.ContextMenuBuilder"),
                ReflectionHelpers.ClassParameter.from(Context.class, s));
        row.createContextMenu(menu);
        for (int k = 0; k < menu.size(); k++) {
            if (menu.getItem(k).getTitle().toString().equals(s.getString(res))) {
                s.onContextItemSelected(menu.getItem(k));
                ScreenHost.settle(5000);
                return true;
            }
        }
        return false;
    }

    /** Picks a context menu group for row i as onContextItemSelected gets it (rows added late have no view). */
    void select(int group, int i) {
        // The item's id is the row index and its group picks the target. In these tests group 1 is
        // the ringtone, 2 the notification sound and 3 the alarm sound.
        RoboMenuItem item = new RoboMenuItem(i);
        item.setGroupId(group);
        s.onContextItemSelected(item);
        ScreenHost.settle(5000);
    }

    /**
     * Appends a track straight to the adapter's playlist without a view refresh, so the new row
     * has no view holder and must be reached through select. Returns the new track's index.
     */
    int add(String url, AudioItem.TrackType type) {
        AudioItem.Builder b = new AudioItem.Builder();
        b.url = url;
        b.type = type;
        Playlist p = ((PlaylistAdapter) s.recyclerView.getAdapter()).playlist;
        p.tracks.add(b.build());
        return p.size() - 1;
    }

    /** The user's answer on the system's write-settings screen, as Settings.System.canWrite reads it. */
    void writeSettings(int mode) {
        // Sets the app-op that Settings.System.canWrite reads; MODE_ERRORED makes the screen send
        // the user to the write-settings screen first.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    void clickPositive() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.settle(5000);
    }

    /** The user's answer to the storage permission request, handed back as the platform does. */
    void answer(int result) {
        // The permission request is itself an activity started for a result, so the answer is
        // delivered by handing its intent back with the names and results extras.
        ShadowActivity.IntentForResult request = shadowOf(s).getNextStartedActivityForResult();
        shadowOf(s).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
        ScreenHost.settle(5000);
    }

    /** setting points at a MediaStore entry flagged so, whose file in dir, named after name, holds the source's bytes. */
    void assertSet(String dir, String name, byte[] source, String setting, String flag) throws Exception {
        // The setting holds a content URI. Querying it for DATA and the flag column gives the
        // copied file's path and whether its MediaStore row is flagged as an alarm or
        // notification.
        String uri = Settings.System.getString(app.getContentResolver(), setting);
        try (Cursor c = app.getContentResolver().query(Uri.parse(uri), new String[] {DATA, flag}, null, null, null)) {
            assertTrue(c.moveToFirst());
            File copy = new File(c.getString(0));
            // The copy must sit directly in dir under external storage and hold identical bytes.
            // Only its name's start is checked, so any suffix passes.
            assertEquals(new File(getExternalStorageDirectory(), dir), copy.getParentFile());
            assertTrue(copy.getName().startsWith(name));
            assertArrayEquals(source, Files.readAllBytes(copy.toPath()));
            assertEquals(1, c.getInt(1));
        }
        // Only the last broadcast is checked, so an earlier ERROR does not fail a later successful
        // save.
        assertEquals(P + "RINGTONE_SET", heard.get(heard.size() - 1));
    }

    /**
     * The shipped second track's bytes, which are the expected content of every copy made here.
     */
    static byte[] tone2() throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets()
                .open("Audio573379/playlist_1013405_864152_573379/tone_2.wav")) {
            return in.readAllBytes();
        }
    }

    @Test
    public void secondShippedTrackBecomesTheAlarm() throws Exception {
        open(WRITE_EXTERNAL_STORAGE);
        // Row 1 is the shipped tone_2 track, so the copy is named after tone_2.
        assertTrue(pick(1, R.string.audio_context_menu_alarm_sound));
        assertSet(DIRECTORY_ALARMS, "tone_2", tone2(), Settings.System.ALARM_ALERT, IS_ALARM);
    }

    @Test
    public void refusalsToastAndStartNothing() throws Exception {
        open(WRITE_EXTERNAL_STORAGE);
        // Storage removed after open makes the request stop with the no-external-storage toast.
        ShadowEnvironment.setExternalStorageState(MEDIA_REMOVED);
        pick(0, R.string.audio_context_menu_notification_sound);
        assertEquals(s.getString(R.string.unable_to_set_no_external_storage, s.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
        // A live stream is refused by its type before anything is copied.
        select(3, add("http://radio.invalid/live", AudioItem.TrackType.LIVE_STREAM));
        assertEquals(s.getString(R.string.unable_to_set_live_stream, s.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // Without a phone radio the ringtone entry is gone, and the request itself is refused.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(pick(0, R.string.audio_context_menu_ringtone));
        // The ringtone group is reached through select because its menu entry is hidden, and the
        // request is still refused with the wifi toast.
        select(1, 0);
        assertEquals(s.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // None of the refusals produced a broadcast.
        assertTrue(heard.isEmpty());
    }

    @Test
    public void writeSettingsScreenResultResumesTheSave() throws Exception {
        writeSettings(AppOpsManager.MODE_ERRORED);
        open(WRITE_EXTERNAL_STORAGE);
        // With write-settings denied before opening, the pick shows a dialog whose positive button
        // starts ACTION_MANAGE_WRITE_SETTINGS for a result.
        pick(1, R.string.audio_context_menu_alarm_sound);
        clickPositive();
        ShadowActivity.IntentForResult sent = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, sent.intent.getAction());
        assertTrue(heard.isEmpty());
        // Allowing the op before the result comes back lets the screen continue the same save
        // without a second pick.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(s).receiveResult(sent.intent, Activity.RESULT_OK, null);
        ScreenHost.settle(5000);
        assertSet(DIRECTORY_ALARMS, "tone_2", tone2(), Settings.System.ALARM_ALERT, IS_ALARM);
    }

    @Test
    public void storagePermissionRationaleAndRequestResumeTheSave() throws Exception {
        open();
        // With a rationale due, the screen first shows a dialog, and only its positive button
        // makes the request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        pick(1, R.string.audio_context_menu_notification_sound);
        clickPositive();
        ShadowActivity.PermissionsRequest req = shadowOf(s).getLastRequestedPermission();
        // The grant is applied to the app as well as reported in the result, as the platform does.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        answer(PackageManager.PERMISSION_GRANTED);
        assertSet(DIRECTORY_NOTIFICATIONS, "tone_2", tone2(), Settings.System.NOTIFICATION_SOUND, IS_NOTIFICATION);
        // Without a rationale the request is made at once, and a refusal sets nothing.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        pick(2, R.string.audio_context_menu_alarm_sound);
        // A request object different from the first shows that the pick itself made a new request.
        assertNotSame(req, shadowOf(s).getLastRequestedPermission());
        answer(PackageManager.PERMISSION_DENIED);
        // The denial added no broadcast, so the only entry is the first save's RINGTONE_SET.
        assertEquals(1, heard.size());
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void remoteTrackComesFromTheCacheOrFailsWithError() throws Exception {
        open(WRITE_EXTERNAL_STORAGE);
        // No server is expected to answer at this address, so while the track is not cached the
        // save ends in ERROR.
        String url = "http://127.0.0.1:1/songs/cached.wav";
        int i = add(url, AudioItem.TrackType.AUDIO_FILE);
        select(2, i);
        assertEquals(List.of(P + "ERROR"), heard);
        File cached = new File(app.getCacheDir(), "x.wav");
        Files.write(cached.toPath(), tone2());
        // Marking the URL as downloaded at cached's path in the audio_cache.dat map makes the next
        // request copy that file instead of fetching it, so the copy is named after cached.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        map.setPath(url, cached.getPath());
        map.setDownloaded(url, true);
        select(2, i);
        assertSet(DIRECTORY_NOTIFICATIONS, "cached", tone2(), Settings.System.NOTIFICATION_SOUND, IS_NOTIFICATION);
    }
}
