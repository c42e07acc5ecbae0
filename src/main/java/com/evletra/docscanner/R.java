package com.evletra.docscanner;

public final class R {

  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int avd_splash = 2131165270;
    public static int ic_launcher_foreground = 2131165308;
    public static int ic_splash = 2131165309;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492865;
  }

  public static final class string {
    private string() {}
    public static int app_name = 2131558428;
    public static int crash_body = 2131558454;
    public static int crash_dismiss = 2131558455;
    public static int crash_send = 2131558456;
    public static int crash_title = 2131558457;
    public static int offline_body = 2131558458;
    public static int offline_title = 2131558459;
  }

  public static final class color {
    private color() {}
    public static int app_accent = 2131034141;
    public static int app_accent_dark = 2131034142;
    public static int app_ink = 2131034143;
    public static int app_page = 2131034144;
    public static int app_screen = 2131034145;
    public static int ic_launcher_background = 2131034181;
    public static int transparent = 2131034218;
  }

  public static final class style {
    private style() {}
    public static int Theme_App = 2131624187;
    public static int Theme_App_Splash = 2131624188;
  }

  public static final class xml {
    private xml() {}
    public static int backup_rules = 2131755008;
    public static int data_extraction_rules = 2131755009;
    public static int file_paths = 2131755010;
  }
}
