package jp.co.valrarel.digtaiwan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.valrarel.digtaiwan";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 60118;
  public static final String VERSION_NAME = "6.1.18";
  public static final String DB_URL = "https://content.example/digtw6/content/dbfile/";
  public static final String HTML_URL = "https://content.example/digtw6/content/html/";
  public static final String IMAGE_URL = "https://content.example/digtw6/content/images/";
  public static final String PRIVACY_POLICY = "https://content.example/digtw6/content/html/help/privacy/2.html";
  public static final String SCHEDULE_URL = "https://content.example/digtw6/schedule/";
  public static final String SERVER = "https://api.example/ap/v1/digtw/6/";
  public static final String SHARE_URL = "https://share.example/digtaiwan/%1$s/taiwan/detail/%2$d";
  public static final String TERMS_OF_SERVICE = "https://content.example/digtw6/content/html/help/terms/2.html";
  public static final String TUTORIAL_HELP = "https://content.example/digtw6/content/html/help/manual/ios/%1$s.html";
}
