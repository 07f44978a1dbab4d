/*
 * Tests Playlist navigation under each repeat and shuffle mode, on a four-track list built from
 * the Audio615654 resource arrays. advance and previous return the new index, or -1 when there is
 * no track to move to, and a -1 leaves the current index unchanged. AdvanceReason separates a
 * track ending from a manual skip, which matters under ONE_TRACK.
 */
package com.calvetia.ustad.DasadLatif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistNavigationTest
{
  private Playlist playlist;

  @Before
  public void buildFromResources()
  {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
    // The path is set before fromResources and build, and it becomes the list's id.
    builder.path = "Audio615654/playlist";
    this.playlist = builder.fromResources(RuntimeEnvironment.getApplication(), R.array.Audio615654_track_files, R.array.Audio615654_track_titles,
      R.array.Audio615654_track_descriptions, R.array.Audio615654_track_types).build();
  }

  @Test
  public void repeatOffStopsAtBothEnds()
  {
    // Index 3 is the last of four. With repeat off, both reasons return -1 at the end, and
    // previous returns -1 at index 0, with the index kept each time.
    this.playlist.setCurrentIndex(3);
    assertEquals(-1, this.playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
    assertEquals(-1, this.playlist.advance(Playlist.AdvanceReason.MANUAL));
    assertEquals(3, this.playlist.getCurrentIndex());
    this.playlist.setCurrentIndex(0);
    assertEquals(-1, this.playlist.previous());
    assertEquals(0, this.playlist.getCurrentIndex());
    assertEquals(1, this.playlist.advance(Playlist.AdvanceReason.MANUAL));
  }

  @Test
  public void repeatAllWrapsAround()
  {
    // ALL_TRACKS wraps in both directions: advancing from 3 gives 0, and previous from 0 gives 3.
    this.playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    this.playlist.setCurrentIndex(3);
    assertEquals(0, this.playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
    assertEquals(3, this.playlist.previous());
  }

  @Test
  public void repeatOneReplaysAtTrackEndButMovesOnManually()
  {
    // ONE_TRACK: a track ending at index 3 returns 3 again, but a manual advance wraps to 0.
    this.playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    this.playlist.setCurrentIndex(3);
    assertEquals(3, this.playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
    assertEquals(0, this.playlist.advance(Playlist.AdvanceReason.MANUAL));
  }

  @Test
  public void shuffleStartsAtTheCurrentTrackAndVisitsEveryTrackOnce()
  {
    // The current index is set before shuffling so the shuffled order starts at track 2. Advancing
    // until -1 must reach each of the other three indices once, for four in all.
    this.playlist.setCurrentIndex(2);
    this.playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    this.playlist.shuffle();
    Set<Integer> visited = new HashSet<Integer>();
    visited.add(2);
    for (int index = this.playlist.advance(Playlist.AdvanceReason.MANUAL); index != -1; index = this.playlist.advance(Playlist.AdvanceReason.MANUAL)) {
      assertTrue("visited twice: " + index, visited.add(index));
    }
    assertEquals(4, visited.size());
    int last = this.playlist.getCurrentIndex();
    // Stepping back and then forward returns to the last index, so the shuffled order is kept
    // rather than redrawn.
    this.playlist.previous();
    assertEquals(last, this.playlist.advance(Playlist.AdvanceReason.MANUAL));
  }
}
