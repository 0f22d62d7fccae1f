package com.inet.report.config.structure.model.validator.async;

import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.i18n.Msg;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A {@link ConfigValidator} to check if a passed file is not a directory and it
 * can be created if it does not exists.
 */
public class LogFileValidator implements ConfigValidator<String> {

    private static final long serialVersionUID = 1L;

    /**
     * An empty or blank path is allowed and yields null.
     */
    @Override
    public String check(ConfigProperty<String> prop) {

        String path = prop.getValue();
        if (path == null || path.trim().length() == 0) {
            return null;
        }

        path = path.trim();
        File logFile = new File(path);
        // Only an existing path is tested for directory or writability; the trimmed value is what
        // is checked and reported.
        if (logFile.isDirectory()) {
            return MsgAdmin.getInstance().getMsg("config.error.shouldNotBeADirectory", Msg.getThreadLocale(),
                    new Object[] { path });
        } else if (logFile.isFile()) {
            // check if file is not writeable
            if (!Files.isWritable(Paths.get(logFile.toURI()))) {
                return MsgAdmin.getInstance().getMsg("config.error.fileNotWriteable", Msg.getThreadLocale(),
                        new Object[] { path });
            }
        } else {
            // check if there is a file object in the path
            File parent = logFile.getParentFile();
            // For a not yet existing file, every ancestor is walked up to the root; if any
            // ancestor is a regular file the path can never be created, and that ancestor is
            // reported.
            while (parent != null) {
                if (parent.exists() && parent.isFile()) {
                    return MsgAdmin.getInstance().getMsg("config.error.notAValidPath", Msg.getThreadLocale(),
                            new Object[] { parent.getAbsolutePath() });
                }
                parent = parent.getParentFile();
            }
        }

        return null;

    }
}
