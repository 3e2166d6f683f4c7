package ru.ixsarix.weartracker;

public final class R {
  private R() {
  }

  public static final class array {
    private array() {
    }

    public static final int android_wear_capabilities = 2130903040;

    public static final int pref_tracking_periods = 2130903042;

    public static final int pref_tracking_servers = 2130903043;

    public static final int pref_yes_no_values = 2130903044;
  }

  public static final class color {
    private color() {
    }

    public static final int black = 2131099681;

    public static final int blue = 2131099682;

    public static final int dark_green = 2131099714;

    public static final int gray = 2131099765;

    public static final int green = 2131099766;

    public static final int navy = 2131100424;

    public static final int orange = 2131100428;

    public static final int purple_200 = 2131100438;

    public static final int purple_500 = 2131100439;

    public static final int purple_700 = 2131100440;

    public static final int red = 2131100441;

    public static final int silver = 2131100448;

    public static final int teal_200 = 2131100455;

    public static final int teal_700 = 2131100456;

    public static final int text_color = 2131100457;

    public static final int trans = 2131100460;

    public static final int white = 2131100461;

    public static final int yellow = 2131100464;
  }

  public static final class dimen {
    private dimen() {
    }

    public static final int box_inset_layout_padding = 2131165266;

    public static final int inner_frame_layout_padding = 2131165346;
  }

  public static final class drawable {
    private drawable() {
    }

    public static final int about = 2131230897;

    public static final int about_48 = 2131230898;

    public static final int alarm_blue = 2131230903;

    public static final int back_arrow = 2131230906;

    public static final int band_blue = 2131230907;

    public static final int band_setup_blue = 2131230909;

    public static final int barcode_blue = 2131230910;

    public static final int battery_saver_blue = 2131230922;

    public static final int blue_corners = 2131230923;

    public static final int blue_frame = 2131230924;

    public static final int call_missed_blue = 2131230933;

    public static final int cancel_mark_red = 2131230934;

    public static final int check_blue = 2131230935;

    public static final int checkmark_green = 2131230936;

    public static final int clock_black = 2131230937;

    public static final int clock_blue = 2131230938;

    public static final int cloud_blue = 2131230939;

    public static final int forward_arrow = 2131230969;

    public static final int globe_blue = 2131230974;

    public static final int globe_gray = 2131230975;

    public static final int go_go_green = 2131230976;

    public static final int home_blue = 2131230983;

    public static final int home_blue_bold = 2131230984;

    public static final int infinite_blue = 2131231008;

    public static final int launch_screen = 2131231009;

    public static final int list_item_background = 2131231016;

    public static final int location_accurate = 2131231153;

    public static final int location_rough = 2131231154;

    public static final int mail_32_blue = 2131231033;

    public static final int na = 2131231083;

    public static final int not_found = 2131231155;

    public static final int online_blue = 2131231098;

    public static final int online_clean = 2131231099;

    public static final int online_gray = 2131231100;

    public static final int online_green = 2131231101;

    public static final int online_orange = 2131231102;

    public static final int online_red = 2131231103;

    public static final int plus_mark_green = 2131231105;

    public static final int policy_blue = 2131231106;

    public static final int presence_blue = 2131231112;

    public static final int presence_clean = 2131231113;

    public static final int presence_gray = 2131231114;

    public static final int presence_green = 2131231115;

    public static final int presence_orange = 2131231116;

    public static final int presence_red = 2131231117;

    public static final int qr_code_blue = 2131231118;

    public static final int recycle_bin_48 = 2131231121;

    public static final int service_blue = 2131231127;

    public static final int settings_64 = 2131231156;

    public static final int sms_command_blue = 2131231130;
  }

  public static final class id {
    private id() {
    }

    public static final int about_text = 2131361806;

    public static final int back_button = 2131361887;

    public static final int buttons_layout = 2131361902;

    public static final int cancel_button = 2131361906;

    public static final int cd_cancel_button = 2131361908;

    public static final int cd_header = 2131361909;

    public static final int cd_ok_button = 2131361910;

    public static final int cd_question = 2131361911;

    public static final int cd_text = 2131361912;

    public static final int item_hint = 2131362047;

    public static final int item_icon = 2131362048;

    public static final int item_text = 2131362049;

    public static final int main_menu_list = 2131362067;

    public static final int ok_button = 2131362148;

    public static final int plus_button = 2131362181;

    public static final int pref_icon = 2131362185;

    public static final int pref_layout = 2131362186;

    public static final int pref_title = 2131362187;

    public static final int pref_value = 2131362188;

    public static final int qr_view = 2131362195;

    public static final int sensors_list = 2131362235;

