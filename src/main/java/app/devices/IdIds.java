/*
 * Holds 141 literal ints, v1 to v141, set in the static block, plus named ints copied from the
 * like-named R.id fields when the class initializes. Field index and numeric value do not track
 * each other: walking v1 upward, the values jump back and forth between interleaved runs. None of
 * the fields is final, so none can label a switch case.
 */
package app.devices;

public abstract class IdIds {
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

  /**
   * Each named field copies the R.id field of the same name, so near pairs such as seekBar and
   * seek_bar, or progress and progress_bar, read different R.id fields; check which one a caller
   * uses.
   */
  public static int recordingHint = R.id.recordingHint;

  public static int preferenceContainer = R.id.preferenceContainer;

  public static int preferenceButton = R.id.preferenceButton;

  public static int seekBar = R.id.seekBar;

  public static int seekBarMinLabel = R.id.seekBarMinLabel;

  public static int seekBarMaxLabel = R.id.seekBarMaxLabel;

  public static int backupSystemCell = R.id.backupSystemCell;

  public static int backupSystemTitle = R.id.backupSystemTitle;

  public static int backupSystemStatus = R.id.backupSystemStatus;

  public static int backupMessage = R.id.backupMessage;

  public static int backupEnableSwitch = R.id.backupEnableSwitch;

  public static int backupStatusIcon = R.id.backupStatusIcon;

  public static int backupProgressBar = R.id.backupProgressBar;

  public static int backupExpandToggle = R.id.backupExpandToggle;

  public static int backupDetailsPanel = R.id.backupDetailsPanel;

  public static int backupButtonContainer = R.id.backupButtonContainer;

  public static int backupCheckBoxContainer = R.id.backupCheckBoxContainer;

  public static int backupMessageContainer = R.id.backupMessageContainer;

  public static int backupSignOut = R.id.backupSignOut;

  public static int backupHeader = R.id.backupHeader;

  public static int pinEdit = R.id.pinEdit;

  public static int pinConfirmEdit = R.id.pinConfirmEdit;

  public static int avatar = R.id.avatar;

  public static int name = R.id.name;

  public static int removeButton = R.id.removeButton;

  public static int calleeNumberEdit = R.id.calleeNumberEdit;

  public static int calleeAddButton = R.id.calleeAddButton;

  public static int calleeUnknownCheck = R.id.calleeUnknownCheck;

  public static int calleeEmptyText = R.id.calleeEmptyText;

  public static int calleeList = R.id.calleeList;

  public static int loading = R.id.loading;

  public static int action_button = R.id.action_button;

  public static int description = R.id.description;

  public static int rootLayout = R.id.rootLayout;

  public static int countdownText = R.id.countdownText;

  public static int priceSection = R.id.priceSection;

  public static int oldPrice = R.id.oldPrice;

  public static int price = R.id.price;

  public static int mainButton = R.id.mainButton;

  public static int declineButton = R.id.declineButton;

  public static int linkText = R.id.linkText;

  public static int progress = R.id.progress;

  public static int closeButton = R.id.closeButton;

  public static int leaveReviewButton = R.id.leaveReviewButton;

  public static int getBonusButton = R.id.getBonusButton;

  public static int offerVideo = R.id.offerVideo;

  public static int onlyStarred = R.id.onlyStarred;

  public static int separateByDate = R.id.separateByDate;

  public static int login_edit = R.id.login_edit;

  public static int password_edit = R.id.password_edit;

  public static int progress_container = R.id.progress_container;

  public static int progress_bar = R.id.progress_bar;

  public static int progress_text = R.id.progress_text;

  public static int host_edit = R.id.host_edit;

  public static int port_edit = R.id.port_edit;

  public static int path_edit = R.id.path_edit;

  public static int provider_title = R.id.provider_title;

  public static int provider_icon = R.id.provider_icon;

  public static int login = R.id.login;

  public static int password = R.id.password;

  public static int security_ssl_tls = R.id.security_ssl_tls;

  public static int security_starttls = R.id.security_starttls;

  public static int smtp_host = R.id.smtp_host;

  public static int smtp_port = R.id.smtp_port;

  public static int provider_list = R.id.provider_list;

  public static int content_frame = R.id.content_frame;

  public static int toolbar = R.id.toolbar;

  public static int side_bar = R.id.side_bar;

  public static int drawer_layout = R.id.drawer_layout;

  public static int pin_value = R.id.pin_value;

