/*
 * Holds drawable-related ints as static fields of an abstract class: seventy-four literals v1 to
 * v74 assigned in the static block, and named fields copied from R.drawable when the class
 * initializes. Field initializers and the static block run in source order during initialization,
 * so the named fields are set before v1 to v74. None of the fields is final, so none can be a
 * switch case label and each read happens at run time.
 */
package app.devices;

public abstract class DrawableIds {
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

  public static int v61;

  public static int v62;

  public static int v63;

  public static int v64;

  public static int v65;

  public static int v66;

  public static int v67;

  public static int v68;

  public static int v69;

  public static int v70;

  public static int v71;

  public static int v72;

  public static int v73;

  public static int v74;

  /**
   * Java names differ in style from the R.drawable names they copy, for example statusConnected
   * reads R.drawable.status_connected, so search by the R name when tracing where a value comes
   * from.
   */
  public static int statusConnected = R.drawable.status_connected;

  public static int statusWaiting = R.drawable.status_waiting;

  public static int statusBackingUp = R.drawable.status_backing_up;

  public static int statusRestoring = R.drawable.status_restoring;

  public static int statusError = R.drawable.status_error;

  public static int sourcePhone = R.drawable.source_phone;

  public static int sourceMic = R.drawable.source_mic;

  public static int sourceVoip = R.drawable.source_voip;

  public static int defaultAvatar = R.drawable.default_avatar;

  public static int notificationIcon = R.drawable.notification_icon;

  public static int backupIcon = R.drawable.ic_backup;

  public static int restoreIcon = R.drawable.ic_restore;

  public static int ic_success = R.drawable.ic_success;

  public static int ic_failure = R.drawable.ic_failure;

  public static int xiaomiPowerIcon = R.drawable.xiaomi_power_icon;

  public static int meizuPowerIcon = R.drawable.meizu_power_icon;

  public static int huaweiOldPowerIcon = R.drawable.huawei_old_power_icon;

  public static int huaweiPowerIcon = R.drawable.huawei_power_icon;

  public static int ic_menu = R.drawable.ic_menu;

  public static int ic_arrow_back = R.drawable.ic_arrow_back;

  public static int ic_delete = R.drawable.ic_delete;

  public static int ic_share = R.drawable.ic_share;

  public static int ic_select_all = R.drawable.ic_select_all;

  public static int ic_output_bluetooth = R.drawable.ic_output_bluetooth;

  public static int ic_output_default = R.drawable.ic_output_default;

  public static int ic_output_headset = R.drawable.ic_output_headset;

  public static int ic_output_second = R.drawable.ic_output_second;

  public static int ic_output_third = R.drawable.ic_output_third;

  public static int ic_paused = R.drawable.ic_paused;

  public static int ic_playing = R.drawable.ic_playing;

  public static int incomingCall = R.drawable.incoming_call;

  public static int outgoingCall = R.drawable.outgoing_call;

  public static int recordingIcon = R.drawable.recording_icon;

  public static int errorIcon = R.drawable.error_icon;

  public static int iconIdle = R.drawable.icon_idle;

  public static int recordingBackgroundRight = R.drawable.recording_background_right;

  public static int recordingBackgroundLeft = R.drawable.recording_background_left;

  public static int idleBackgroundRight = R.drawable.idle_background_right;

  public static int idleBackgroundLeft = R.drawable.idle_background_left;

  public static int autoRecordContact = R.drawable.auto_record_contact;

  public static int excludedContact = R.drawable.excluded_contact;

  public static int closeIcon = R.drawable.close_icon;

  public static int pauseIcon = R.drawable.pause_icon;

  public static int playIcon = R.drawable.play_icon;

  public static int starFilled = R.drawable.star_filled;

  public static int starOutline = R.drawable.star_outline;

  static {
    // v1 to v26 ascend from 2131230972 to 2131231036 with gaps, so no formula from the index gives
    // the value; for example v9 = 2131230980 but v10 = 2131230982.
    v1 = 2131230972;
    v2 = 2131230973;
    v3 = 2131230974;
    v4 = 2131230975;
    v5 = 2131230976;
    v6 = 2131230977;
    v7 = 2131230978;
    v8 = 2131230979;
    v9 = 2131230980;
    v10 = 2131230982;
    v11 = 2131230985;
    v12 = 2131230991;
    v13 = 2131230995;
    v14 = 2131230996;
    v15 = 2131231008;
    v16 = 2131231009;
    v17 = 2131231010;
    v18 = 2131231011;
    v19 = 2131231012;
    v20 = 2131231016;
    v21 = 2131231017;
    v22 = 2131231019;
    v23 = 2131231020;
    v24 = 2131231031;
    v25 = 2131231035;
    v26 = 2131231036;
    // From v27 the numbering alternates between two ascending runs: odd fields v27 to v69 hold the
    // low run starting at 2131230865, and even fields v28 to v70 hold the high run starting at
    // 2131231039.
    v27 = 2131230865;
    v28 = 2131231039;
    v29 = 2131230866;
    v30 = 2131231040;
    v31 = 2131230867;
    v32 = 2131231041;
    v33 = 2131230868;
    v34 = 2131231042;
    v35 = 2131230911;
    v36 = 2131231043;
    v37 = 2131230914;
    v38 = 2131231044;
    v39 = 2131230916;
    v40 = 2131231045;
    v41 = 2131230917;
    v42 = 2131231046;
    v43 = 2131230918;
    v44 = 2131231048;
    v45 = 2131230920;
    v46 = 2131231053;
    v47 = 2131230921;
    v48 = 2131231054;
    v49 = 2131230923;
    v50 = 2131231056;
    v51 = 2131230930;
    v52 = 2131231057;
    v53 = 2131230931;
    v54 = 2131231058;
    v55 = 2131230932;
    v56 = 2131231059;
    v57 = 2131230938;
    v58 = 2131231060;
    v59 = 2131230939;
    v60 = 2131231061;
    v61 = 2131230940;
    v62 = 2131231062;
    v63 = 2131230941;
    v64 = 2131231072;
    v65 = 2131230943;
    v66 = 2131231073;
    v67 = 2131230944;
    v68 = 2131231074;
    v69 = 2131230950;
    v70 = 2131231075;
    // v71 to v74 continue the low run up to 2131230970, still below v1 = 2131230972; with the high
    // run entirely above v26 = 2131231036, all 74 values are distinct, the smallest being v27 and
    // the largest v70.
    v71 = 2131230960;
    v72 = 2131230964;
    v73 = 2131230969;
    v74 = 2131230970;
  }
}
