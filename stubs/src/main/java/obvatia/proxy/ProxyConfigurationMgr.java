// Stand-in for the client of the host application's application server, which cannot be had here: the
// server's tables are read from a properties file named by the system property
// obvatia.appserver.config (default appserver.properties), one line per column:
//   TABLE.<id>.COLUMN=value, for example WORKSTATION.1.CODE=WS01
// and a workstation's serial ports as WORKSTATION.<id>.COMPORT.<port>.<SerialDevice column>=value.
package obvatia.proxy;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.TreeSet;

import obvatia.bl.applicationaccess.ComportConfiguration;
import obvatia.bl.applicationaccess.SerialDevice;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.dal.exceptions.ExhaustedResultSetException;

/**
 * Reads the configuration of workstations from the server.
 */
public class ProxyConfigurationMgr {

    private final ProxyAppServer server;

    ProxyConfigurationMgr(ProxyAppServer server) {
        this.server = server;
    }

    /**
     * The workstation with the given id and the devices on its serial ports.
     * @throws ExhaustedResultSetException if there is no such workstation
     */
    public Workstation getWorkstation(long id) throws IOException, ExhaustedResultSetException {
        Properties tables = server.getTables();
        String row = "WORKSTATION." + id + ".";
        if (tables.getProperty(row + "CODE") == null) {
            throw new ExhaustedResultSetException("No WORKSTATION row with id " + id);
        }
        Workstation workstation = new Workstation();
        workstation.setCode(tables.getProperty(row + "CODE"));
        workstation.setDescription(tables.getProperty(row + "DESCRIPTION"));

        TreeSet<Integer> ports = new TreeSet<Integer>();
        String comports = row + "COMPORT.";
        for (String key : tables.stringPropertyNames()) {
            if (key.startsWith(comports)) {
                String rest = key.substring(comports.length());
                int dot = rest.indexOf('.');
                if (dot > 0) {
                    ports.add(Integer.valueOf(rest.substring(0, dot)));
                }
            }
        }
        for (Integer port : ports) {
            ComportConfiguration config = new ComportConfiguration();
            config.setComport(port.intValue());
            config.setSerialDevice(readSerialDevice(tables, comports + port + "."));
            workstation.getComportConfigurations().add(config);
        }
        return workstation;
    }

    /**
     * Fills each property of the device from the column of the same name in upper case.
     */
    private static SerialDevice readSerialDevice(Properties tables, String prefix) throws IOException {
        SerialDevice device = new SerialDevice();
        for (Method setter : SerialDevice.class.getMethods()) {
            if (!setter.getName().startsWith("set") || setter.getParameterCount() != 1) {
                continue;
            }
            String value = tables.getProperty(prefix + setter.getName().substring(3).toUpperCase());
            if (value == null) {
                continue;
            }
            try {
                if (setter.getParameterTypes()[0] == int.class) {
                    setter.invoke(device, Integer.valueOf(value.trim()));
                } else {
                    setter.invoke(device, value);
                }
            } catch (ReflectiveOperationException | NumberFormatException e) {
                throw new IOException("Invalid value of " + prefix + setter.getName().substring(3).toUpperCase() + ": " + value, e);
            }
        }
        return device;
    }
}
