/*
 * Drives the audio screen and its AudioService under Robolectric, acting only through taps, button
 * clicks and menu items and then reading views, saved preferences or the service's state. Every
 * helper works on the field a, which open replaces, so open must come first in each test. Each
 * action is followed by settle, which runs the main looper and the host's pending work so that
 * assertions see the finished result. Playback time is simulated by moving the main looper clock
 * forward, which is how the tests reach a track's end.
 */
package com.fenvirel.taylorlover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.DataOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The audio screen's player, driven through the screen, with the shipped 3 s tracks. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioPlayerTest {
  /**
   * The screen under test, set by open and read by every helper.
   */
  Audio573379 a;

  /**
   * Starts the screen with the given intent and settles with no play time, so work queued during
   * start has run before the first assertion.
   */
  void open(Intent intent) {
    a = ScreenHost.start(Audio573379.class, intent).get();
    settle(0);
  }

  /**
   * Moves the main looper clock by playMs to let playback advance, then lets ScreenHost finish its
   * work, and finally idles 20 ms more so that callbacks posted by that work also run. For
   * example, settle(1000) plays one second.
   */
  void settle(long playMs) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(playMs));
    ScreenHost.settle(5000);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
  }

  /**
   * click, menu and tap all settle with zero play time afterwards, so the next assertion sees the
   * action's effect but no extra playback progress.
   */
  void click(int id) {
    a.findViewById(id).performClick();
    settle(0);
  }

  void menu(int id) {
    shadowOf(a).clickMenuItem(id);
    settle(0);
  }

  /**
   * row is an adapter position, and findViewHolderForAdapterPosition gives null for a row that is
   * not laid out, so only rows on screen can be tapped.
   */
  void tap(int row) {
    a.recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
    settle(0);
  }

  String text(int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  /**
   * The tests expect this mark to be ▶ for the playing track, ❚❚ for the paused one and empty for
   * every other row.
   */
  String mark(int row) {
    return text(row, R.id.track_mark);
  }

  String text(int row, int id) {
    View v = a.recyclerView.findViewHolderForAdapterPosition(row).itemView;
    return ((TextView) v.findViewById(id)).getText().toString();
  }

  boolean shown(int id) {
    return a.findViewById(id).getVisibility() == View.VISIBLE;
  }

  /**
   * Looks up the running service through the host, so assertions can read the player's state
   * directly rather than through views.
   */
  AudioService player() {
    return ScreenHost.service(AudioService.class);
  }

  @Test
  public void tapPlaysTrackAndButtonsControlIt() {
    open(new Intent());
    tap(1);
    assertEquals("Middle Tone", text(R.id.track_title));
    assertEquals("0:03", text(R.id.time_total));
    assertTrue(shown(R.id.pause));
    assertFalse(shown(R.id.play));
    // The foreground notification's content intent must lead back to this screen's class.
    Notification n = shadowOf(player()).getLastForegroundNotification();
    assertEquals(Audio573379.class.getName(),
        shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    settle(1000);
    click(R.id.pause);
    assertTrue(shown(R.id.play));
    click(R.id.play);
    assertTrue(player().isPlaying());
    // The division keeps whole seconds, so any position from 1000 to 1999 ms passes after one
    // second of play and a pause and resume.
    assertEquals(1, player().getProgress() / 1000);
    assertEquals(1, player().getPlaylist().getCurrentIndex());
    click(R.id.next);
    assertEquals("High Tone", text(R.id.track_title));
    // Two prev steps go from High Tone at index 2 back to Low Tone at index 0.
    click(R.id.prev);
    click(R.id.prev);
    assertEquals("Low Tone", text(R.id.track_title));
    settle(1500);
    // Stop, unlike pause, resets the shown time to 0:00 and ends the foreground state.
    menu(R.id.stop);
    assertEquals("0:00", text(R.id.time_current));
    assertTrue(shown(R.id.play));
    assertFalse(shown(R.id.pause));
    assertTrue(shadowOf(player()).isForegroundStopped());
  }

  @Test
  public void playOnAFreshScreenPlaysTheFirstTrack() {
    open(new Intent());
    // Play with no track chosen starts index 0, and row 0 is marked as playing.
    click(R.id.play);
    assertEquals("Low Tone", text(R.id.track_title));
    assertEquals("0:03", text(R.id.time_total));
    assertTrue(shown(R.id.pause));
    assertEquals("▶", mark(0));
  }

  @Test
  public void seekBarTimesAndPausedBlink() {
    open(new Intent());
    tap(0);
    settle(1000);
    assertEquals("0:01", text(R.id.time_current));
    SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
    // The bar's maximum is the track length in milliseconds, 3000 for a track shown as 0:03.
    assertEquals(3000, bar.getMax());
    // Simulates a user dragging the bar to 2000 ms. The label changes at once, while the player's
    // position is checked only after settling.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
    assertEquals("0:02", text(R.id.time_current));
    settle(0);
    assertEquals(2, player().getProgress() / 1000);
    click(R.id.pause);
    // While playback is paused the current-time label blinks: it is hidden after 500 ms and shown
    // again after another 500 ms.
    settle(500);
    assertFalse(shown(R.id.time_current));
    settle(500);
    assertTrue(shown(R.id.time_current));
  }

  @Test
  public void repeatAndShuffleChooseWhatFollowsATracksEnd() {
    open(new Intent());
    click(R.id.indicator_repeat);
    assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    tap(1);
    // 3100 ms is past the end of a 3000 ms track, so the repeat mode decides what comes next.
    // Repeating the current song keeps index 1 playing.
    settle(3100);
    assertEquals(1, player().getPlaylist().getCurrentIndex());
    assertTrue(player().isPlaying());
    // A second click changes the mode so that the end of the last track, index 2, wraps around to
    // Low Tone at index 0.
    click(R.id.indicator_repeat);
    tap(2);
    settle(3100);
    assertEquals("Low Tone", text(R.id.track_title));
    // A third click turns repeat off, which is saved as OFF, and then the end of the last track
    // stops the player.
    click(R.id.indicator_repeat);
    assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
    tap(2);
    settle(3100);
    assertEquals(AudioService.PlayerState.Stopped, player().getState());
    click(R.id.indicator_shuffle);
    assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
    Playlist p = player().getPlaylist();
    // Under shuffle the track after an end is the next entry of shuffledTracks, not the next
    // index, so starting at its first entry checks that the order is followed.
    int first = p.shuffledTracks.get(0);
    tap(first);
    settle(3100);
    assertEquals((int) p.shuffledTracks.get(1), p.getCurrentIndex());
  }

  /**
   * The preference file, named after the audio activity, where the repeat and playlist modes are
   * saved.
   */
  android.content.SharedPreferences prefs() {
    return a.getSharedPreferences("com.fenvirel.taylorlover.AudioActivity", Context.MODE_PRIVATE);
  }

  @Test
  public void listMarksCurrentTrackPlayingOrPaused() {
    open(new Intent());
    tap(1);
    assertEquals("▶", mark(1));
    assertEquals("", mark(0));
    // Pausing changes the same row's mark rather than clearing it.
    click(R.id.pause);
    assertEquals("❚❚", mark(1));
  }

  @Test
  public void shareSharesPlayingTrackAndGotoAnswersWithToast() {
    open(new Intent());
    tap(2);
    menu(R.id.share);
    Intent share = shadowOf(a).getNextStartedActivity();
    // The started intent carries listening_to, filled in with the playing track's title, as
    // EXTRA_TEXT.
    assertEquals(a.getString(R.string.listening_to, "High Tone"), share.getStringExtra(Intent.EXTRA_TEXT));
    menu(R.id.goto_current_track);
    assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void autoPlayTrackExtraPlaysThatTrack() {
    // The AutoPlayTrack extra is a playlist index, and it starts playback as soon as the screen
    // opens.
    open(new Intent().putExtra("AutoPlayTrack", 2));
    assertTrue(player().isPlaying());
    assertEquals("High Tone", text(R.id.track_title));
  }

  /** The download's PLAY for a playlist the player does not hold: it loads it, then plays. */
  @Test
  public void playForAnotherPlaylistLoadsItThenPlays() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    ScreenHost.install();
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
    expander.path = "Audio573379/playlist_1013405_864152_573379";
    // The playlist is built in memory only, so at first no saved file exists for the load intent
    // to read.
    Playlist saved = expander.expand(new String[] {"tone_1.wav", "tone_2.wav"},
        new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"AUDIO_FILE", "AUDIO_FILE"}).build();
    Intent load = Audio573379_PlaylistManager.createLoadIntent(app, "Audio573379_playlist.json");
    // The PLAY request names track 1 of that playlist by id and carries a PendingIntent for the
    // playlist manager's load, to be used when the player does not hold that id.
    Intent play = new Intent("com.fenvirel.taylorlover.audio.action.PLAY", null, app, AudioService.class)
        .putExtra("com.fenvirel.taylorlover.extra.TRACK_INDEX", 1)
        .putExtra("com.fenvirel.taylorlover.extra.PLAYLIST_ID", saved.playlistId)
        .putExtra("com.fenvirel.taylorlover.extra.PLAYLIST_MANAGER_PREFIX", Audio573379_PlaylistManager.getActionPrefix())
        .putExtra("com.fenvirel.taylorlover.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
    app.startService(play);
    settle(0);
    assertEquals(AudioService.PlayerState.Stopped, player().getState()); // no saved playlist: dropped
    // Saving the playlist under the file name the load intent reads lets the very same PLAY
    // request succeed.
    DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio573379_playlist.json", 0));
    new Playlist.PlaylistFile(saved).save(out);
    out.close();
    app.startService(play);
    settle(0);
    assertTrue(player().isPlaying());
    assertEquals("Two", player().getTitle());
    // matches checks that the playlist the player loaded corresponds to the saved one.
    assertTrue(saved.matches(player().getPlaylist()));
  }
}
