package com.melrivo.store;

public final class R {
  private R() {}
  public static final class color {
    public static int background = 0x7f020002;
    public static int brand = 0x7f020003;
    public static int melrivo_notification = 0x7f02000f;
    private color() {}
  }
  public static final class drawable {
    public static int melrivo_app_logo = 0x7f040013;
    public static int melrivo_launcher_foreground = 0x7f040014;
    public static int ic_foreground = 0x7f040017;
    public static int ic_stat_melrivo = 0x7f040018;
    private drawable() {}
  }
  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    private mipmap() {}
  }
  public static final class xml {
    public static int update_paths = 0x7f0d0002;
    public static int data_extraction_rules = 0x7f0d0000;
    public static int network_security_config = 0x7f0d0001;
    private xml() {}
  }
  public static final class string {
    public static int app_name = 0x7f0a0002;
    public static int loading = 0x7f0a002c;
    public static int home = 0x7f0a0029;
    public static int retry = 0x7f0a0036;
    public static int error_title = 0x7f0a0022;
    public static int error_network = 0x7f0a0020;
    public static int error_ssl = 0x7f0a0021;
    public static int error_http = 0x7f0a001f;
    public static int open_browser = 0x7f0a0032;
    public static int more = 0x7f0a002d;
    public static int unsupported_link = 0x7f0a003f;
    public static int no_handler = 0x7f0a002e;
    public static int external_message = 0x7f0a0023;
    public static int cancel = 0x7f0a0005;
    public static int open = 0x7f0a0031;
    public static int external_title = 0x7f0a0024;
    public static int refresh = 0x7f0a0035;
    public static int image_picker = 0x7f0a002a;
    public static int share = 0x7f0a0039;
    public static int images_only = 0x7f0a002b;
    public static int saved = 0x7f0a0038;
    public static int favorites = 0x7f0a0026;
    public static int delete = 0x7f0a001d;
    public static int empty_favorites = 0x7f0a001e;
    public static int favorite_fallback = 0x7f0a0025;
    public static int save_product = 0x7f0a0037;
    public static int appearance = 0x7f0a0004;
    public static int theme_system = 0x7f0a003e;
    public static int theme_dark = 0x7f0a003c;
    public static int theme_light = 0x7f0a003d;
    public static int clear_data = 0x7f0a0008;
    public static int privacy = 0x7f0a0033;
    public static int clear_warning = 0x7f0a0009;
    public static int clear_confirm = 0x7f0a0007;
    public static int about = 0x7f0a0000;
    public static int app_tagline = 0x7f0a0003;
    public static int about_text = 0x7f0a0001;
    public static int favorites_note = 0x7f0a0027;
    public static int share_text = 0x7f0a003a;
    public static int notification_channel_name = 0x7f0a0030;
    public static int notification_channel_description = 0x7f0a002f;
    public static int check_updates = 0x7f0a0006;
    public static int close = 0x7f0a000a;
    public static int product_first = 0x7f0a0034;
    private string() {}
  }
  public static final class style {
    public static int VideoTheme = 0x7f0b000b;
    public static int BaseAppTheme = 0x7f0b0003;
    public static int AppTheme = 0x7f0b0001;
    public static int AppLightTheme = 0x7f0b0000;
    public static int BaseAppLightTheme = 0x7f0b0002;
    public static int BaseVideoTheme = 0x7f0b0004;
    private style() {}
  }
}
