/**
 * Holds global switches and a counter for diagnostics, with helpers that print assertion failures
 * and trace lines to standard output; the printing in incrementActors and trace depends on
 * traceEnabled.
 */
public class Debug {

  public static boolean assertEnabled = true;
  public static boolean traceEnabled = true;


  public static boolean profilingEnabled = false;
  public static boolean verboseEnabled = false;
  public static boolean logEnabled = false;
  public static boolean debugEnabled = false;
  public static long timestamp = 0;

  public static boolean strictMode = false;

  // message for a visible actor whose animation is missing
  public static boolean checkAnimations = false;
  // attribute markers drawn into the map buffer
  public static boolean showAttributes = false;
  // the map drawn as its attribute grid
  public static boolean attributeView = false;


  public static void assertTrue(boolean expr, String msg) {
    try {
      // A failed check with a null message prints nothing.
      if (!expr && msg != null) {
        System.out.print(" !!! ASSERT: ");
        System.out.println(msg);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  public static int activeActorCount;

  public static void incrementActors() {
    // The count is incremented before tracing, so the printed value includes this actor.
    activeActorCount++;
    if (traceEnabled) {
      trace(" ++ _active_actors_count " + activeActorCount);
    }
  }

  public static void traceNode(Actor node) {
  }

  /**
   * Prints only when traceEnabled is set, so callers need not check it first.
   */
  public static void trace(String text) {
    if (traceEnabled) {
      System.out.print("Trace > ");
      System.out.println(text);
    }
  }
}
