package com.galnolor.irkit.markuptool;

public final class R {
  private R() {}

  public static final class color {
    public static final int alertTextColor = 2130771968;
    public static final int baseBackgroundColor = 2130771969;
    public static final int baseTextColor = 2130771970;
    public static final int disabledTextColor = 2130771971;
    public static final int frameBackgroundColor = 2130771972;
    public static final int ic_launcher_background = 2130771973;
    public static final int importantTextColor = 2130771974;
    public static final int outlinedBoxTextColor = 2130771975;
    public static final int outlined_box_normal = 2130771976;
    public static final int titleBarBackgroundColor = 2130771977;

    private color() {}
  }

  public static final class dimen {
    public static final int baseElevation = 2130837504;
    public static final int baseOffset = 2130837505;
    public static final int clickableCycleHeight = 2130837506;
    public static final int clickableViewHeight = 2130837507;
    public static final int controlOffset = 2130837508;
    public static final int cookieWidth = 2130837509;
    public static final int outlinedBoxExtraHeight = 2130837510;
    public static final int outlinedBoxHeight = 2130837511;
    public static final int outlinedBoxRadius = 2130837512;
    public static final int outlinedBoxStrokeWidth = 2130837513;
    public static final int outlinedBoxTextPadding = 2130837514;
    public static final int outlinedBoxTextStartX = 2130837515;
    public static final int textOffset = 2130837516;
    public static final int titleBarHeight = 2130837517;
    public static final int titleBarPaddingVerital = 2130837518;
    public static final int vdelimiterHeight = 2130837519;
    public static final int verticalTextSpace = 2130837520;
    public static final int verticalTextSpace6 = 2130837521;

    private dimen() {}
  }

