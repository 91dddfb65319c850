package com.garberia.tablet;

public final class R {
  private R() {}
  public static final class style {
    private style() {}
    public static int Theme_GarbeRia = 0x7f040000;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f020000;
  }
  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_fg = 0x7f010001;
    public static int ic_launcher_bg = 0x7f010000;
    public static int ic_logo = 0x7f010002;
  }
  public static final class string {
    private string() {}
    public static int app_name = 0x7f030000;
  }
}