  public static int chooseFolderButton = R.id.chooseFolderButton;

  public static int tutorialVideo = R.id.tutorialVideo;

  public static int skipButton = R.id.skipButton;

  public static int instructionsButton = R.id.instructionsButton;

  public static int tutorialTitle = R.id.tutorialTitle;

  public static int tutorialSummary = R.id.tutorialSummary;

  public static int tutorialIcon = R.id.tutorialIcon;

  public static int tutorial_button = R.id.tutorial_button;

  public static int nav_share = R.id.nav_share;

  public static int nav_rate = R.id.nav_rate;

  public static int nav_about = R.id.nav_about;

  public static int nav_promo = R.id.nav_promo;

  public static int nav_records = R.id.nav_records;

  public static int nav_settings = R.id.nav_settings;

  public static int nav_save = R.id.nav_save;

  public static int nav_go_premium = R.id.nav_go_premium;

  public static int nav_premium_for_video = R.id.nav_premium_for_video;

  public static int nav_record_calls = R.id.nav_record_calls;

  public static int nav_build = R.id.nav_build;

  public static int premium_group = R.id.premium_group;

  public static int build_version = R.id.build_version;

  public static int reward_counter = R.id.reward_counter;

  public static int record_switch = R.id.record_switch;

  public static int ad_body = R.id.ad_body;

  public static int ad_call_to_action = R.id.ad_call_to_action;

  public static int ad_gift = R.id.ad_gift;

  public static int ad_headline = R.id.ad_headline;

  public static int ad_icon = R.id.ad_icon;

  public static int ad_media = R.id.ad_media;

  public static int bad_rating_layout = R.id.bad_rating_layout;

  public static int callType = R.id.callType;

  public static int comment = R.id.comment;

  public static int date = R.id.date;

  public static int dismiss_offer = R.id.dismiss_offer;

  public static int duration = R.id.duration;

  public static int feedback_button = R.id.feedback_button;

  public static int good_rating_layout = R.id.good_rating_layout;

  public static int hide_button = R.id.hide_button;

  public static int hide_container = R.id.hide_container;

  public static int list_frame = R.id.list_frame;

  public static int loading_indicator = R.id.loading_indicator;

  public static int menuButton = R.id.menuButton;

  public static int name_input = R.id.name_input;

  public static int next_mark = R.id.next_mark;

  public static int no_items = R.id.no_items;

  public static int no_items_text = R.id.no_items_text;

  public static int output_mode = R.id.output_mode;

  public static int output_speed = R.id.output_speed;

  public static int panel_container = R.id.panel_container;

  public static int play_pause = R.id.play_pause;

  public static int playbackContainer = R.id.playbackContainer;

  public static int previous_mark = R.id.previous_mark;

  public static int promo_open = R.id.promo_open;

  public static int rate_button = R.id.rate_button;

  public static int rating_bar = R.id.rating_bar;

  public static int rating_question = R.id.rating_question;

  public static int record_list = R.id.record_list;

  public static int review_close = R.id.review_close;

  public static int review_open = R.id.review_open;

  public static int seek_bar = R.id.seek_bar;

  public static int show_offer = R.id.show_offer;

  public static int skip_back = R.id.skip_back;

  public static int skip_forward = R.id.skip_forward;

  public static int starIndicator = R.id.starIndicator;

  public static int button = R.id.button;

  public static int autoRecordToggle = R.id.autoRecordToggle;

  public static int excludeToggle = R.id.excludeToggle;

  public static int starButton = R.id.starButton;

  public static int deleteButton = R.id.deleteButton;

  public static int detailsButton = R.id.detailsButton;

  public static int actionButton = R.id.actionButton;

  public static int playButton = R.id.playButton;

  public static int playbackControls = R.id.playbackControls;

