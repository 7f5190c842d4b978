package app.devices;

/**
 * The fields are not final, so any code can overwrite the values set here.
 */
public abstract class LayoutIds {
  public static int v1;

  public static int v2;

  public static int v3;

  static {
    v1 = 2130968837;
    v2 = 2130968847;
    v3 = 2130969003;
  }
}