  public static final class drawable {
    public static final int auth = 2130903040;
    public static final int bg_button_blue = 2130903041;
    public static final int bg_button_gray = 2130903042;
    public static final int bg_cancel = 2130903043;
    public static final int bg_clickable = 2130903044;
    public static final int bg_dialog_progress = 2130903045;
    public static final int bg_dialog_quit = 2130903046;
    public static final int bg_editbox = 2130903047;
    public static final int bg_frame_rounded = 2130903048;
    public static final int bg_outlined_box = 2130903049;
    public static final int bg_popup = 2130903050;
    public static final int bg_spinner = 2130903051;
    public static final int cleanup_default = 2130903052;
    public static final int cleanup_disabled = 2130903053;
    public static final int cleanup_pressed = 2130903054;
    public static final int delimiter = 2130903055;
    public static final int delimiter_blue = 2130903056;
    public static final int delimiter_green = 2130903057;
    public static final int delimiter_grey = 2130903058;
    public static final int delimiter_red = 2130903059;
    public static final int delimiter_teal = 2130903060;
    public static final int ic_0_2x_24 = 2130903061;
    public static final int ic_0_2x_24_default = 2130903062;
    public static final int ic_0_2x_24_disabled = 2130903063;
    public static final int ic_0_2x_24_pressed = 2130903064;
    public static final int ic_0_2x_24_select = 2130903065;
    public static final int ic_0_2x_24_select_default = 2130903066;
    public static final int ic_0_2x_24_select_disabled = 2130903067;
    public static final int ic_0_2x_24_select_pressed = 2130903068;
    public static final int ic_0_5x_24 = 2130903069;
    public static final int ic_0_5x_24_default = 2130903070;
    public static final int ic_0_5x_24_disabled = 2130903071;
    public static final int ic_0_5x_24_pressed = 2130903072;
    public static final int ic_0_5x_24_select = 2130903073;
    public static final int ic_0_5x_24_select_default = 2130903074;
    public static final int ic_0_5x_24_select_disabled = 2130903075;
    public static final int ic_0_5x_24_select_pressed = 2130903076;
    public static final int ic_1x_24 = 2130903077;
    public static final int ic_1x_24_default = 2130903078;
    public static final int ic_1x_24_disabled = 2130903079;
    public static final int ic_1x_24_pressed = 2130903080;
    public static final int ic_1x_24_select = 2130903081;
    public static final int ic_1x_24_select_default = 2130903082;
    public static final int ic_1x_24_select_disabled = 2130903083;
    public static final int ic_1x_24_select_pressed = 2130903084;
    public static final int ic_2x_24 = 2130903085;
    public static final int ic_2x_24_default = 2130903086;
    public static final int ic_2x_24_disabled = 2130903087;
    public static final int ic_2x_24_pressed = 2130903088;
    public static final int ic_2x_24_select = 2130903089;
    public static final int ic_2x_24_select_default = 2130903090;
    public static final int ic_2x_24_select_disabled = 2130903091;
    public static final int ic_2x_24_select_pressed = 2130903092;
    public static final int ic_add_24 = 2130903093;
    public static final int ic_add_24_default = 2130903094;
    public static final int ic_add_24_disabled = 2130903095;
    public static final int ic_add_24_pressed = 2130903096;
    public static final int ic_arrow_left_24 = 2130903097;
    public static final int ic_arrow_left_24_default = 2130903098;
    public static final int ic_arrow_left_24_disabled = 2130903099;
    public static final int ic_arrow_left_24_pressed = 2130903100;
    public static final int ic_arrow_right_24 = 2130903101;
    public static final int ic_arrow_right_24_default = 2130903102;
    public static final int ic_arrow_right_24_disabled = 2130903103;
    public static final int ic_arrow_right_24_pressed = 2130903104;
    public static final int ic_cancel_24 = 2130903105;
    public static final int ic_cancel_24_default = 2130903106;
    public static final int ic_cancel_24_disabled = 2130903107;
    public static final int ic_cancel_24_pressed = 2130903108;
    public static final int ic_cleanup = 2130903109;
    public static final int ic_commit_24 = 2130903110;
    public static final int ic_commit_24_default = 2130903111;
    public static final int ic_commit_24_disabled = 2130903112;
    public static final int ic_commit_24_pressed = 2130903113;
    public static final int ic_copy_24 = 2130903114;
    public static final int ic_copy_24_default = 2130903115;
    public static final int ic_copy_24_disabled = 2130903116;
    public static final int ic_copy_24_pressed = 2130903117;
    public static final int ic_delete_24 = 2130903118;
    public static final int ic_delete_24_default = 2130903119;
    public static final int ic_delete_24_disabled = 2130903120;
    public static final int ic_delete_24_pressed = 2130903121;
    public static final int ic_drop_24 = 2130903122;
    public static final int ic_drop_24_default = 2130903123;
    public static final int ic_drop_24_disabled = 2130903124;
    public static final int ic_drop_24_pressed = 2130903125;
    public static final int ic_filter_24 = 2130903126;
    public static final int ic_filter_24_default = 2130903127;
    public static final int ic_filter_24_disabled = 2130903128;
    public static final int ic_filter_24_pressed = 2130903129;
    public static final int ic_image_24 = 2130903130;
    public static final int ic_image_24_default = 2130903131;
    public static final int ic_image_24_disabled = 2130903132;
    public static final int ic_image_24_pressed = 2130903133;
    public static final int ic_information_24 = 2130903134;
    public static final int ic_information_24_default = 2130903135;
    public static final int ic_information_24_disabled = 2130903136;
    public static final int ic_information_24_pressed = 2130903137;
    public static final int ic_keyboard_down_24 = 2130903138;
    public static final int ic_keyboard_down_24_default = 2130903139;
    public static final int ic_keyboard_down_24_disabled = 2130903140;
    public static final int ic_keyboard_down_24_pressed = 2130903141;
    public static final int ic_keyboard_up_24 = 2130903142;
    public static final int ic_keyboard_up_24_default = 2130903143;
    public static final int ic_keyboard_up_24_disabled = 2130903144;
    public static final int ic_keyboard_up_24_pressed = 2130903145;
    public static final int ic_link_24 = 2130903146;
    public static final int ic_link_24_default = 2130903147;
    public static final int ic_link_24_disabled = 2130903148;
    public static final int ic_link_24_invisible = 2130903149;
    public static final int ic_link_24_pressed = 2130903150;
    public static final int ic_link_24_select = 2130903151;
    public static final int ic_link_24_visible = 2130903152;
    public static final int ic_locked_24_default = 2130903153;
    public static final int ic_open_48 = 2130903154;
    public static final int ic_open_48_default = 2130903155;
    public static final int ic_open_48_disabled = 2130903156;
    public static final int ic_open_48_pressed = 2130903157;
    public static final int ic_reboot_24 = 2130903158;
    public static final int ic_reboot_24_default = 2130903159;
    public static final int ic_reboot_24_disabled = 2130903160;
    public static final int ic_reboot_24_pressed = 2130903161;
    public static final int ic_rename_24 = 2130903162;
    public static final int ic_rename_24_default = 2130903163;
    public static final int ic_rename_24_disabled = 2130903164;
    public static final int ic_rename_24_pressed = 2130903165;
    public static final int ic_three_docs_24 = 2130903166;
    public static final int ic_three_docs_24_default = 2130903167;
    public static final int ic_three_docs_24_disabled = 2130903168;
    public static final int ic_three_docs_24_pressed = 2130903169;
    public static final int ic_zoom_press_24 = 2130903170;
    public static final int ic_zoom_press_24_default = 2130903171;
    public static final int ic_zoom_press_24_disabled = 2130903172;
    public static final int ic_zoom_press_24_pressed = 2130903173;
    public static final int ic_zoom_up_24 = 2130903174;
    public static final int ic_zoom_up_24_default = 2130903175;
    public static final int ic_zoom_up_24_disabled = 2130903176;
    public static final int ic_zoom_up_24_pressed = 2130903177;
    public static final int progress_gray = 2130903178;

