package com.inet.pdfc.config;

import com.inet.annotations.PublicApi;
import com.inet.logging.LogManager;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.i18n.Msg;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.InvalidPropertiesFormatException;

import javax.annotation.SuppressFBWarnings;

/**
 * A xml file configuration for the application
 *
 */
@PublicApi
public class XMLProfile extends SourceProfile {

    /**
     * A xml file configuration for the application. If given null, the file
     * "config.xml" or else "profile.xml" is used; if neither exists, the default values are used.
     *
     * @param xmlFile the xml file to be loaded
     * @throws IllegalArgumentException if the given file does not exist
     * @throws InvalidPropertiesFormatException if the given file contains
     * incorrect data
     */
    @SuppressFBWarnings(value={"URLCONNECTION_SSRF_FD"}, justification="no webserver access here")
    public XMLProfile(File xmlFile) throws IllegalArgumentException, InvalidPropertiesFormatException {
        if (xmlFile != null) {
            if (!xmlFile.exists()) {
                throw new IllegalArgumentException(Msg.getMsg("Config.fileDoesNotExist", xmlFile.getName()));
            }
        } else {
            // Only when no file is given: "config.xml" wins over "profile.xml", and the fallback
            // is checked again below.
            xmlFile = new File("config.xml"); //$NON-NLS-1$
            if(!xmlFile.exists()){
                xmlFile = new File("profile.xml"); //$NON-NLS-1$
            }
        }
        // A missing fallback file is not an error; the profile keeps its defaults and only logs
        // that.
        if (!xmlFile.exists()) {
            LogManager.getConfigLogger().info(Msg.getMsg("Config.workingWithDefault")); //$NON-NLS-1$
        } else {
            try {
                loadXML(xmlFile.toURI().toURL().openStream(), xmlFile.getName());
            } catch (InvalidPropertiesFormatException e) {
                // Rethrown so bad file content reaches the caller, while other read failures are
                // only logged and leave the defaults.
                throw e;
            } catch (MalformedURLException e) {
                PDFCCore.LOGGER_PRESENTER.fatal(Arrays.toString(e.getStackTrace()));
            } catch (IOException e) {
                PDFCCore.LOGGER_PRESENTER.error(Arrays.toString(e.getStackTrace()));
            }

        }
    }

}
