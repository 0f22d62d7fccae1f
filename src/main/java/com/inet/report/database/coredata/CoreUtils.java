package com.inet.report.database.coredata;

import com.inet.config.ConfigValue;
import com.inet.config.ConfigKey;

import java.io.File;

import javax.annotation.Nullable;

/**
 * Helpers for the location of the core files.
 */
public class CoreUtils {

  /**
   * Package-visible so that CoreDataWriter can build temp file names from it.
   */
  final static String CCCORE = "CCcore";
  private final static String PREFIX = File.separator + CCCORE;

  private CoreUtils() {
  }

  private static File path;

  private static final ConfigValue<String> CORE_FILE = new ConfigValue<String>(ConfigKey.CORE_FILE) {
    @Override
    protected void setValue(@Nullable String v) throws IllegalArgumentException {
      if (v == null || v.isEmpty()) {
        v = CCCORE;
      }
      CoreUtils.path = new File(v);
      CoreUtils.path = CoreUtils.path.getAbsoluteFile();
      String path = CoreUtils.path.getPath();

      // A value like "/x/CCcore" that is not a directory is taken as directory plus prefix, so
      // only its parent is created.
      if (path.endsWith(PREFIX) && !CoreUtils.path.isDirectory()) {
        // get the path
        CoreUtils.path = CoreUtils.path.getParentFile();
        CoreUtils.path.mkdirs();
      } else {
        if (!CoreUtils.path.exists()) {
          CoreUtils.path.mkdirs();
        }
        // An existing directory gets "/CCcore" appended. A value that is neither a directory nor a
        // file after mkdirs falls back to "CCcore" in the working directory. A value that is an
        // existing file keeps that file as path.
        if (CoreUtils.path.isDirectory()) {
          path = CoreUtils.path.getAbsolutePath() + PREFIX;
        } else if (!CoreUtils.path.isFile()) {
          path = CCCORE;
          CoreUtils.path = new File(path).getAbsoluteFile();
          // get the path
          CoreUtils.path = CoreUtils.path.getParentFile();
          CoreUtils.path.mkdirs();
        }
      }
      super.setValue(path + '.');
    }
  };

  private static final ConfigValue<Boolean> LOG_DATA = new ConfigValue(ConfigKey.LOG_DATA);

  /**
   * Checks if the core file contains additional debug data.
   *
   * @return if the core file contains additional debug data.
   */
  public static boolean isDebugData() {
    return LOG_DATA.get();
  }

  /**
   * @return prefix of the core file including any prefix
   */
  public static String getCoreFilePrefix() {
    return CORE_FILE.get();
  }

  /**
   * @return path of the core file including any prefix
   */
  public static File getCoreFilePath() {
    return path;
  }

}