    private drawable() {}
  }

  public static final class font {
    public static final int montserrat_bold = 2130968576;
    public static final int montserrat_extra_light = 2130968577;
    public static final int montserrat_light = 2130968578;
    public static final int montserrat_medium = 2130968579;
    public static final int roboto_bold = 2130968580;
    public static final int roboto_extra_light = 2130968581;
    public static final int roboto_light = 2130968582;
    public static final int roboto_medium = 2130968583;
    public static final int roboto_thin = 2130968584;

    private font() {}
  }

  public static final class id {
    public static final int btnAddBox = 2131034112;
    public static final int btnCancel = 2131034113;
    public static final int btnClasses = 2131034114;
    public static final int btnCommit = 2131034115;
    public static final int btnCopyBox = 2131034116;
    public static final int btnDelete = 2131034117;
    public static final int btnDeleteBox = 2131034118;
    public static final int btnFilter = 2131034119;
    public static final int btnHideAll = 2131034120;
    public static final int btnLeft = 2131034121;
    public static final int btnLink = 2131034122;
    public static final int btnLinkGroup = 2131034123;
    public static final int btnLogon = 2131034124;
    public static final int btnOpen = 2131034125;
    public static final int btnQuit = 2131034126;
    public static final int btnReboot = 2131034127;
    public static final int btnRenameBox = 2131034128;
    public static final int btnRight = 2131034129;
    public static final int btnShowAll = 2131034130;
    public static final int btnShowImage = 2131034131;
    public static final int btnThreeDocs = 2131034132;
    public static final int cancelButton = 2131034133;
    public static final int colorSquare = 2131034134;
    public static final int constraintLayout = 2131034135;
    public static final int dialogMessage = 2131034136;
    public static final int dialogRootView = 2131034137;
    public static final int dialogTitle = 2131034138;
    public static final int etHost = 2131034139;
    public static final int etPassword = 2131034140;
    public static final int etUsername = 2131034141;
    public static final int exitButton = 2131034142;
    public static final int fullScreenImageView = 2131034143;
    public static final int gridView = 2131034144;
    public static final int gvCommit = 2131034145;
    public static final int imageContainer = 2131034146;
    public static final int imageGridView = 2131034147;
    public static final int imageName = 2131034148;
    public static final int imageView = 2131034149;
    public static final int ivCircle0_2x = 2131034150;
    public static final int ivCircle0_5x = 2131034151;
    public static final int ivCircle1x = 2131034152;
    public static final int ivCircle2x = 2131034153;
    public static final int ivLink = 2131034154;
    public static final int ivLocked = 2131034155;
    public static final int linearLayoutObjectListView = 2131034156;
    public static final int ll = 2131034157;
    public static final int llCircle0_2x = 2131034158;
    public static final int llCircle0_5x = 2131034159;
    public static final int llCircle1x = 2131034160;
    public static final int llCircle2x = 2131034161;
    public static final int llFastBtn = 2131034162;
    public static final int objectListBox = 2131034163;
    public static final int objectListView = 2131034164;
    public static final int objectName = 2131034165;
    public static final int objextId = 2131034166;
    public static final int progressBar = 2131034167;
    public static final int progressSpinner = 2131034168;
    public static final int rootLayout = 2131034169;
    public static final int setScaleButton = 2131034170;
    public static final int setScaleImage = 2131034171;
    public static final int sidePanel = 2131034172;
    public static final int textViewCount = 2131034173;
    public static final int textViewCountImages = 2131034174;
    public static final int textViewCountImagesDL = 2131034175;
    public static final int textViewCountObject = 2131034176;
    public static final int textViewDimensions = 2131034177;
    public static final int textViewFileName = 2131034178;
    public static final int textViewFileSize = 2131034179;
    public static final int textViewImageCount = 2131034180;
    public static final int textViewImageNum = 2131034181;
    public static final int textViewObjectCount = 2131034182;
    public static final int textViewSizePrj = 2131034183;
    public static final int topBar = 2131034184;
    public static final int tvAlert = 2131034185;
    public static final int tvClasses = 2131034186;
    public static final int tvCommit = 2131034187;
    public static final int tvLink = 2131034188;
    public static final int tvMessage = 2131034189;
    public static final int tvName = 2131034190;
    public static final int v_hdelimiter1fLink = 2131034191;

