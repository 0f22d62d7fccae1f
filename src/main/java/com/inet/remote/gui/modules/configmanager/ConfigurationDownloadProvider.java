package com.inet.remote.gui.modules.configmanager;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import nextapp.echo2.app.filetransfer.DownloadProvider;

/**
 * A download provider which handles the download of a configuration manager
 * file.
 *
 */
public class ConfigurationDownloadProvider implements DownloadProvider {

    /**
     * Used only to build the download file name; the content is read once in the constructor.
     */
    private final Configuration configuration;
    private String content = ""; //$NON-NLS-1$

    /**
     * A new {@link ConfigurationDownloadProvider} instance
     *
     * @param configuration The configuration whose configuration file is to be
     *            read.
     * @param manager The current configuration manager.
     */
    public ConfigurationDownloadProvider(Configuration configuration, ConfigurationManager manager) {
        this.configuration = configuration;
        // The whole export is buffered in memory so getSize can report an exact length before
        // writeFile runs.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            manager.exportToStream(configuration.getScope(), configuration.getName(), b);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If the export fails, content holds whatever was written before the failure, possibly
        // nothing, and the download still goes ahead.
        content = b.toString();
    }

    @Override
    public String getContentType() {
        return "text/plain"; //$NON-NLS-1$
    }

    @Override
    public String getFileName() {
        return configuration.getName() + ".properties"; //$NON-NLS-1$
    }

    @Override
    public int getSize() {
        // Uses the same platform default encoding as writeFile, so the reported size matches the
        // bytes written.
        return content.getBytes().length;
    }

    @Override
    public void writeFile(OutputStream out) throws IOException {
        out.write(content.getBytes());
    }

}