    public static final int settings_list = 2131362236;
  }

  public static final class layout {
    private layout() {
    }

    public static final int activity_about = 2131558428;

    public static final int activity_main = 2131558430;

    public static final int activity_pref = 2131558431;

    public static final int activity_qr = 2131558432;

    public static final int activity_sensors = 2131558433;

    public static final int activity_settings = 2131558434;

    public static final int confirmation_dialog = 2131558435;

    public static final int list_item_layout = 2131558456;
  }

  public static final class string {
    private string() {
    }

    public static final int about_mail = 2131755035;

    public static final int alarm_head = 2131755038;

    public static final int alarm_text = 2131755039;

    public static final int app_name = 2131755041;

    public static final int back = 2131755043;

    public static final int band_already_in_setup_mode = 2131755045;

    public static final int band_server_not_started = 2131755046;

    public static final int band_server_stopped = 2131755047;

    public static final int band_setup_not_started = 2131755048;

    public static final int band_setup_started = 2131755049;

    public static final int battery_policy = 2131755052;

    public static final int battery_title = 2131755060;

    public static final int cancel_action = 2131755080;

    public static final int confirm = 2131755103;

    public static final int confirm_action = 2131755104;

    public static final int crash_message = 2131755109;

    public static final int crash_title = 2131755110;

    public static final int empty = 2131755111;

    public static final int enable_it = 2131755112;

    public static final int google_maps_key = 2131755119;

    public static final int id_not_found = 2131755131;

    public static final int location_age = 2131755135;

    public static final int location_empty = 2131755136;

    public static final int location_icon = 2131755137;

    public static final int location_need_permissions = 2131755138;

    public static final int location_text = 2131755139;

    public static final int no_action = 2131755242;

    public static final int off = 2131755244;

    public static final int offline = 2131755245;

    public static final int ok_button = 2131755246;

    public static final int online = 2131755247;

    public static final int online_icon = 2131755248;

    public static final int phone_permissions_explain = 2131755254;

    public static final int phone_permissions_title = 2131755255;

    public static final int plus_button = 2131755257;

    public static final int policy_head = 2131755258;

    public static final int policy_need = 2131755259;

    public static final int policy_text = 2131755260;

    public static final int pref_about = 2131755261;

    public static final int pref_alarms = 2131755262;

    public static final int pref_band_setup = 2131755263;

    public static final int pref_block_calls = 2131755264;

    public static final int pref_close = 2131755265;

    public static final int pref_continuous_tracking = 2131755266;

    public static final int pref_device_id = 2131755267;

    public static final int pref_enable_service = 2131755268;

    public static final int pref_enable_tracking = 2131755269;

    public static final int pref_icon = 2131755270;

    public static final int pref_no_key = 2131755271;

    public static final int pref_permissions = 2131755272;

    public static final int pref_permissions_all = 2131755273;

    public static final int pref_permissions_not_all = 2131755274;

    public static final int pref_qr_code = 2131755275;

    public static final int pref_sms_commands = 2131755276;

    public static final int pref_tracking_off = 2131755277;

    public static final int pref_tracking_on = 2131755278;

    public static final int pref_tracking_period = 2131755279;

    public static final int pref_tracking_server = 2131755280;

    public static final int pref_use_places = 2131755281;

    public static final int pref_value = 2131755282;

    public static final int privacy_policy = 2131755285;

    public static final int privacy_uri = 2131755286;

    public static final int send_chooser_title = 2131755291;

    public static final int send_email = 2131755292;

    public static final int send_ok = 2131755293;

    public static final int send_subject = 2131755294;

    public static final int send_text = 2131755295;

    public static final int sensors = 2131755296;

    public static final int sensors_icon = 2131755297;

    public static final int server_error = 2131755298;

    public static final int server_unavailable = 2131755299;

    public static final int settings = 2131755302;

    public static final int settings_icon = 2131755303;

    public static final int sleep = 2131755307;

    public static final int sms_permissions_explain = 2131755312;

    public static final int sms_permissions_title = 2131755313;

    public static final int sms_white_list_warning = 2131755314;

    public static final int stat_info = 2131755315;

    public static final int test = 2131755333;

    public static final int title_activity_about = 2131755334;

    public static final int title_activity_pref = 2131755335;

    public static final int title_activity_sensors = 2131755336;

    public static final int title_activity_settings = 2131755337;

    public static final int url_not_found = 2131755338;

    public static final int yes_action = 2131755345;
  }

  public static final class style {
    private style() {
    }

    public static final int AlertDialogWear = 2131820546;

    public static final int Theme_AppCompat_Wear = 2131821129;

    public static final int Theme_Launcher = 2131821136;
  }
}
