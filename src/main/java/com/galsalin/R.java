package com.galsalin;

public final class R {
  private R() {}

  public static final class color {
    public static int colorPrimary = 2131099717;
    public static int colorPrimaryDark = 2131099718;
    public static int iconBackground = 2131099824;
    public static int splashscreen_background = 2131100741;
    public static int widget_background = 2131100763;
    public static int widget_bad = 2131100764;
    public static int widget_dashed_border = 2131100765;
    public static int widget_empty_icon = 2131100766;
    public static int widget_empty_sub = 2131100767;
    public static int widget_empty_title = 2131100768;
    public static int widget_good = 2131100769;
    public static int widget_label = 2131100770;
    public static int widget_mild = 2131100771;
    public static int widget_sleep = 2131100772;
    public static int widget_track = 2131100773;
    public static int widget_white = 2131100774;

    private color() {}
  }

  public static final class drawable {
    public static int assets_1024 = 2131230844;
    public static int assets_empty = 2131230845;
    public static int ic_launcher_background = 2131231000;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231153;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231154;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231155;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231156;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231157;
    public static int rn_edit_text_material = 2131231180;
    public static int splashscreen_logo = 2131231185;
    public static int widget_background = 2131231197;
    public static int widget_dashed_circle = 2131231198;
    public static int widget_ic_boards = 2131231199;
    public static int widget_ic_hrv = 2131231200;
    public static int widget_ic_moon = 2131231201;
    public static int widget_ic_rhr = 2131231202;
    public static int widget_ic_sleep = 2131231203;

    private drawable() {}
  }

  public static final class id {
    public static int boards_bottom_row = 2131361916;
    public static int boards_tile1 = 2131361917;
    public static int boards_tile1_image = 2131361918;
    public static int boards_tile1_title = 2131361919;
    public static int boards_tile2 = 2131361920;
    public static int boards_tile2_image = 2131361921;
    public static int boards_tile2_title = 2131361922;
    public static int boards_tile3 = 2131361923;
    public static int boards_tile3_image = 2131361924;
    public static int boards_tile3_title = 2131361925;
    public static int today_effort_value = 2131362436;
    public static int today_hrv_value = 2131362437;
    public static int today_moon = 2131362438;
    public static int today_recovery = 2131362439;
    public static int today_recovery_percent = 2131362440;
    public static int today_recovery_value = 2131362441;
    public static int today_rhr_value = 2131362442;
    public static int today_rings = 2131362443;
    public static int today_sleep_value = 2131362444;
    public static int today_sleeping = 2131362445;
    public static int today_vitals = 2131362446;
    public static int widget_boards_empty_root = 2131362490;
    public static int widget_today_root = 2131362491;

    private id() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131427401;

    private integer() {}
  }

  public static final class layout {
    public static int widget_boards = 2131558549;
    public static int widget_boards_empty = 2131558550;
    public static int widget_boards_stacked = 2131558551;
    public static int widget_today = 2131558552;
    public static int widget_today_footer = 2131558553;
    public static int widget_today_narrow = 2131558554;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131689472;
    public static int ic_launcher_foreground = 2131689473;

    private mipmap() {}
  }

  public static final class raw {
    public static int keep = 2131820547;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131886112;
    public static int default_web_client_id = 2131886196;
    public static int gcm_defaultSenderId = 2131886283;
    public static int google_api_key = 2131886284;
    public static int google_app_id = 2131886285;
    public static int google_crash_reporting_api_key = 2131886286;
    public static int google_storage_bucket = 2131886287;
    public static int project_id = 2131886487;
    public static int react_native_dev_server_ip = 2131886492;
    public static int widget_boards_description = 2131886534;
    public static int widget_boards_empty_sub = 2131886535;
    public static int widget_boards_empty_title = 2131886536;
    public static int widget_boards_label = 2131886537;
    public static int widget_today_description = 2131886538;
    public static int widget_today_effort = 2131886539;
    public static int widget_today_hrv = 2131886540;
    public static int widget_today_label = 2131886541;
    public static int widget_today_recovery = 2131886542;
    public static int widget_today_rhr = 2131886543;
    public static int widget_today_sleep = 2131886544;
    public static int widget_today_sleeping_sub = 2131886545;
    public static int widget_today_sleeping_title = 2131886546;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131951629;
    public static int Theme_App_SplashScreen = 2131952268;
    public static int WidgetLabel = 2131952923;
    public static int WidgetValue = 2131952924;

    private style() {}
  }

  public static final class xml {
    public static int widget_boards_info = 2132082697;
    public static int widget_today_info = 2132082698;

    private xml() {}
  }
}
