/*
 * Tests Playlist navigation without Android on a three-track list built in memory. They check
 * previous at the first track and next under shuffle when no stored order exists.
 */
package com.fenvirel.taylorlover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvirel.taylorlover.Playlist.AdvanceReason;
import com.fenvirel.taylorlover.Playlist.PlaylistOrder;
import com.fenvirel.taylorlover.Playlist.RepeatMode;
import org.junit.Test;

public class PlaylistTest {
    static Playlist three() {
        String[] s = {"a", "b", "c"};
        String[] t = {"AUDIO_FILE", "AUDIO_FILE", "AUDIO_FILE"};
        // Each track uses the same string for its url, title and description, and every type is
        // AUDIO_FILE.
        return new Playlist.PlaylistExpander("id", "st").expand(s, s, s, t).build();
    }

    @Test
    public void previousAtTheFirstTrackWrapsOnlyWithAllTracks() {
        Playlist p = three();
        p.setCurrentIndex(0);
        // With the repeat mode three() leaves, previous at index 0 returns false and keeps the
        // index. Under ALL_TRACKS it wraps to the last index, 2.
        assertFalse(p.playPrevious());
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(p.playPrevious());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleWithoutAnOrderMakesOne() {
        Playlist p = three();
        p.playOrder = PlaylistOrder.SHUFFLE;
        // With no shuffled order and no current track, playNext must first build an order that
        // covers all three tracks.
        p.shuffledTracks = null;
        p.setCurrentIndex(-1);
        assertTrue(p.playNext(AdvanceReason.MANUAL));
        assertEquals(3, p.shuffledTracks.size());
    }
}
