/*
 * Holds one literal in v1 and four named ints copied at class initialization, three from R.attr
 * and button_animation from R.anim.
 */
package app.devices;

public abstract class AttrIds {
  public static int v1;

  public static int checkedBackground = R.attr.checkedBackground;

  public static int uncheckedBackground = R.attr.uncheckedBackground;

  public static int selectedAvatarIcon = R.attr.selectedAvatarIcon;

  public static int button_animation = R.anim.button_animation;

  static {
    v1 = 2130772016;
  }
}
