// Stand-in for the client of the host application's application server, which cannot be had here: the
// server's tables are read from a properties file named by the system property
// obvatia.appserver.config (default appserver.properties), one line per column:
//   TABLE.<id>.COLUMN=value, for example WORKSTATION.1.CODE=WS01
// and a workstation's serial ports as WORKSTATION.<id>.COMPORT.<port>.<SerialDevice column>=value.
package obvatia.proxy;

import java.io.IOException;
import java.util.Properties;

import obvatia.dal.exceptions.ExhaustedResultSetException;

/**
 * Lookups in any table of the server.
 */
public class ProxyHelperMgr {

    private final ProxyAppServer server;

    ProxyHelperMgr(ProxyAppServer server) {
        this.server = server;
    }

    /**
     * The id of the row of table whose column codeColumn holds code.
     * @param idColumn the column of the id; the id is the row key of the stand-in's tables
     * @throws ExhaustedResultSetException if no row holds the code
     */
    public long getIDByCode(String table, String codeColumn, String idColumn, String code)
            throws IOException, ExhaustedResultSetException {
        Properties tables = server.getTables();
        String prefix = table + ".";
        String suffix = "." + codeColumn;
        for (String key : tables.stringPropertyNames()) {
            if (key.startsWith(prefix) && key.endsWith(suffix) && key.length() > prefix.length() + suffix.length()
                    && code.equals(tables.getProperty(key))) {
                String id = key.substring(prefix.length(), key.length() - suffix.length());
                try {
                    return Long.parseLong(id);
                } catch (NumberFormatException e) {
                    // a column of a nested table, not a row id
                }
            }
        }
        throw new ExhaustedResultSetException("No " + table + " row with " + codeColumn + " " + code);
    }
}
