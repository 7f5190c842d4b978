/*
 * Holds 220 literal ints, v1 to v220, assigned in the static block, and named ints copied from the
 * like-named R.string fields when the class initializes. Field index and numeric value do not
 * track each other, since the literals are laid out in interleaved ascending runs. None of the
 * fields is final, so none is a constant expression: they are read at run time and cannot serve as
 * switch case labels or annotation values.
 */
package app.devices;

public abstract class StringIds {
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

  public static int v75;

  public static int v76;

  public static int v77;

  public static int v78;

  public static int v79;

  public static int v80;

  public static int v81;

  public static int v82;

  public static int v83;

  public static int v84;

  public static int v85;

  public static int v86;

  public static int v87;

  public static int v88;

  public static int v89;

  public static int v90;

  public static int v91;

  public static int v92;

  public static int v93;

  public static int v94;

  public static int v95;

  public static int v96;

  public static int v97;

  public static int v98;

  public static int v99;

  public static int v100;

  public static int v101;

  public static int v102;

  public static int v103;

  public static int v104;

  public static int v105;

  public static int v106;

  public static int v107;

  public static int v108;

  public static int v109;

  public static int v110;

  public static int v111;

  public static int v112;

  public static int v113;

  public static int v114;

  public static int v115;

  public static int v116;

  public static int v117;

  public static int v118;

  public static int v119;

  public static int v120;

  public static int v121;

  public static int v122;

  public static int v123;

  public static int v124;

  public static int v125;

  public static int v126;

  public static int v127;

  public static int v128;

  public static int v129;

  public static int v130;

  public static int v131;

  public static int v132;

  public static int v133;

  public static int v134;

  public static int v135;

  public static int v136;

  public static int v137;

  public static int v138;

  public static int v139;

  public static int v140;

  public static int v141;

  public static int v142;

  public static int v143;

  public static int v144;

  public static int v145;

  public static int v146;

  public static int v147;

  public static int v148;

  public static int v149;

  public static int v150;

  public static int v151;

  public static int v152;

  public static int v153;

  public static int v154;

  public static int v155;

  public static int v156;

  public static int v157;

  public static int v158;

  public static int v159;

  public static int v160;

  public static int v161;

  public static int v162;

  public static int v163;

  public static int v164;

  public static int v165;

  public static int v166;

  public static int v167;

  public static int v168;

  public static int v169;

  public static int v170;

  public static int v171;

  public static int v172;

  public static int v173;

  public static int v174;

  public static int v175;

  public static int v176;

  public static int v177;

  public static int v178;

  public static int v179;

  public static int v180;

  public static int v181;

  public static int v182;

  public static int v183;

  public static int v184;

  public static int v185;

  public static int v186;

  public static int v187;

  public static int v188;

  public static int v189;

  public static int v190;

  public static int v191;

  public static int v192;

  public static int v193;

  public static int v194;

  public static int v195;

  public static int v196;

  public static int v197;

  public static int v198;

  public static int v199;

  public static int v200;

  public static int v201;

  public static int v202;

  public static int v203;

  public static int v204;

  public static int v205;

  public static int v206;

  public static int v207;

  public static int v208;

  public static int v209;

  public static int v210;

  public static int v211;

  public static int v212;

  public static int v213;

  public static int v214;

  public static int v215;

  public static int v216;

  public static int v217;

  public static int v218;

  public static int v219;

  public static int v220;

  /**
   * Each named field is an int copied from the R.string field of the same name, not text; near
   * pairs such as app_name and appName, ok, okay and okButton, or cancel and cancelButton read
   * separate R.string fields.
   */
  public static int notificationChannelName = R.string.notificationChannelName;

  public static int recordingNotStarted = R.string.recordingNotStarted;

  public static int app_name = R.string.app_name;

  public static int aboutText = R.string.aboutText;

  public static int ok = R.string.ok;

  public static int cancel = R.string.cancel;