    private id() {}
  }

  public static final class layout {
    public static final int btn_0_2x = 2131099648;
    public static final int btn_0_2x_select = 2131099649;
    public static final int btn_0_5x = 2131099650;
    public static final int btn_0_5x_select = 2131099651;
    public static final int btn_1x = 2131099652;
    public static final int btn_1x_select = 2131099653;
    public static final int btn_2x = 2131099654;
    public static final int btn_2x_select = 2131099655;
    public static final int btn_add = 2131099656;
    public static final int btn_cancel = 2131099657;
    public static final int btn_commit = 2131099658;
    public static final int btn_connect = 2131099659;
    public static final int btn_copy = 2131099660;
    public static final int btn_delete = 2131099661;
    public static final int btn_dropdata = 2131099662;
    public static final int btn_dropdata_small = 2131099663;
    public static final int btn_filter = 2131099664;
    public static final int btn_image = 2131099665;
    public static final int btn_information = 2131099666;
    public static final int btn_left = 2131099667;
    public static final int btn_link = 2131099668;
    public static final int btn_reboot = 2131099669;
    public static final int btn_rename = 2131099670;
    public static final int btn_right = 2131099671;
    public static final int btn_three_docs = 2131099672;
    public static final int dialog_delete = 2131099673;
    public static final int dialog_full_screen_image = 2131099674;
    public static final int dialog_list_object = 2131099675;
    public static final int dialog_progress = 2131099676;
    public static final int dialog_progress_load = 2131099677;
    public static final int dialog_quit = 2131099678;
    public static final int v_delimiter2 = 2131099679;
    public static final int v_hdelimiter1f = 2131099680;
    public static final int v_vdelimiter1 = 2131099681;
    public static final int v_vdelimiter1f = 2131099682;
    public static final int v_vdelimiter1f_button = 2131099683;
    public static final int v_vdelimiter2 = 2131099684;
    public static final int view_auth = 2131099685;
    public static final int view_item_object = 2131099686;
    public static final int view_item_object_sample = 2131099687;
    public static final int view_item_prew_image = 2131099688;
    public static final int view_item_project = 2131099689;
    public static final int view_labelimg = 2131099690;
    public static final int view_preview_images = 2131099691;
    public static final int view_projects = 2131099692;

