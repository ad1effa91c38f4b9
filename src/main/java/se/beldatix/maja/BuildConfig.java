package se.beldatix.maja;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "se.berglund.laxhjalp";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "berglund";
  public static final int VERSION_CODE = 29;
  public static final String VERSION_NAME = "1.1.29";
  public static final String APP_TITLE = "Berglunds L\u00e4xhj\u00e4lp";
  public static final String LEADERBOARD_URL = "https://YOUR_FIREBASE_PROJECT_ID-default-rtdb.europe-west1.firebasedatabase.app";
  public static final String UPDATE_URL = "http://laxappen.example/app-berglund-debug.apk";
  public static final boolean HAS_WEBHOOK = false;
  public static final String DEFAULT_WEBHOOK = "";
}
