package ru.ixsarix.weartracker.common;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static final int black = 2131099681;

    public static final int blue = 2131099682;

    public static final int dark_gray = 2131099713;

    public static final int dark_green = 2131099714;

    public static final int dark_red = 2131099715;

    public static final int gray = 2131099765;

    public static final int green = 2131099766;

    public static final int led_stroke = 2131099769;

    public static final int navy = 2131100424;

    public static final int orange = 2131100428;

    public static final int purple_200 = 2131100438;

    public static final int purple_500 = 2131100439;

    public static final int purple_700 = 2131100440;

    public static final int red = 2131100441;

    public static final int silver = 2131100448;

    public static final int teal_200 = 2131100455;

    public static final int teal_700 = 2131100456;

    public static final int trans = 2131100460;

    public static final int white = 2131100461;

    public static final int yellow = 2131100464;
  }

  public static final class drawable {
    private drawable() {
    }

    public static final int accelerometer;

    public static final int accelerometer_gray;

    public static final int activity_icon_gray;

    public static final int activity_icon_green;

    public static final int band_blue;

    public static final int band_gray;

    public static final int barometer;

    public static final int barometer_gray;

    public static final int base_64 = 2131230913;

    public static final int base_blue_64;

    public static final int base_gray_64;

    public static final int battery;

    public static final int battery_blue = 2131230917;

    public static final int battery_charging;

    public static final int battery_gray;

    public static final int battery_green = 2131230920;

    public static final int battery_red = 2131230921;

    public static final int copy_32 = 2131230960;

    public static final int footprint_blue;

    public static final int footprint_gray;

    public static final int gear;

    public static final int gear_32 = 2131230971;

    public static final int gear_64 = 2131230972;

    public static final int gear_gray;

    public static final int gyroscope;

    public static final int gyroscope_gray;

    public static final int heart_gray;

    public static final int heart_red;

    public static final int home_blue_bold;

    public static final int home_gray_bold;

    public static final int humidity;

    public static final int humidity_gray;

    public static final int led_blue;

    public static final int led_clear;

    public static final int led_dark_gray;

    public static final int led_gray;

    public static final int led_green;

    public static final int led_red;

    public static final int location_blue;

    public static final int location_gray;

    public static final int location_green;

    public static final int magnet;

    public static final int magnet_gray;

    public static final int motion;

    public static final int motion_gray;

    public static final int na;

    public static final int power_blue_32 = 2131231107;

    public static final int power_gray_32 = 2131231108;

    public static final int power_green_32 = 2131231109;

    public static final int power_red_32 = 2131231110;

    public static final int question_32 = 2131231119;

    public static final int question_48 = 2131231120;

    public static final int sensor_blue;

    public static final int sensor_blue_64 = 2131231123;

    public static final int sensor_gray;

    public static final int sensor_gray_32 = 2131231125;

    public static final int sensor_gray_64 = 2131231126;

    public static final int sign_motion;

    public static final int sign_motion_gray;

    public static final int sun;

    public static final int sun_gray;

    public static final int termometer;

    public static final int termometer_gray;

    public static final int watch_on_hand_gray;

    public static final int watch_on_hand_green;

    public static final int watch_on_hand_red = 2131231140;

    public static final int wear_sms_128 = 2131231141;

    public static final int wear_sms_white_128 = 2131231142;

    public static final int wear_sms_white_48 = 2131231143;

    public static final int wear_tracker_256 = 2131231144;

    public static final int wear_tracker_round_144 = 2131231145;

    public static final int wear_tracker_round_256 = 2131231146;

    public static final int wear_tracker_round_48 = 2131231147;

    public static final int wear_tracker_round__white_48 = 2131231148;

    public static final int wear_tracker_round_white;

    public static final int wear_tracker_round_white_48 = 2131231150;

    public static final int wifi_icon_blue;

    public static final int wifi_icon_gray;

    static {
      accelerometer = 2131230899;
      accelerometer_gray = 2131230900;
      activity_icon_gray = 2131230901;
      activity_icon_green = 2131230902;
      band_blue = 2131230907;
      band_gray = 2131230908;
      barometer = 2131230911;
      barometer_gray = 2131230912;
      base_blue_64 = 2131230914;
      base_gray_64 = 2131230915;
      battery = 2131230916;
      battery_charging = 2131230918;
      battery_gray = 2131230919;
      footprint_blue = 2131230967;
      footprint_gray = 2131230968;
      gear = 2131230970;
      gear_gray = 2131230973;
      gyroscope = 2131230979;
      gyroscope_gray = 2131230980;
      heart_gray = 2131230981;
      heart_red = 2131230982;
      home_blue_bold = 2131230984;
      home_gray_bold = 2131230985;
      humidity = 2131230986;
      humidity_gray = 2131230987;
      led_blue = 2131231010;
      led_clear = 2131231011;
      led_dark_gray = 2131231012;
      led_gray = 2131231013;
      led_green = 2131231014;
      led_red = 2131231015;
      location_blue = 2131231017;
      location_gray = 2131231018;
      location_green = 2131231019;
      magnet = 2131231031;
      magnet_gray = 2131231032;
      motion = 2131231044;
      motion_gray = 2131231045;
      na = 2131231083;
      sensor_blue = 2131231122;
      sensor_gray = 2131231124;
      sign_motion = 2131231128;
      sign_motion_gray = 2131231129;
      sun = 2131231131;
      sun_gray = 2131231132;
      termometer = 2131231133;
      termometer_gray = 2131231134;
      watch_on_hand_gray = 2131231138;
      watch_on_hand_green = 2131231139;
      wear_tracker_round_white = 2131231149;
      wifi_icon_blue = 2131231151;
      wifi_icon_gray = 2131231152;
    }
  }

  public static final class string {
    private string() {
    }

    public static final int accelerometer;

    public static final int activity;

    public static final int band;

    public static final int base_station;

    public static final int battery;

    public static final int battery_value = 2131755061;

    public static final int battery_value_zero = 2131755062;

    public static final int body;

    public static final int body_off;

    public static final int body_on;

    public static final int call_info = 2131755072;

    public static final int gyroscope;

    public static final int heart_rate;

    public static final int humidity;

    public static final int light;

    public static final int location;

    public static final int magnetic;

    public static final int motion;

    public static final int place;

    public static final int pressure;

    public static final int sensors = 2131755296;

    public static final int service_notification_channel_name;

    public static final int service_notification_text;

    public static final int settings;

    public static final int sign_motion;

    public static final int state_disabled;

    public static final int state_id_not_found;

    public static final int state_not_started = 2131755318;

    public static final int state_offline = 2131755319;

    public static final int state_offline_last = 2131755320;

    public static final int state_online;

    public static final int state_online_last = 2131755322;

    public static final int state_server_error;

    public static final int state_server_unavailable;

    public static final int state_sleep;

    public static final int state_sleep_until;

    public static final int state_started;

    public static final int state_url_not_found;

    public static final int step_counter;

    public static final int temperature;

    public static final int watch_battery = 2131755341;

    public static final int wifi_networks;

    static {
      accelerometer = 2131755036;
      activity = 2131755037;
      band = 2131755044;
      base_station = 2131755050;
      battery = 2131755051;
      body = 2131755063;
      body_off = 2131755064;
      body_on = 2131755065;
      gyroscope = 2131755120;
      heart_rate = 2131755121;
      humidity = 2131755129;
      light = 2131755133;
      location = 2131755134;
      magnetic = 2131755156;
      motion = 2131755179;
      place = 2131755256;
      pressure = 2131755284;
      service_notification_channel_name = 2131755300;
      service_notification_text = 2131755301;
      settings = 2131755302;
      sign_motion = 2131755306;
      state_disabled = 2131755316;
      state_id_not_found = 2131755317;
      state_online = 2131755321;
      state_server_error = 2131755323;
      state_server_unavailable = 2131755324;
      state_sleep = 2131755325;
      state_sleep_until = 2131755326;
      state_started = 2131755327;
      state_url_not_found = 2131755328;
      step_counter = 2131755330;
      temperature = 2131755332;
      wifi_networks = 2131755342;
    }
  }
}
