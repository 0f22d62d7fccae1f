/*
 * Font settings backed by two configuration values, each given a back-reference to these settings
 * so that a changed value notifies them.
 */
package com.inet.report;

import com.inet.config.ConfigValue;
import com.inet.report.config.font.FontUtils;
import com.inet.config.ConfigKey;

/**
 * Font settings read from the configuration.
 */
final class Utils$6 extends FontUtils.FontSettings {

    private ConfigValue<Boolean> useNativeFonts = new Utils$6$1( this, ConfigKey.USE_NATIVE_FONTS );
    ConfigValue<String> fontPath = new Utils$6$2( this, ConfigKey.FONT_PATH );

    @Override
    public boolean isUseNativeFonts() {
        return useNativeFonts.get();
    }

    @Override
    public String getFontPath() {
        return fontPath.get();
    }
}