  public static int delete = R.string.delete;

  public static int supportEmail = R.string.supportEmail;

  public static int noAppFound = R.string.noAppFound;

  public static int shareRecordings = R.string.shareRecordings;

  public static int deleteRecordsQuestion = R.string.deleteRecordsQuestion;

  public static int noteTitle = R.string.noteTitle;

  public static int unknownContact = R.string.unknownContact;

  public static int microphone = R.string.microphone;

  public static int zoom = R.string.zoom;

  public static int googleMeet = R.string.googleMeet;

  public static int reward_video_error = R.string.reward_video_error;

  public static int premium_for_video_pre_text = R.string.premium_for_video_pre_text;

  public static int premium_for_video_post_text = R.string.premium_for_video_post_text;

  public static int purchaseCompleted = R.string.purchaseCompleted;

  public static int purchaseFailed = R.string.purchaseFailed;

  public static int billingUnavailable = R.string.billingUnavailable;

  public static int productUnavailable = R.string.productUnavailable;

  public static int appName = R.string.appName;

  public static int premiumPromoTitleFirst = R.string.premiumPromoTitleFirst;

  public static int premiumPromoTextFirst = R.string.premiumPromoTextFirst;

  public static int premiumPromoActionFirst = R.string.premiumPromoActionFirst;

  public static int premiumPromoTitleSecond = R.string.premiumPromoTitleSecond;

  public static int premiumPromoTextSecond = R.string.premiumPromoTextSecond;

  public static int premiumPromoActionSecond = R.string.premiumPromoActionSecond;

  public static int premiumPromoTitleThird = R.string.premiumPromoTitleThird;

  public static int premiumPromoTextThird = R.string.premiumPromoTextThird;

  public static int premiumPromoActionThird = R.string.premiumPromoActionThird;

  public static int offer_review_thanks = R.string.offer_review_thanks;

  public static int offer_review_thanks_ok = R.string.offer_review_thanks_ok;

  public static int offer_review_pick_image = R.string.offer_review_pick_image;

  public static int offer_review_notification_title_1 = R.string.offer_review_notification_title_1;

  public static int offer_review_notification_text_1 = R.string.offer_review_notification_text_1;

  public static int offer_review_notification_action_1 = R.string.offer_review_notification_action_1;

  public static int offer_review_notification_title_2 = R.string.offer_review_notification_title_2;

  public static int offer_review_notification_text_2 = R.string.offer_review_notification_text_2;

  public static int offer_review_notification_action_2 = R.string.offer_review_notification_action_2;

  public static int auto_cleanup_warning = R.string.auto_cleanup_warning;

  public static int backupConnect = R.string.backupConnect;

  public static int backupConnectMessage = R.string.backupConnectMessage;

  public static int backupInProgress = R.string.backupInProgress;

  public static int backup_system_dropbox = R.string.backup_system_dropbox;

  public static int backup_system_ftp = R.string.backup_system_ftp;

  public static int backup_system_google_drive = R.string.backup_system_google_drive;

  public static int backup_system_mail = R.string.backup_system_mail;

  public static int backup_system_onedrive = R.string.backup_system_onedrive;

  public static int backup_system_other = R.string.backup_system_other;

  public static int backup_title = R.string.backup_title;

  public static int calculating_size = R.string.calculating_size;

  public static int callSettingsTitle = R.string.callSettingsTitle;

  public static int cancelButton = R.string.cancelButton;

  public static int cellular_backup_warning = R.string.cellular_backup_warning;

  public static int confirm = R.string.confirm;

  public static int confirmButton = R.string.confirmButton;

  public static int current_path_read_only = R.string.current_path_read_only;

  public static int current_path_writable = R.string.current_path_writable;

  public static int default_path = R.string.default_path;

  public static int generalSettingsTitle = R.string.generalSettingsTitle;

  public static int ignoreVoipWarning = R.string.ignoreVoipWarning;

