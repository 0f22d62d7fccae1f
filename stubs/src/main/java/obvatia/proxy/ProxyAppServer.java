// Stand-in for the client of the host application's application server, which cannot be had here: the
// server's tables are read from a properties file named by the system property
// obvatia.appserver.config (default appserver.properties), one line per column:
//   TABLE.<id>.COLUMN=value, for example WORKSTATION.1.CODE=WS01
// and a workstation's serial ports as WORKSTATION.<id>.COMPORT.<port>.<SerialDevice column>=value.
package obvatia.proxy;

import java.awt.Frame;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The connection of this client to the application server, one per application.
 */
public class ProxyAppServer {

    private static final ProxyAppServer INSTANCE = new ProxyAppServer();

    private final ProxyConfigurationMgr configurationMgr = new ProxyConfigurationMgr(this);
    private final ProxyHelperMgr helperMgr = new ProxyHelperMgr(this);
    private Properties tables;
    private Frame mainFrame;

    public static ProxyAppServer getInstance() {
        return INSTANCE;
    }

    public ProxyConfigurationMgr getConfigurationMgr() {
        return configurationMgr;
    }

    public ProxyHelperMgr getHelperMgr() {
        return helperMgr;
    }

    /**
     * The window that dialogs of the server connection are shown over.
     */
    public void setMainFrame(Frame mainFrame) {
        this.mainFrame = mainFrame;
    }

    /**
     * Ends the session; the next call reads the tables again.
     */
    public synchronized void logout() {
        tables = null;
        mainFrame = null;
    }

    /**
     * The server's tables, read at the first call of the session.
     */
    synchronized Properties getTables() throws IOException {
        if (tables == null) {
            Properties loaded = new Properties();
            try (InputStream in = new FileInputStream(System.getProperty("obvatia.appserver.config", "appserver.properties"))) {
                loaded.load(in);
            }
            tables = loaded;
        }
        return tables;
    }
}
