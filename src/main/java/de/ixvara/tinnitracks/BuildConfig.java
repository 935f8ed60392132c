package de.ixvara.tinnitracks;

import java.util.Date;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.ixvara.tinnitracks";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 153;
  public static final String VERSION_NAME = "2.0.9";

  /**
   * The build time (1692181515241 milliseconds since 01.01.1970).
   */
  public static final Date BUILD_TIME = new Date(1692181515241L);

  /** The git hash of the latest commit. HEAD */
  public static final String GIT_HASH = new String("c388c781993f497fe2093a5daaf210f28a39629a");

  /** Are there uncommited changes? */
  public static final boolean GIT_ISDIRTY = new Boolean("false");
}