  public static int okButton = R.string.okButton;

  public static int overlayUnavailableMessage = R.string.overlayUnavailableMessage;

  public static int phoneServiceName = R.string.phoneServiceName;

  public static int pinDisableConfirm = R.string.pinDisableConfirm;

  public static int pinDisableTitle = R.string.pinDisableTitle;

  public static int pinEmpty = R.string.pinEmpty;

  public static int pinInvalid = R.string.pinInvalid;

  public static int pinSetConfirm = R.string.pinSetConfirm;

  public static int pinSetTitle = R.string.pinSetTitle;

  public static int remove_local_warning = R.string.remove_local_warning;

  public static int restoreInProgress = R.string.restoreInProgress;

  public static int backupOptionsTitle = R.string.backupOptionsTitle;

  public static int permissionStorage = R.string.permissionStorage;

  public static int permissionNetwork = R.string.permissionNetwork;

  public static int optionOnlyStarred = R.string.optionOnlyStarred;

  public static int optionSeparateByDate = R.string.optionSeparateByDate;

  public static int restoringMessage = R.string.restoringMessage;

  public static int backupMessage = R.string.backupMessage;

  public static int backupTitle = R.string.backupTitle;

  public static int downloadFailed = R.string.downloadFailed;

  public static int uploadFailed = R.string.uploadFailed;

  public static int deleteFailed = R.string.deleteFailed;

  public static int loginFailed = R.string.loginFailed;

  public static int createDirectoryFailed = R.string.createDirectoryFailed;

  public static int changeDirectoryFailed = R.string.changeDirectoryFailed;

  public static int move_success = R.string.move_success;

  public static int move_failed = R.string.move_failed;

  public static int move_in_progress = R.string.move_in_progress;

  public static int storage_folder = R.string.storage_folder;

  public static int storage_folder_message = R.string.storage_folder_message;

  public static int default_folder = R.string.default_folder;

  public static int select_folder = R.string.select_folder;

  public static int ftp_server_settings = R.string.ftp_server_settings;

  public static int next = R.string.next;

  public static int ftp_login = R.string.ftp_login;

  public static int connecting = R.string.connecting;

  public static int mail_providers_title = R.string.mail_providers_title;

  public static int mail_server_title = R.string.mail_server_title;

  public static int mail_login_title = R.string.mail_login_title;

  public static int mail_login_check = R.string.mail_login_check;

  public static int mail_login_checking = R.string.mail_login_checking;

  public static int mail_other_provider = R.string.mail_other_provider;

  public static int xiaomiPowerTitle = R.string.xiaomiPowerTitle;

  public static int xiaomiPowerSummary = R.string.xiaomiPowerSummary;

  public static int xiaomiPowerButton = R.string.xiaomiPowerButton;

  public static int meizuPowerTitle = R.string.meizuPowerTitle;

  public static int meizuPowerSummary = R.string.meizuPowerSummary;

  public static int meizuPowerButton = R.string.meizuPowerButton;

  public static int huaweiOldPowerTitle = R.string.huaweiOldPowerTitle;

  public static int huaweiOldPowerSummary = R.string.huaweiOldPowerSummary;

  public static int huaweiOldPowerButton = R.string.huaweiOldPowerButton;

  public static int huaweiPowerTitle = R.string.huaweiPowerTitle;

  public static int huaweiPowerSummary = R.string.huaweiPowerSummary;

  public static int huaweiPowerButton = R.string.huaweiPowerButton;

  public static int wrong_pin = R.string.wrong_pin;

  public static int navigation_button = R.string.navigation_button;

  public static int requiredPermissionsDenied = R.string.requiredPermissionsDenied;

  public static int optionalPermissionsDenied = R.string.optionalPermissionsDenied;

  public static int grantPermissions = R.string.grantPermissions;

  public static int skip = R.string.skip;

  public static int drawer_open = R.string.drawer_open;

