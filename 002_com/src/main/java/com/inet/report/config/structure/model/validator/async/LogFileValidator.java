/*
 * Checks the log file path held by a string property and returns a localized error for the first
 * problem found, or null when the path passes or is blank. A directory fails, an existing file
 * must be writable, and for any other path each existing ancestor is checked for being a regular
 * file.
 */
package com.inet.report.config.structure.model.validator.async;

import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.i18n.Msg;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Validates a log file path entered by a user: it must not be a directory, an existing file must be writable and no
 * part of its parent path may be a file.
 *
 */
public class LogFileValidator implements ConfigValidator<String>
{
    private static final long serialVersionUID = 1L;

    @Override
    public String check( ConfigProperty<String> property )
    {
        String fileName = property.getValue();
        // A blank value means no log file is set, so there is nothing to check.
        if (fileName == null || fileName.trim().length() == 0) {
            return null;
        }
        fileName = fileName.trim();
        final File f = new File( fileName );
        if( f.isDirectory() )
        {
            return MsgAdmin.getInstance().getMsg( "config.error.shouldNotBeADirectory", Msg.getThreadLocale(), fileName );
        }

        // isFile is false for paths that do not exist yet, so new log files take the else branch.
        if( f.isFile() )
        {
            // check for writeable
            Path p = Paths.get( f.toURI() );
            if( !Files.isWritable( p ) )
            {
                return MsgAdmin.getInstance().getMsg( "config.error.fileNotWriteable", Msg.getThreadLocale(), fileName );
            }
        }
        else
        {
            File parent = f.getParentFile();
            // Walks up to the root. For example, with /var/x.log/app.log where /var/x.log is a
            // regular file, that ancestor is reported by its absolute path.
            while (parent != null) {
                if (parent.exists()) {
                    if (parent.isFile()) {
                        return MsgAdmin.getInstance().getMsg( "config.error.notAValidPath", Msg.getThreadLocale(), parent.getAbsolutePath() );
                    } else {
                        Path p = Paths.get( f.toURI() );
                        if (!Files.isWritable(p)) {
                        }

                    }
                }
                parent = parent.getParentFile();
            }
        }
        return null;
    }

}
