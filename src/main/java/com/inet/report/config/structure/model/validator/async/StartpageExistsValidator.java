package com.inet.report.config.structure.model.validator.async;

import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.i18n.Msg;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Check if a local path or a file URL contains the file index.html. http URLs are accepted without a check.
 * 
 */
public class StartpageExistsValidator implements ConfigValidator<String> {

    /**
     * Returns null when accepted; an empty or null value means no custom start page.
     */
    @Override
    public String check(ConfigProperty<String> prop) {

        String value = prop.getValue();
        if (value == null) {
            return null;
        }

        value = value.trim();

        // Value is empty, so do not use a own startpage
        if (value.isEmpty()) {
            // so it is allowed
            return null;
        }

        // check the http URL
        File file = null;
        try {
            URL url = new URL(value);
            String protocol = url.getProtocol();
            if (protocol != null) {
                protocol = protocol.toLowerCase();
                // Any protocol starting with "http", including https, is accepted without checking
                // reachability.
                if (protocol.startsWith("http")) {
                    // be not so strict, do not use any test if the URL has a
                    // correct format
                    return null;
                } else if (!protocol.equals("file")) {
                    return MsgAdmin.getInstance().getMsg("error.validator.noValidStartpageURL",
                            Msg.getThreadLocale());
                }
                // Only file URLs reach here; other schemes were rejected above.
                file = new File(url.toURI());
            }
        } catch (@SuppressWarnings("unused") MalformedURLException | URISyntaxException | IllegalArgumentException e) {
            // not a valid URL, check if that value is a local folder
        }

        // A value that is not a URL is treated as a local directory path.
        if (file == null) {
            file = new File(value);
        }

        if (!file.exists()) {
            return MsgAdmin.getInstance().getMsg("error.validator.noExistingStartpageDirectory",
                    Msg.getThreadLocale());
        }

        if (!file.isDirectory()) {
            return MsgAdmin.getInstance().getMsg("error.validator.noStartpageDirectory", Msg.getThreadLocale());
        }

        // check if index.html exists
        File indexFile = new File(file, "index.html");
        // The directory must contain a regular file named exactly index.html.
        if (!indexFile.isFile()) {
            return MsgAdmin.getInstance().getMsg("error.validator.noIndexInStartpageDirectory", Msg.getThreadLocale());
        }

        return null;
    }
}