  public static int drawer_close = R.string.drawer_close;

  public static int share_subject = R.string.share_subject;

  public static int share_text = R.string.share_text;

  public static int share_chooser_title = R.string.share_chooser_title;

  public static int reward_counter_text = R.string.reward_counter_text;

  public static int disable_recording_title = R.string.disable_recording_title;

  public static int disable_recording_message = R.string.disable_recording_message;

  public static int disable = R.string.disable;

  public static int blocking_not_allowed = R.string.blocking_not_allowed;

  public static int dateSizeCategoryFormat = R.string.dateSizeCategoryFormat;

  public static int dateSizeFormat = R.string.dateSizeFormat;

  public static int filter_all = R.string.filter_all;

  public static int filter_starred = R.string.filter_starred;

  public static int filter_unstarred = R.string.filter_unstarred;

  public static int loading_failed = R.string.loading_failed;

  public static int meetRecording = R.string.meetRecording;

  public static int micRecording = R.string.micRecording;

  public static int no_matching_records = R.string.no_matching_records;

  public static int no_records = R.string.no_records;

  public static int output_bluetooth = R.string.output_bluetooth;

  public static int output_default = R.string.output_default;

  public static int output_headset = R.string.output_headset;

  public static int output_second = R.string.output_second;

  public static int output_third = R.string.output_third;

  public static int positionDurationFormat = R.string.positionDurationFormat;

  public static int rename_title = R.string.rename_title;

  public static int review_close_question = R.string.review_close_question;

  public static int review_option_neutral = R.string.review_option_neutral;

  public static int review_option_positive = R.string.review_option_positive;

  public static int search = R.string.search;

  public static int search_exact = R.string.search_exact;

  public static int select_all = R.string.select_all;

  public static int selected_count = R.string.selected_count;

  public static int share = R.string.share;

  public static int sort_by = R.string.sort_by;

  public static int sort_by_call_type = R.string.sort_by_call_type;

  public static int sort_by_date = R.string.sort_by_date;

  public static int sort_by_name = R.string.sort_by_name;

  public static int sort_by_size = R.string.sort_by_size;

  public static int sort_by_source = R.string.sort_by_source;

  public static int sort_descending = R.string.sort_descending;

  public static int zoomRecording = R.string.zoomRecording;

  public static int descriptionSuffix = R.string.descriptionSuffix;

  public static int contactUsHeader = R.string.contactUsHeader;

  public static int contactUsFileNote = R.string.contactUsFileNote;

  public static int recordingFailed = R.string.recordingFailed;

  public static int recordingFailedDetails = R.string.recordingFailedDetails;

  public static int recordingFailedTitle = R.string.recordingFailedTitle;

  public static int contactUs = R.string.contactUs;

  public static int okay = R.string.okay;

  public static int notificationTitle = R.string.notificationTitle;

  public static int startRecording = R.string.startRecording;

  public static int stopRecording = R.string.stopRecording;

  public static int notRecordingHint = R.string.notRecordingHint;

  public static int recordingHint = R.string.recordingHint;

  public static int recordCallerManually = R.string.recordCallerManually;

  public static int recordCallerAutomatically = R.string.recordCallerAutomatically;

  public static int defaultRecordingText = R.string.defaultRecordingText;

  public static int headsetCallSkipped = R.string.headsetCallSkipped;

  public static int callerNotAutoRecorded = R.string.callerNotAutoRecorded;

  public static int callerAutoRecorded = R.string.callerAutoRecorded;

  public static int statusMic = R.string.statusMic;

  public static int statusHeadsetSkipped = R.string.statusHeadsetSkipped;

  public static int statusAutoRecord = R.string.statusAutoRecord;

  public static int statusNoAutoRecord = R.string.statusNoAutoRecord;

  public static int hintRecording = R.string.hintRecording;

  public static int hintIdle = R.string.hintIdle;

  public static int actionStart = R.string.actionStart;

