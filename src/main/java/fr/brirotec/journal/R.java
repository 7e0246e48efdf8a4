package fr.brirotec.journal;

public final class R {
  private R() {}

  public static final class color {
    public static int forest = 0x7f06003f;
    public static int ivory = 0x7f060042;
    private color() {}
  }

  public static final class drawable {
    public static int app_icon = 0x7f080056;
    public static int nav_export = 0x7f08007f;
    public static int nav_history = 0x7f080080;
    public static int nav_space = 0x7f080081;
    public static int nav_today = 0x7f080082;
    private drawable() {}
  }

  public static final class mipmap {
    public static int launcher = 0x7f0d0000;
    private mipmap() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0f0005;
    private style() {}
  }
}
