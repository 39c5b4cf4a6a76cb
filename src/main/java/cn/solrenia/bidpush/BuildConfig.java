package cn.solrenia.bidpush;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "cn.solrenia.bidpush";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 99;

  public static final String VERSION_NAME = "0.99";

  public static final String DEFAULT_BASE_URL = "https://server.example";
}
