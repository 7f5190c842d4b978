/*
 * Holds five literal ints and three named ints copied from R.dimen at class initialization.
 */
package app.devices;

public abstract class DimenIds {
  public static int v1;

  public static int v2;

  public static int v3;

  public static int v4;

  public static int v5;

  public static int durationExtraWidth = R.dimen.durationExtraWidth;

  public static int timelapse_mark_height = R.dimen.timelapse_mark_height;

  public static int timelapse_mark_width = R.dimen.timelapse_mark_width;

  static {
    // v1 to v3 are consecutive from 2131165335; v4 and v5 form a second adjacent pair at
    // 2131166077 and 2131166078.
    v1 = 2131165335;
    v2 = 2131165336;
    v3 = 2131165337;
    v4 = 2131166077;
    v5 = 2131166078;
  }
}
