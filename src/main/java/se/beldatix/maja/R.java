package se.beldatix.maja;

public final class R {
  private R() {}
  public static final class drawable {
    public static int app_icon = 2130968576;
    public static int mascot = 2130968583;
    public static int splash = 2130968597;
    private drawable() {}
  }

  public static final class string {
    public static int app_name = 2131230721;
    private string() {}
  }

  public static final class style {
    public static int Theme_Maja = 2131296266;
    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131427328;
    public static int network_security = 2131427329;
    private xml() {}
  }
}
