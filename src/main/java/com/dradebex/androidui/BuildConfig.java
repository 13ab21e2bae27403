package com.dradebex.androidui;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dradebex.androidui.blue";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "dradebex_android_preview_0.2";
  public static final String DRADEBEX_AUTH_PART_0 = "WB8nZls2TM+RS/h7O1Ny8A1QkDE=";
  public static final String DRADEBEX_AUTH_PART_1 = "Li5bTCcGMLr4Z54SST4FkX817Ac=";
  public static final String DRADEBEX_AUTH_PART_2 = "JgASec/x4gTt2Zw6hC3heZzqzAWd";
  public static final String DRADEBEX_AUTH_PART_3 = "FDYnQPjC1GDd76tZsh/ZTf2O/D37";
  public static final String DRADEBEX_AUTH_PART_4 = "ZHebFSJ3Z/pA9eg+NcOpET6iLb0s";
  public static final String DRADEBEX_AUTH_PART_5 = "UEKpJUNEAcIkx94MDfafdQuWHNsY";
  public static final String DRADEBEX_AUTH_PART_6 = "maO2g70ufr/doCPgit3nYJW+ywe1";
  public static final String DRADEBEX_AUTH_PART_7 = "rcKG4tkdH9nlxRSB7unTAvDdrTeE";
}
