package app.devices;

/**
 * The field is not final, so v1 is read at run time and cannot be a switch case label.
 */
public abstract class AttrIds {
  public static int v1;

  static {
    v1 = 2130772016;
  }
}
