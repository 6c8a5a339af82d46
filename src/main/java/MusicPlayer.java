/*
 * Plays bundled MIDI tracks one at a time through a single shared Player, each chosen by its index
 * into a fixed file list. play closes any previous player, builds and prefetches a new one from a
 * classpath resource, records the track and loop count, then starts it. suspend stops a running
 * player and records which track to resume. Static fields hold this state, so every instance
 * shares it.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MusicPlayer {

  private static final String[] trackFiles = {
    "menu.mid", "0.mid", "1.mid", "2.mid", "3.mid",
    "last_boss.mid", "gameover.mid", "endgame.mid"
  };

  private static final int trackCount = trackFiles.length;

  private static final String[][] mimeTypes = {
     {"mid", "audio/midi"},
     {"amr", "audio/amr"},
     {"wav", "audio/x-wav"},
     {"aac", "audio/3gp"}
  };

  public static int resumeTrack;
  public static int resumeLoops;
  public static int currentTrack;
  public static int loopCount;
  public static Player player;

  public MusicPlayer() {
    currentTrack = -1;
  }

  public static boolean isResumable(int idx) {
    return canResume(idx);
  }

  /**
   * Matches the file name's suffix against the table from its last row up, so "menu.mid" yields
   * "audio/midi"; a name with no listed suffix gives null.
   */
  private static String getMimeType(String name) {
    int i = mimeTypes.length;
    while (--i >= 0) {
      if (name.endsWith(mimeTypes[i][0])) {
        return mimeTypes[i][1];
      }
    }
    return null;
  }

  private static boolean canResume(int idx) {
    return false;
  }

  private static Player createPlayer(int idx) throws Exception {
    Player p = Manager.createPlayer("".getClass().getResourceAsStream("/bin/" + trackFiles[idx]), getMimeType(trackFiles[idx]));
    p.realize();
    p.prefetch();
    return p;
  }

  public static void play(int trackIdx, int repeat) {
    if (!GameConfig.musicEnabled) {
      return;
    }
    // Indexes outside 0 to trackCount - 1, such as 8, are ignored silently.
    if (0 <= trackIdx && trackIdx <= trackCount - 1) {

      // Because canResume returns false for every index, this guard never returns and each call
      // replaces the current player.
      if (player != null && !canResume(trackIdx) && canResume(currentTrack)) {
        return;
      }

      try {
        if (player != null) {
          player.close();
        }

        player = createPlayer(trackIdx);
        currentTrack = trackIdx;
        loopCount = repeat;

        player.addPlayerListener(new PlayerListener() {
            public void playerUpdate(Player player,
                                     String event,
                                     Object eventData) {
              if (event.equals(PlayerListener.STOPPED)) {
                if (MusicPlayer.isResumable(currentTrack)) {
                  currentTrack = -1;
                  loopCount = -1;
                }
              }
            }
          }
        );

        player.setLoopCount(repeat);
        player.start();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static void suspend() {
    int trackIdx;
    try {
      // Only a player in the STARTED state is stopped, so a second call to suspend has no further
      // effect.
      if (player != null && player.getState() == Player.STARTED) {
        trackIdx = currentTrack;
        GameConfig.lastTrack = currentTrack;

        int repeat = loopCount;
        player.stop();
        if (canResume(trackIdx)) {
          resumeTrack = trackIdx;
          resumeLoops = repeat;
        } else {
          resumeTrack = -1;
          resumeLoops = -1;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
