/*
 * Serves one configuration as a downloadable plain-text ".properties" file. The constructor
 * exports the configuration into memory right away, and the download methods report and write that
 * stored text. If the export fails, the stack trace is printed and whatever was written so far,
 * possibly nothing, is served.
 */
package com.inet.remote.gui.modules.configmanager;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import nextapp.echo2.app.filetransfer.DownloadProvider;

/**
 * Export a Configuration
 */
public class ConfigurationExporter implements DownloadProvider {

    private final Configuration configuration;
    private String content = "";

    public ConfigurationExporter(Configuration configuration, ConfigurationManager configurationManager) {
        this.configuration = configuration;

        ByteArrayOutputStream sfTemp = new ByteArrayOutputStream();
        try {
            configurationManager.exportToStream(configuration.getScope(), configuration.getName(), sfTemp);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Decoded with the platform default charset; `getSize` and `writeFile` encode the same
        // way, so the reported size matches the written bytes.
        content = sfTemp.toString();
    }

    public String getContentType() {
        return "text/plain";
    }

    public String getFileName() {
        return configuration.getName() + ".properties";
    }

    public int getSize() {
        return content.getBytes().length;
    }

    public void writeFile(OutputStream out) throws IOException {
        out.write(content.getBytes());
    }
}
