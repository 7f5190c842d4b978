/*
 * Holds sixty literal ints, v1 to v60, set in the static block, and named ints that copy R.layout
 * fields at class initialization. None of the fields is final, so they are read at run time and
 * cannot label switch cases.
 */
package app.devices;

public abstract class MipmapIds {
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

  public static int v13;

  public static int v14;

  public static int v15;

  public static int v16;

  public static int v17;

  public static int v18;

  public static int v19;

  public static int v20;

  public static int v21;

  public static int v22;

  public static int v23;

  public static int v24;

  public static int v25;

  public static int v26;

  public static int v27;

  public static int v28;

  public static int v29;

  public static int v30;

  public static int v31;

  public static int v32;

  public static int v33;

  public static int v34;

  public static int v35;

  public static int v36;

  public static int v37;

  public static int v38;

  public static int v39;

  public static int v40;

  public static int v41;

  public static int v42;

  public static int v43;

  public static int v44;

  public static int v45;

  public static int v46;

  public static int v47;

  public static int v48;

  public static int v49;

  public static int v50;

  public static int v51;

  public static int v52;

  public static int v53;

  public static int v54;

  public static int v55;

  public static int v56;

  public static int v57;

  public static int v58;

  public static int v59;

  public static int v60;

  /**
   * Every named field here copies an R.layout field, for example backupOptionsDialog reads
   * R.layout.backup_options_dialog; tutorial_button shares its name with an IdIds field that reads
   * R.id.tutorial_button instead.
   */
  public static int preferenceWrapper = R.layout.preference_wrapper;

  public static int offer_for_review = R.layout.offer_for_review;

  public static int backupOptionsDialog = R.layout.backup_options_dialog;

  public static int ftp_login_dialog = R.layout.ftp_login_dialog;

  public static int ftp_server_dialog = R.layout.ftp_server_dialog;

  public static int item_mail_provider = R.layout.item_mail_provider;

  public static int dialog_mail_login = R.layout.dialog_mail_login;

  public static int dialog_mail_server = R.layout.dialog_mail_server;

  public static int dialog_mail_providers = R.layout.dialog_mail_providers;

  public static int tutorialOverlay = R.layout.tutorial_overlay;

  public static int tutorialCustomPowerManagement = R.layout.tutorial_custom_power_management;

  public static int tutorialBatteryOptimization = R.layout.tutorial_battery_optimization;

  public static int tutorialHelper = R.layout.tutorial_helper;

  public static int tutorialHowToUseNoAuto = R.layout.tutorial_how_to_use_no_auto;

  public static int tutorial_button = R.layout.tutorial_button;

  public static int app_rater_panel = R.layout.app_rater_panel;

  public static int back_on_record_panel = R.layout.back_on_record_panel;

  public static int card_promo_banner = R.layout.card_promo_banner;

  public static int card_review_prompt = R.layout.card_review_prompt;

  public static int migration_panel = R.layout.migration_panel;

  public static int native_ad_item = R.layout.native_ad_item;

  public static int playback_controls = R.layout.playback_controls;

  public static int premium_offer_panel = R.layout.premium_offer_panel;

  public static int records_not_found_panel = R.layout.records_not_found_panel;

  public static int rename_dialog = R.layout.rename_dialog;

  public static int swipe_left_background = R.layout.swipe_left_background;

  public static int swipe_right_background = R.layout.swipe_right_background;

  static {
    // v1 to v26 ascend in short consecutive runs with gaps, for example v1 to v3 are 2131492927 to
    // 2131492929 and v4 jumps to 2131492951.
    v1 = 2131492927;
    v2 = 2131492928;
    v3 = 2131492929;
    v4 = 2131492951;
    v5 = 2131492952;
    v6 = 2131492953;
    v7 = 2131492954;
    v8 = 2131492955;
    v9 = 2131492957;
    v10 = 2131492958;
    v11 = 2131492959;
    v12 = 2131492960;
    v13 = 2131492961;
    v14 = 2131492962;
    v15 = 2131492963;
    v16 = 2131492964;
    v17 = 2131492968;
    v18 = 2131492975;
    v19 = 2131493047;
    v20 = 2131493048;
    v21 = 2131493049;
    v22 = 2131493061;
    v23 = 2131493063;
    v24 = 2131493095;
    v25 = 2131493096;
    v26 = 2131493097;
    // From v27 to v42 the fields alternate: odd fields count up by one from 2131492892 to
    // 2131492899, while even fields continue above v26, from 2131493098 to 2131493109.
    v27 = 2131492892;
    v28 = 2131493098;
    v29 = 2131492893;
    v30 = 2131493099;
    v31 = 2131492894;
    v32 = 2131493100;
    v33 = 2131492895;
    v34 = 2131493101;
    v35 = 2131492896;
    v36 = 2131493102;
    v37 = 2131492897;
    v38 = 2131493105;
    v39 = 2131492898;
    v40 = 2131493106;
    v41 = 2131492899;
    v42 = 2131493109;
    // v43 to v54 pick up where the odd fields stopped, 2131492900 to 2131492911 one apart, and v55
    // to v60 hold 2131492921 to 2131492926, just below v1 = 2131492927; the 60 values are
    // distinct, with v27 the smallest and v42 the largest.
    v43 = 2131492900;
    v44 = 2131492901;
    v45 = 2131492902;
    v46 = 2131492903;
    v47 = 2131492904;
    v48 = 2131492905;
    v49 = 2131492906;
    v50 = 2131492907;
    v51 = 2131492908;
    v52 = 2131492909;
    v53 = 2131492910;
    v54 = 2131492911;
    v55 = 2131492921;
    v56 = 2131492922;
    v57 = 2131492923;
    v58 = 2131492924;
    v59 = 2131492925;
    v60 = 2131492926;
  }
}
