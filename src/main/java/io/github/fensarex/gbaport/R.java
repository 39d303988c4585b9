package io.github.fensarex.gbaport;

public final class R {
  private R() {}

  public static final class string {
    public static int update_url = 0x7f030000;

    private string() {}
  }

  public static final class drawable {
    public static int ic_bg = 0x7f010000;
    public static int ic_fg = 0x7f010001;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f020000;

    private mipmap() {}
  }
}
