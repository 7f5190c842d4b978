/*
 * Holds three literal ints and named ints copied from the like-named R.layout fields when the
 * class initializes; the fields are static and not final, so they are read at run time and cannot
 * be switch case labels.
 */
package app.devices;

public abstract class LayoutIds {
  public static int v1;

  public static int v2;

  public static int v3;

  /**
   * Most Java names are camelCase forms of snake_case R.layout names, for example
   * seekBarPreference reads R.layout.seek_bar_preference, while some, such as activity_main, keep
   * the R name unchanged.
   */
  public static int seekBarPreference = R.layout.seek_bar_preference;

  public static int backupSystemPreference = R.layout.backup_system_preference;

  public static int backupSystemCell = R.layout.backup_system_cell;

  public static int pinSetDialog = R.layout.pin_set_dialog;

  public static int pinCheckDialog = R.layout.pin_check_dialog;

  public static int calleeCell = R.layout.callee_cell;

  public static int calleesPreferenceDialog = R.layout.callees_preference_dialog;

  public static int activity_premium_for_video_pre = R.layout.activity_premium_for_video_pre;

  public static int activity_premium_for_video_post = R.layout.activity_premium_for_video_post;

  public static int tutorialPremiumOffer = R.layout.tutorial_premium_offer;

  public static int progress = R.layout.progress;

  public static int activity_main = R.layout.activity_main;

  public static int activity_pinlock = R.layout.activity_pinlock;

  public static int activity_splash_screen = R.layout.activity_splash_screen;

  public static int tutorialPermissions = R.layout.tutorial_permissions;

  public static int tutorialStorage = R.layout.tutorial_storage;

  public static int tutorialWelcomeHowToUse = R.layout.tutorial_welcome_how_to_use;

  public static int tutorialWifiCalling = R.layout.tutorial_wifi_calling;

  public static int dateHeaderCell = R.layout.date_header_cell;

  public static int noItemsCell = R.layout.no_items_cell;

  public static int recordCell = R.layout.record_cell;

  public static int recordsList = R.layout.records_list;

  public static int popupRight = R.layout.popup_right;

  public static int popupLeft = R.layout.popup_left;

  public static int recordCellJustRecorded = R.layout.record_cell_just_recorded;

  static {
    // The three literals are not adjacent: 2130968837, 2130968847 and 2130969003.
    v1 = 2130968837;
    v2 = 2130968847;
    v3 = 2130969003;
  }
}
