package com.calranor.clash.of.war.strategy.rpg.pvp.raid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calranor.clash.of.war.strategy.rpg.pvp.raid";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 407232;
  public static final String VERSION_NAME = "7.23.2";
}