  static {
    // v1 to v33 come in triples, each place continuing its own ascending run: v1, v4, v7 and
    // onward start at 2131296416, v2, v5, v8 and onward at 2131296742, and v3, v6, v9 and onward
    // at 2131296963, that last run ending at v33 = 2131297010.
    v1 = 2131296416;
    v2 = 2131296742;
    v3 = 2131296963;
    v4 = 2131296421;
    v5 = 2131296745;
    v6 = 2131296967;
    v7 = 2131296434;
    v8 = 2131296747;
    v9 = 2131296968;
    v10 = 2131296435;
    v11 = 2131296752;
    v12 = 2131296971;
    v13 = 2131296437;
    v14 = 2131296758;
    v15 = 2131296984;
    v16 = 2131296445;
    v17 = 2131296759;
    v18 = 2131296985;
    v19 = 2131296446;
    v20 = 2131296762;
    v21 = 2131296998;
    v22 = 2131296448;
    v23 = 2131296778;
    v24 = 2131297001;
    v25 = 2131296449;
    v26 = 2131296780;
    v27 = 2131297005;
    v28 = 2131296450;
    v29 = 2131296789;
    v30 = 2131297006;
    v31 = 2131296464;
    v32 = 2131296797;
    v33 = 2131297010;
    // From v34 to v63 only two runs remain and the fields alternate: even fields continue the
    // first run, 2131296484 up to 2131296601, and odd fields the second, 2131296798 up to
    // 2131296827.
    v34 = 2131296484;
    v35 = 2131296798;
    v36 = 2131296501;
    v37 = 2131296799;
    v38 = 2131296506;
    v39 = 2131296800;
    v40 = 2131296509;
    v41 = 2131296802;
    v42 = 2131296520;
    v43 = 2131296805;
    v44 = 2131296538;
    v45 = 2131296810;
    v46 = 2131296544;
    v47 = 2131296812;
    v48 = 2131296546;
    v49 = 2131296813;
    v50 = 2131296548;
    v51 = 2131296814;
    v52 = 2131296551;
    v53 = 2131296817;
    v54 = 2131296567;
    v55 = 2131296822;
    v56 = 2131296571;
    v57 = 2131296824;
    v58 = 2131296585;
    v59 = 2131296825;
    v60 = 2131296592;
    v61 = 2131296826;
    v62 = 2131296601;
    v63 = 2131296827;
    // At v64 triples resume with a new, lower run in first place: v64, v67 and onward go from
    // 2131296306 to v139 = 2131296415, one below v1, while the second and third places carry on
    // the earlier runs and end at v140 = 2131296741 and v141 = 2131296962, each one below the
    // start of the next run.
    v64 = 2131296306;
    v65 = 2131296602;
    v66 = 2131296830;
    v67 = 2131296318;
    v68 = 2131296603;
    v69 = 2131296840;
    v70 = 2131296328;
    v71 = 2131296620;
    v72 = 2131296841;
    v73 = 2131296329;
    v74 = 2131296623;
    v75 = 2131296855;
    v76 = 2131296330;
    v77 = 2131296630;
    v78 = 2131296866;
    v79 = 2131296332;
    v80 = 2131296635;
    v81 = 2131296867;
    v82 = 2131296361;
    v83 = 2131296636;
    v84 = 2131296869;
    v85 = 2131296363;
    v86 = 2131296670;
    v87 = 2131296871;
    v88 = 2131296370;
    v89 = 2131296673;
    v90 = 2131296873;
    v91 = 2131296371;
    v92 = 2131296674;
    v93 = 2131296888;
    v94 = 2131296372;
    v95 = 2131296675;
    v96 = 2131296892;
    v97 = 2131296373;
    v98 = 2131296676;
    v99 = 2131296903;
    v100 = 2131296376;
    v101 = 2131296677;
    v102 = 2131296905;
    v103 = 2131296387;
    v104 = 2131296678;
    v105 = 2131296906;
    v106 = 2131296388;
    v107 = 2131296679;
    v108 = 2131296911;
    v109 = 2131296389;
    v110 = 2131296680;
    v111 = 2131296912;
    v112 = 2131296390;
    v113 = 2131296681;
    v114 = 2131296916;
    v115 = 2131296396;
    v116 = 2131296687;
    v117 = 2131296922;
    v118 = 2131296398;
    v119 = 2131296688;
    v120 = 2131296923;
    v121 = 2131296400;
    v122 = 2131296698;
    v123 = 2131296924;
    v124 = 2131296404;
    v125 = 2131296724;
    v126 = 2131296927;
    v127 = 2131296408;
    v128 = 2131296726;
    v129 = 2131296942;
    v130 = 2131296409;
    v131 = 2131296727;
    v132 = 2131296943;
    v133 = 2131296410;
    v134 = 2131296728;
    v135 = 2131296944;
    v136 = 2131296412;
    v137 = 2131296730;
    v138 = 2131296945;
    v139 = 2131296415;
    v140 = 2131296741;
    // Taken together the 141 values are distinct, running from v64 = 2131296306 up to v33 =
    // 2131297010.
    v141 = 2131296962;
  }
}
