package obneza.shell;

public final class BuildConfig {
  public static final String APP_KEY = "app";
  public static final String FLAVOR = "energies";
  public static final String DEFAULT_URL = "https://shell.example/app/";
  public static final int VERSION_CODE = 130;
  public static final String VERSION_NAME = "1.3.0";
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "in.obneza.app";
}
