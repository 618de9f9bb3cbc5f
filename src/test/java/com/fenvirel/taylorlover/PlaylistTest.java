package com.fenvirel.taylorlover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvirel.taylorlover.Playlist.AdvanceReason;
import com.fenvirel.taylorlover.Playlist.PlaylistOrder;
import com.fenvirel.taylorlover.Playlist.RepeatMode;
import java.util.Arrays;
import org.junit.Test;

public class PlaylistTest {
    static Playlist three() {
        String[] s = {"a", "b", "c"};
        String[] t = {"AUDIO_FILE", "AUDIO_FILE", "AUDIO_FILE"};
        return new Playlist.PlaylistExpander("id", "st").expand(s, s, s, t).build();
    }

    static int next(Playlist p, AdvanceReason r, boolean moved) {
        assertEquals(moved, p.playNext(r));
        return p.getCurrentIndex();
    }

    @Test
    public void sequentialStopsAtEndsUnlessAllTracksWraps() {
        Playlist p = three();
        assertEquals(0, next(p, AdvanceReason.MANUAL, true));
        assertEquals(1, next(p, AdvanceReason.MANUAL, true));
        assertEquals(2, next(p, AdvanceReason.TRACK_ENDED, true));
        assertEquals(2, next(p, AdvanceReason.TRACK_ENDED, false));
        p.setCurrentIndex(0);
        assertFalse(p.playPrevious());
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(p.playPrevious());
        assertEquals(2, p.getCurrentIndex());
        assertEquals(0, next(p, AdvanceReason.MANUAL, true));
    }

    @Test
    public void oneTrackRepeatsOnlyWhenTheTrackEnds() {
        Playlist p = three();
        p.repeatMode = RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        assertEquals(1, next(p, AdvanceReason.TRACK_ENDED, true));
        assertEquals(2, next(p, AdvanceReason.MANUAL, true));
        assertEquals(2, next(p, AdvanceReason.MANUAL, false));
    }

    @Test
    public void shuffleFollowsShuffledTracks() {
        Playlist p = three();
        p.playOrder = PlaylistOrder.SHUFFLE;
        p.shuffledTracks = Arrays.asList(2, 0, 1);
        assertEquals(2, next(p, AdvanceReason.MANUAL, true));
        assertEquals(0, next(p, AdvanceReason.MANUAL, true));
        assertTrue(p.playPrevious());
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(1);
        assertEquals(1, next(p, AdvanceReason.TRACK_ENDED, false));
        p.shuffledTracks = null;
        p.setCurrentIndex(-1);
        assertTrue(p.playNext(AdvanceReason.MANUAL));
        assertEquals(3, p.shuffledTracks.size());
    }
}