  public static int actionStop = R.string.actionStop;

  public static int actionManual = R.string.actionManual;

  public static int actionAuto = R.string.actionAuto;

  public static int enabled = R.string.enabled;

  public static int disabled = R.string.disabled;

  public static int meetingCalleeName = R.string.meetingCalleeName;

  static {
    // v1 to v104 come in groups of four, each place continuing its own ascending run: the first
    // places v1, v5, v9 hold 2131886180, 2131886181, 2131886183 and so on, while v2, v3 and v4
    // start runs at 2131886408, 2131886780 and 2131886897.
    v1 = 2131886180;
    v2 = 2131886408;
    v3 = 2131886780;
    v4 = 2131886897;
    v5 = 2131886181;
    v6 = 2131886409;
    v7 = 2131886787;
    v8 = 2131886899;
    v9 = 2131886183;
    v10 = 2131886413;
    v11 = 2131886788;
    v12 = 2131886905;
    v13 = 2131886189;
    v14 = 2131886414;
    v15 = 2131886789;
    v16 = 2131886906;
    v17 = 2131886190;
    v18 = 2131886415;
    v19 = 2131886790;
    v20 = 2131886907;
    v21 = 2131886192;
    v22 = 2131886416;
    v23 = 2131886792;
    v24 = 2131886908;
    v25 = 2131886195;
    v26 = 2131886496;
    v27 = 2131886793;
    v28 = 2131886909;
    v29 = 2131886245;
    v30 = 2131886497;
    v31 = 2131886795;
    v32 = 2131886910;
    v33 = 2131886246;
    v34 = 2131886565;
    v35 = 2131886796;
    v36 = 2131886911;
    v37 = 2131886247;
    v38 = 2131886566;
    v39 = 2131886797;
    v40 = 2131886912;
    v41 = 2131886248;
    v42 = 2131886579;
    v43 = 2131886800;
    v44 = 2131886913;
    v45 = 2131886249;
    v46 = 2131886621;
    v47 = 2131886802;
    v48 = 2131886914;
    v49 = 2131886253;
    v50 = 2131886650;
    v51 = 2131886803;
    v52 = 2131886915;
    v53 = 2131886261;
    v54 = 2131886651;
    v55 = 2131886806;
    v56 = 2131886917;
    v57 = 2131886263;
    v58 = 2131886672;
    v59 = 2131886807;
    v60 = 2131886918;
    v61 = 2131886264;
    v62 = 2131886721;
    v63 = 2131886813;
    v64 = 2131886919;
    v65 = 2131886267;
    v66 = 2131886722;
    v67 = 2131886814;
    v68 = 2131886920;
    v69 = 2131886268;
    v70 = 2131886723;
    v71 = 2131886815;
    v72 = 2131886921;
    v73 = 2131886269;
    v74 = 2131886724;
    v75 = 2131886816;
    v76 = 2131886922;
    v77 = 2131886270;
    v78 = 2131886725;
    v79 = 2131886818;
    v80 = 2131886923;
    v81 = 2131886271;
    v82 = 2131886726;
    v83 = 2131886819;
    v84 = 2131886924;
    v85 = 2131886272;
    v86 = 2131886727;
    v87 = 2131886821;
    v88 = 2131886925;
    v89 = 2131886273;
    v90 = 2131886728;
    v91 = 2131886822;
    v92 = 2131886926;
    v93 = 2131886274;
    v94 = 2131886732;
    v95 = 2131886827;
    v96 = 2131886927;
    v97 = 2131886275;
    v98 = 2131886733;
    v99 = 2131886833;
    v100 = 2131886928;
    v101 = 2131886278;
    v102 = 2131886735;
    v103 = 2131886834;
    v104 = 2131886929;
    // From v105 to v164 the groups grow to five: a new lowest run opens at v105 = 2131886116, the
    // four earlier runs carry on one place to the right, for example v101 = 2131886278 is followed
    // by v106 = 2131886279, and the fifth place climbs from 2131886930 to 2131886985.
    v105 = 2131886116;
    v106 = 2131886279;
    v107 = 2131886736;
    v108 = 2131886835;
    v109 = 2131886930;
    v110 = 2131886136;
    v111 = 2131886280;
    v112 = 2131886742;
    v113 = 2131886836;
    v114 = 2131886975;
    v115 = 2131886138;
    v116 = 2131886281;
    v117 = 2131886743;
    v118 = 2131886845;
    v119 = 2131886976;
    v120 = 2131886139;
    v121 = 2131886282;
    v122 = 2131886744;
    v123 = 2131886858;
    v124 = 2131886977;
    v125 = 2131886140;
    v126 = 2131886372;
    v127 = 2131886745;
    v128 = 2131886860;
    v129 = 2131886978;
    v130 = 2131886142;
    v131 = 2131886373;
    v132 = 2131886746;
    v133 = 2131886862;
    v134 = 2131886979;
    v135 = 2131886150;
    v136 = 2131886374;
    v137 = 2131886747;
    v138 = 2131886863;
    v139 = 2131886980;
    v140 = 2131886153;
    v141 = 2131886375;
    v142 = 2131886748;
    v143 = 2131886864;
    v144 = 2131886981;
    v145 = 2131886155;
    v146 = 2131886376;
    v147 = 2131886749;
    v148 = 2131886876;
    v149 = 2131886982;
    v150 = 2131886158;
    v151 = 2131886377;
    v152 = 2131886750;
    v153 = 2131886877;
    v154 = 2131886983;
    v155 = 2131886159;
    v156 = 2131886378;
    v157 = 2131886751;
    v158 = 2131886878;
    v159 = 2131886984;
    v160 = 2131886161;
    v161 = 2131886380;
    v162 = 2131886754;
    v163 = 2131886879;
    v164 = 2131886985;
    // At v165 the groups return to four, the fifth run having stopped at v164; the last group,
    // v217 to v220, ends one below where v1 to v4 began, at 2131886179, 2131886407, 2131886779 and
    // 2131886896, so all 220 values are distinct, from v105 = 2131886116 up to v164 = 2131886985.
    v165 = 2131886164;
    v166 = 2131886381;
    v167 = 2131886755;
    v168 = 2131886881;
    v169 = 2131886165;
    v170 = 2131886385;
    v171 = 2131886756;
    v172 = 2131886882;
    v173 = 2131886166;
    v174 = 2131886389;
    v175 = 2131886758;
    v176 = 2131886883;
    v177 = 2131886167;
    v178 = 2131886392;
    v179 = 2131886760;
    v180 = 2131886885;
    v181 = 2131886169;
    v182 = 2131886393;
    v183 = 2131886766;
    v184 = 2131886886;
    v185 = 2131886170;
    v186 = 2131886398;
    v187 = 2131886770;
    v188 = 2131886887;
    v189 = 2131886171;
    v190 = 2131886400;
    v191 = 2131886771;
    v192 = 2131886888;
    v193 = 2131886172;
    v194 = 2131886401;
    v195 = 2131886773;
    v196 = 2131886889;
    v197 = 2131886174;
    v198 = 2131886402;
    v199 = 2131886774;
    v200 = 2131886890;
    v201 = 2131886175;
    v202 = 2131886403;
    v203 = 2131886775;
    v204 = 2131886892;
    v205 = 2131886176;
    v206 = 2131886404;
    v207 = 2131886776;
    v208 = 2131886893;
    v209 = 2131886177;
    v210 = 2131886405;
    v211 = 2131886777;
    v212 = 2131886894;
    v213 = 2131886178;
    v214 = 2131886406;
    v215 = 2131886778;
    v216 = 2131886895;
    v217 = 2131886179;
    v218 = 2131886407;
    v219 = 2131886779;
    v220 = 2131886896;
  }
}
