package br.com.lorbeno.qualitystorm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.lorbeno.qualitystormapp.randon";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "randon";
  public static final int VERSION_CODE = 104150010;
  public static final String VERSION_NAME = "1.4.15.0.10";
}