    private layout() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 2131165184;
    public static final int ic_launcher_foreground = 2131165185;
    public static final int ic_launcher_round = 2131165186;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 2131230720;
    public static final int auth_invalid_network = 2131230721;
    public static final int auth_invalid_passwd = 2131230722;
    public static final int auth_invalid_server = 2131230723;
    public static final int auth_invalid_user = 2131230724;
    public static final int auth_passwd = 2131230725;
    public static final int auth_passwd_hint = 2131230726;
    public static final int auth_post = 2131230727;
    public static final int auth_server = 2131230728;
    public static final int auth_server_hint = 2131230729;
    public static final int auth_title = 2131230730;
    public static final int auth_unavailable = 2131230731;
    public static final int auth_user = 2131230732;
    public static final int auth_user_hint = 2131230733;
    public static final int commit_error = 2131230734;
    public static final int commit_file_error = 2131230735;
    public static final int commit_progress = 2131230736;
    public static final int connect = 2131230737;
    public static final int create_object_error = 2131230738;
    public static final int download_error = 2131230739;
    public static final int download_progress = 2131230740;
    public static final int download_start = 2131230741;
    public static final int empty = 2131230742;
    public static final int exit = 2131230743;
    public static final int hide = 2131230744;
    public static final int images = 2131230745;
    public static final int interrupt = 2131230746;
    public static final int interrupt_error = 2131230747;
    public static final int invisible_object_error = 2131230748;
    public static final int name = 2131230749;
    public static final int object_count = 2131230750;
    public static final int onbackpressed = 2131230751;
    public static final int one = 2131230752;
    public static final int project_classes = 2131230753;
    public static final int project_downloaded = 2131230754;
    public static final int projects_counter = 2131230755;
    public static final int show = 2131230756;
    public static final int slash = 2131230757;
    public static final int zero = 2131230758;

    private string() {}
  }

  public static final class style {
    public static final int AppTheme = 2131296256;
    public static final int CustomDialogTheme = 2131296257;
    public static final int DataLoader_Dialog = 2131296258;
    public static final int DataLoader_ProgressBar = 2131296259;
    public static final int MinimalSpinner = 2131296260;
    public static final int TextAppearance_Oulined_Box_Hint = 2131296261;
    public static final int TextAppearance_Project_Commits = 2131296262;
    public static final int TextAppearance_Project_Data = 2131296263;
    public static final int TextAppearance_Project_Label = 2131296264;
    public static final int TextAppearance_Project_Name = 2131296265;
    public static final int TextAppearance_Title = 2131296266;
    public static final int TextAppearance_Title_AppInfo = 2131296267;
    public static final int _TextAppearance_Large = 2131296268;
    public static final int _TextAppearance_Large_XL = 2131296269;
    public static final int _TextAppearance_Large_XXL = 2131296270;
    public static final int _TextAppearance_Medium = 2131296271;
    public static final int _TextAppearance_Small = 2131296272;

    private style() {}
  }

  public static final class xml {
    public static final int backup_rules = 2131361792;
    public static final int data_extraction_rules = 2131361793;

    private xml() {}
  }
}
