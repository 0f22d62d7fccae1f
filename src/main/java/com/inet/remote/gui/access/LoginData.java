package com.inet.remote.gui.access;

import com.inet.report.BaseUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Store for the master password all data.
 */
public class LoginData implements Serializable {

    /**
     * The password in an encrypted format.
     */
    private String password;

    /**
     * The URL for the configuration. It can be a local file or a resource of the servlet context.
     */
    private final URL url;

    /**
     * Directory where the file is written; getLoginData passes null, which places the file
     * relative to the working directory.
     */
    private final File directory;

    /**
     * The servlet context that is used to resolve the configuration if there is no local file.
     */
    private static ServletContext servletContext;

    /**
     * Only print once the called location.
     */
    private static boolean loginInfoLogged = true;

    /**
     * Creates a new LoginData object.
     * @param url the url of the configuration
     * @param directory the directory where the configuration is stored.
     */
    public LoginData(URL url, File directory) {
        this.url = url;
        this.directory = directory;
    }

    /**
     * Read the configuration file.
     */
    public void readLoginInformation() {
        InputStream inputStream = null;
        try {
            // A null URL leaves the password unset, so isPasswordSet stays false.
            if (url != null) {
                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                // DOCTYPE declarations are rejected, so external entities in the file are never
                // resolved.
                builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder builder = builderFactory.newDocumentBuilder();
                inputStream = url.openStream();
                Document doc = builder.parse(inputStream);
                // Only the first password element counts; its "value" attribute is matched
                // ignoring case and trimmed.
                Element passwordElement = (Element)doc.getDocumentElement().getElementsByTagName("password").item(0);
                if (passwordElement != null) {
                    NamedNodeMap attributes = passwordElement.getAttributes();
                    if (attributes != null) {
                        for (int i = 0; i < attributes.getLength(); i++) {
                            Node attribute = attributes.item(i);
                            if (attribute.getNodeName().equalsIgnoreCase("value")) {
                                password = attribute.getNodeValue().trim();
                            }
                        }
                    }
                }
            }
        } catch (ParserConfigurationException e) {
            BaseUtils.printStackTrace(e);
        } catch (SAXException e) {
            BaseUtils.printStackTrace(e);
        } catch (IOException e) {
            BaseUtils.printStackTrace(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

    }

    /**
     * @return true if a master password was set.
     */
    public boolean isPasswordSet() {
        return (password != null && password.length() > 0);
    }

    /**
     * Set a new password and store it. The function only stored the password in an encrypted format.
     * @param inputPassword the password to set
     * @return any exception that happens during storage, null means success.
     */
    public Exception setPassword(String inputPassword) {
        // Only the encrypted form is kept in memory and written to disk.
        String encryptedPassword = BaseUtils.encrypt(inputPassword);
        if (encryptedPassword == null || encryptedPassword.trim().length() == 0) {
            return new IllegalArgumentException("NULL or emtpy password not allowed");
        }
        this.password = encryptedPassword;
        if (BaseUtils.isInfo()) {
            BaseUtils.info("Save a new remotelogin.xml to" + url);
        }
        loginInfoLogged = true;
        return saveLoginData();
    }

    /**
     * @param inputPassword the password to check
     * @return true of the password is correct
     */
    public boolean isCorrectPassword(String inputPassword) {
        // Compares the decrypted stored value with the plain input; inputPassword must not be
        // null.
        String decrypted = BaseUtils.decrypt(password);
        return inputPassword.equals(decrypted);
    }

    /**
     * Store the password. The old file is kept as backup until the new file is written.
     * @return null in case off success or the exception that happen during store
     */
    private Exception saveLoginData() {
        File currentFile = new File(directory, "remotelogin.xml");
        File backupFile = new File(directory, "remotelogin.xml.backup");
        // The existing file is moved to a backup first, so a failed write can restore it.
        if (currentFile.exists() && !currentFile.renameTo(backupFile)) {
            return new IOException("Creating backup failes");
        }
        //now write the content to the file
        File file = new File(directory, "remotelogin.xml");
        boolean rollback = false;
        PrintWriter pw = null;
        try {
            try {
                pw = new PrintWriter(file, "UTF-8");
                pw.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                pw.print("<remoteinterface>\n");
                pw.print("\t<password");
                pw.print(" value=\"");
                pw.print(password);
                pw.print("\" ");
                pw.print("/>\n");
                pw.print("</remoteinterface>");
                pw.close();
                if (pw.checkError()) {
                    rollback = true;
                    IOException ex = new IOException("Writing remotelogin.xml failed");
                    BaseUtils.printStackTrace(ex);
                    return ex;
                }
            } catch (FileNotFoundException ex) {
                rollback = true;
                BaseUtils.printStackTrace(ex);
                return ex;
            } catch (UnsupportedEncodingException e) {
                rollback = true;
                BaseUtils.printStackTrace(e);
                return e;
            }
        } finally {
            if (pw != null) {
                pw.close();
            }
            // On a write failure the partial file is removed and the backup is moved back into
            // place.
            if (rollback) {
                if (file.exists()) {
                    file.delete();
                }
                if (backupFile.exists()) {
                    backupFile.renameTo(file);
                }
            }
        }

        // The backup is deleted only after the new file was written.
        if (backupFile.exists()) {
            backupFile.delete();
        }
        return null;
    }

    /**
     * Create a new LoginData object that is based on the password file.
     * @return a new LoginData object
     */
    public static LoginData getLoginData() {
        URL url = null;
        try {
            // a local file or else a resource of the servlet container
            url = resolveLoginUrl("remotelogin.xml");
            if (loginInfoLogged) {
                loginInfoLogged = false;
                if (BaseUtils.isInfo()) {
                    if (url == null) {
                        BaseUtils.info("No remotelogin.xml found.");
                    } else {
                        BaseUtils.info("Reading remotelogin.xml from: " + url.toExternalForm());
                    }
                }
            }
        } catch (MalformedURLException e) {
            //ignore
        }
        // The URL may be null if no file or resource was found.
        return new LoginData(url, null);
    }

    /**
     * A local file in the working directory is preferred; otherwise the servlet context resource
     * is tried. With no context set, a file URL is returned even if the file does not exist.
     */
    private static URL resolveLoginUrl(String name) throws MalformedURLException {
        File file = new File(name);
        boolean exists = false;
        try {
            exists = file.exists();
        } catch (Exception ex) {
            // ignores this
        }
        if (!exists && servletContext != null) {
            return servletContext.getResource("/" + name);
        } else {
            return file.toURI().toURL();
        }
    }

    /**
     * @param servletContext the servletContext to set
     */
    public static void setContext(ServletContext servletContext) {
        LoginData.servletContext = servletContext;
    }

}
