/*
 * Holds color-related ints as static fields of an abstract class: twelve literals v1 to v12 set in
 * the static block, and named fields copied once from the like-named R.color fields when the class
 * initializes. None of the fields is final, so none is a constant expression; they are read at run
 * time and cannot be switch case labels.
 */
package app.devices;

public abstract class ColorIds {
  public static int v1;

  public static int v2;

  public static int v3;

  public static int v4;

  public static int v5;

  public static int v6;

  public static int v7;

  public static int v8;

  public static int v9;

  public static int v10;

  public static int v11;

  public static int v12;

  public static int recording_on = R.color.recording_on;

  public static int recording_off = R.color.recording_off;

  public static int notificationColor = R.color.notificationColor;

  public static int backupProgress = R.color.backupProgress;

  public static int pickerDivider = R.color.pickerDivider;

  public static int icon_tint = R.color.icon_tint;

  public static int durationExpandedDark = R.color.durationExpandedDark;

  public static int durationExpandedLight = R.color.durationExpandedLight;

  public static int timelapse_mark = R.color.timelapse_mark;

  public static int timelapse_mark_passed = R.color.timelapse_mark_passed;

  public static int tint_dark_theme = R.color.tint_dark_theme;

  public static int tint_light_theme = R.color.tint_light_theme;

  public static int errorColor = R.color.errorColor;

  public static int autoRecordDefault = R.color.autoRecordDefault;

  public static int autoRecordSelected = R.color.autoRecordSelected;

  public static int autoRecordSelection = R.color.autoRecordSelection;

  public static int autoRecordSelectedSelection = R.color.autoRecordSelectedSelection;

  public static int excludedDefault = R.color.excludedDefault;

  public static int excludedSelected = R.color.excludedSelected;

  public static int excludedSelection = R.color.excludedSelection;

  public static int excludedSelectedSelection = R.color.excludedSelectedSelection;

  static {
    // v1 to v9 are consecutive, so vN equals 2131099706 + N for those, for example v5 =
    // 2131099711; the run breaks at v10, which is 2131099717 rather than 2131099716, and v11 and
    // v12 jump further.
    v1 = 2131099707;
    v2 = 2131099708;
    v3 = 2131099709;
    v4 = 2131099710;
    v5 = 2131099711;
    v6 = 2131099712;
    v7 = 2131099713;
    v8 = 2131099714;
    v9 = 2131099715;
    v10 = 2131099717;
    v11 = 2131099722;
    v12 = 2131099733;
  }
}
