/*
 * Holds eight literal ints and six named ints copied from R.style at class initialization; the
 * literals form four adjacent pairs: v1 and v2, v3 and v4, v5 and v6, v7 and v8.
 */
package app.devices;

public abstract class StyleIds {
  public static int v1;

  public static int v2;

  public static int v3;

  public static int v4;

  public static int v5;

  public static int v6;

  public static int v7;

  public static int v8;

  public static int AppTheme = R.style.AppTheme;

  public static int AppTheme_Dark = R.style.AppTheme_Dark;

  public static int splash_light = R.style.splash_light;

  public static int splash_dark = R.style.splash_dark;

  public static int ScaleFadeOutRight = R.style.ScaleFadeOutRight;

  public static int ScaleFadeOutLeft = R.style.ScaleFadeOutLeft;

  static {
    v1 = 2131951632;
    v2 = 2131951633;
    v3 = 2131951635;
    v4 = 2131951636;
    v5 = 2131951990;
    v6 = 2131951991;
    v7 = 2131952071;
    v8 = 2131952072;
  }
}
