package org.zalvotix.libreencrypt.android;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int night = 0x7f030004;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f050009;
    public static int ic_launcher_foreground = 0x7f05000a;
    public static int ic_splash_blank = 0x7f05000b;
    public static int ic_stat_open = 0x7f05000c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f090000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_LibreEncrypt = 0x7f0b000f;
    public static int Theme_LibreEncrypt_Sheet = 0x7f0b0010;
    public static int Theme_LibreEncrypt_Starting = 0x7f0b0011;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f0d0000;
  }
}
