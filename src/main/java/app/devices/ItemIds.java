/*
 * Holds three consecutive literals, v1 to v3 from 2131820553, and three named ints copied from
 * R.raw at class initialization.
 */
package app.devices;

public abstract class ItemIds {
  public static int v1;

  public static int v2;

  public static int v3;

  public static int offer_review_video = R.raw.offer_review_video;

  public static int overlayTutorialVideo = R.raw.overlay_tutorial_video;

  public static int msalConfig = R.raw.msal_config;

  static {
    v1 = 2131820553;
    v2 = 2131820554;
    v3 = 2131820555;
  }
}
