package com.evvoza.app;

public final class R {

  private R() {}

  public static final class color {

    private color() {}

    public static int ic_launcher_background = 2131099719;

    public static int notification_color = 2131099733;

    public static int splash_background = 2131099751;
  }

  public static final class drawable {

    private drawable() {}

    public static int ic_launcher_foreground = 2131230840;

    public static int ic_notification = 2131230841;

    public static int launch_background = 2131230842;

    public static int launch_image = 2131230843;
  }

  public static final class mipmap {

    private mipmap() {}

    public static int ic_launcher = 2131623936;
  }

  public static final class string {

    private string() {}

    public static int app_name = 2131755041;

    public static int gcm_defaultSenderId = 2131755092;

    public static int google_api_key = 2131755096;

    public static int google_app_id = 2131755097;

    public static int google_crash_reporting_api_key = 2131755098;

    public static int google_storage_bucket = 2131755099;

    public static int project_id = 2131755103;
  }

  public static final class style {

    private style() {}

    public static int LaunchTheme = 2131820709;

    public static int NormalTheme = 2131820710;
  }
}
