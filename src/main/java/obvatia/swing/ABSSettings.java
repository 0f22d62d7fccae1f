package obvatia.swing;

import java.net.InetAddress;
import java.net.UnknownHostException;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.proxy.ProxyAppServer;
import obvatia.proxy.ProxyHelperMgr;
import obvatia.util.ExceptionHandler;

/**
 * Settings of the client application.
 */
public class ABSSettings {

    private static Workstation workstationSettings;

    /**
     * The settings of this workstation, loaded from the application server at the first call. The
     * workstation code is the system property obvatia.workstation, or else the host name.
     * @return the workstation, or null if the server has none with that code
     */
    public static synchronized Workstation getWorkstationSettings() {
        if (workstationSettings == null) {
            String code = System.getProperty("obvatia.workstation");
            try {
                if (code == null) {
                    code = InetAddress.getLocalHost().getHostName();
                }
                ProxyHelperMgr helper = ProxyAppServer.getInstance().getHelperMgr();
                long id = helper.getIDByCode("WORKSTATION", "CODE", "WORKSTATION_ID", code);
                workstationSettings = ProxyAppServer.getInstance().getConfigurationMgr().getWorkstation(id);
            } catch (UnknownHostException e) {
                ExceptionHandler.addToLogNoDialogMessage("Workstation code unknown: " + e.getMessage());
            } catch (Exception e) {
                ExceptionHandler.addToLogNoDialogMessage("Workstation " + code + " not loaded: " + e.getMessage());
            }
        }
        return workstationSettings;
    }
}
