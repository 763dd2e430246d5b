package garnetra.free;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "prod";
  public static final String VERSION_NAME = "1.1";
  public static final String API_URL = System.getProperty("api.url", "http://iptv.example/");
  public static final String API_KEY = "your youtube api key";
  public static final String APPLICATION_ID = "garnetra.free";
  public static final int VERSION_CODE = 2;
}
