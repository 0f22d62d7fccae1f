/*
 * Accepts null or empty values; any other value must name an existing regular file, so a directory
 * also fails.
 */
package com.inet.report.config.structure.model.validator.async;

import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.i18n.Msg;

import java.io.File;

/**
 * Validates that a non-empty value is an existing file.
 *
 *
 */
public class FileExistsValidator implements ConfigValidator<String> {

    @Override
    public String check( ConfigProperty<String> configItem ) {
        String fileNameStr = configItem.getValue();
        // The path is not trimmed, so surrounding spaces stay part of the file name.
        if( fileNameStr != null && !fileNameStr.isEmpty() && !new File( fileNameStr ).isFile() ) {
            return MsgAdmin.getInstance().getMsg( "config.error.filenotfound", Msg.getThreadLocale() );
        }
        return null;
    }

}
