/*
 * Finds the serial devices configured for a workstation and wraps each match in a WeighingScale or
 * BarCodeReader that is set up but not yet opened. The overloads that take a station code load the
 * Workstation through the proxy managers, then delegate to the overloads that take a Workstation.
 * Those walk the workstation's comport configurations in list order and match on the serial
 * device's type code. The class has no fields, so every call reads the configuration again and
 * nothing is cached between lookups.
 */
package obvatia.comm;

import obvatia.bl.applicationaccess.ComportConfiguration;
import obvatia.bl.applicationaccess.SerialDevice;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.dal.exceptions.ExhaustedResultSetException;
import obvatia.proxy.ProxyAppServer;
import obvatia.proxy.ProxyConfigurationMgr;
import obvatia.proxy.ProxyHelperMgr;

import java.util.ArrayList;
import java.util.ListIterator;

public class PortManager {

    /**
     * Looks up the workstation id by its code in the WORKSTATION table, then loads the full
     * configuration. Lookup failures come back to the callers as exceptions.
     */
    private Workstation retrieveDBWorkstationSettings(String stationNumber)
            throws Exception {
        // Both managers come from the same ProxyAppServer singleton; the helper turns the code
        // into an id, and the configuration manager loads the workstation by that id.
        ProxyConfigurationMgr mgrConfig =
                ProxyAppServer.getInstance().getConfigurationMgr ();
        ProxyHelperMgr mgrHelper =
                ProxyAppServer.getInstance().getHelperMgr ();
        // Maps the station code to its numeric id through the CODE and WORKSTATION_ID columns of
        // the WORKSTATION table.
        long idWorkstation = mgrHelper.getIDByCode ("WORKSTATION", "CODE",
                "WORKSTATION_ID", stationNumber);
        // Casting through Object lets the result be cast to Workstation whatever its declared
        // type; if the object is not a Workstation, this fails at run time with
        // ClassCastException.
        return (Workstation) (Object) mgrConfig.getWorkstation (idWorkstation);
    }

    /**
     * Returns only the first configuration, in list order, whose device type is exactly "WEI"; any
     * later scales are ignored.
     */
    public WeighingScale searchWeighingScale(Workstation workstation)
            throws WorkstationNotFoundException, WeighingScaleNotFoundException {
        if (workstation == null)
            throw new WorkstationNotFoundException ("(null)");
        ArrayList configs = workstation.getComportConfigurations ();
        ListIterator it = configs.listIterator ();
        while (it.hasNext ()) {
            ComportConfiguration cc = (ComportConfiguration) it.next ();
            SerialDevice sd = cc.getSerialDevice ();
            // Entries with no device or no type code are skipped silently rather than treated as
            // errors.
            if (sd == null || sd.getDevicetype () == null
                    || !sd.getDevicetype ().equals ("WEI"))
                continue;
            // The scale is given the workstation, the matching configuration and its device; no
            // port is opened here.
            WeighingScale ws = new WeighingScale ();
            ws.setWorkstationSettings (workstation);
            ws.setComportConfiguration (cc);
            ws.setSerialDevice (sd);
            return ws;
        }
        // Reached when nothing matches, including when the workstation has no configurations at
        // all.
        throw new WeighingScaleNotFoundException ("No Weighing Scale assigned to " +
                workstation.getDescription () + "(" + workstation.getCode () +
                ") workstation !");
    }

    public WeighingScale searchWeighingScale(String stationNumber)
            throws WorkstationNotFoundException, WeighingScaleNotFoundException {
        // A null or empty code is rejected before any lookup, with an unchecked exception that the
        // signature does not declare.
        if ((stationNumber == null) || (stationNumber.length () == 0))
            throw new IllegalArgumentException ("stationNumber must be a valid name");
        // The not-found exceptions are passed on, and an exhausted result set is turned into
        // WorkstationNotFoundException. Any other failure is printed and null is returned, so
        // callers must check for null.
        try {
            return searchWeighingScale (retrieveDBWorkstationSettings (stationNumber));
        } catch (WeighingScaleNotFoundException e1) {
            throw e1;
        } catch (WorkstationNotFoundException e2) {
            throw e2;
        } catch (ExhaustedResultSetException e3) {
            // A station code with no WORKSTATION row surfaces as an exhausted result set and is
            // reported under the requested code, for example "ST01".
            throw new WorkstationNotFoundException (stationNumber);
        } catch (Exception e) {
            e.printStackTrace ();
        }
        return null;

    }

    /**
     * Mirrors searchWeighingScale(String), but for the "BAR" type; it also returns null on
     * unexpected failures.
     */
    public BarCodeReader searchBarCodeReader(String stationNumber)
            throws WorkstationNotFoundException, BarCodeReaderNotFoundException {
        if ((stationNumber == null) || (stationNumber.length () == 0))
            throw new IllegalArgumentException ("stationNumber must be a valid name");
        try {
            return searchBarCodeReader (retrieveDBWorkstationSettings (stationNumber));
        } catch (BarCodeReaderNotFoundException e1) {
            throw e1;
        } catch (WorkstationNotFoundException e2) {
            throw e2;
        } catch (ExhaustedResultSetException e3) {
            throw new WorkstationNotFoundException (stationNumber);
        } catch (Exception e) {
            e.printStackTrace ();
        }
        return null;

    }

    /**
     * Fixes the device type to "BAR"; use searchFirstBarCodeReader directly for other type codes.
     */
    public BarCodeReader searchBarCodeReader(Workstation workstation)
            throws WorkstationNotFoundException, BarCodeReaderNotFoundException {
        return searchFirstBarCodeReader (workstation, "BAR");
    }

    /**
     * Matches the type exactly and case-sensitively. The result is always a BarCodeReader,
     * whatever deviceType is given.
     */
    public BarCodeReader searchFirstBarCodeReader(Workstation workstation, String deviceType)
            throws WorkstationNotFoundException, BarCodeReaderNotFoundException {
        if (workstation == null) {
            throw new WorkstationNotFoundException ("(null)");
        }

        ArrayList configs = workstation.getComportConfigurations ();
        ListIterator it = configs.listIterator ();
        while (it.hasNext ()) {
            ComportConfiguration cc = (ComportConfiguration) it.next ();
            SerialDevice sd = cc.getSerialDevice ();
            // Example: with configurations of type "WEI" then "BAR", the first is skipped and a
            // reader for the "BAR" entry is returned.
            if (sd == null || sd.getDevicetype () == null || !sd.getDevicetype ().equals (deviceType)) {
                continue;
            }
            BarCodeReader reader = new BarCodeReader ();
            reader.setWorkstationSettings (workstation);
            reader.setComportConfiguration (cc);
            reader.setSerialDevice (sd);
            return reader;
        }

        throw new BarCodeReaderNotFoundException ("No Bar Code Reader assigned to " +
                workstation.getDescription () + "(" + workstation.getCode () +
                ") workstation !");
    }

    /**
     * Fixes the device type to "BAR" and passes skipPortNo through unchanged.
     */
    public BarCodeReader searchBarCodeReader2(Workstation workstation, int skipPortNo)
            throws WorkstationNotFoundException, BarCodeReaderNotFoundException {
        return searchSecondBarCodeReader (workstation, skipPortNo, "BAR");
    }

    /**
     * Skips the entry on port skipPortNo, so a second reader of the same type can be found next to
     * the first.
     */
    public BarCodeReader searchSecondBarCodeReader(Workstation workstation, int skipPortNo, String deviceType)
            throws WorkstationNotFoundException, BarCodeReaderNotFoundException {
        if (workstation == null) {
            throw new WorkstationNotFoundException ("(null)");
        }

        ArrayList configs = workstation.getComportConfigurations ();
        ListIterator it = configs.listIterator ();
        while (it.hasNext ()) {
            ComportConfiguration cc = (ComportConfiguration) it.next ();
            SerialDevice sd = cc.getSerialDevice ();
            // Example: with "BAR" devices on ports 1 and 2 and skipPortNo 1, the reader on port 2
            // is returned. If skipPortNo matches no configured port, the result is the same as
            // searchFirstBarCodeReader.
            if (sd == null || sd.getDevicetype () == null ||
                    !sd.getDevicetype ().equals (deviceType) ||
                    skipPortNo == cc.getComport ()) {
                continue;
            }
            BarCodeReader reader = new BarCodeReader ();
            reader.setWorkstationSettings (workstation);
            reader.setComportConfiguration (cc);
            reader.setSerialDevice (sd);
            return reader;
        }

        // Also thrown when the only matching device sits on the skipped port.
        throw new BarCodeReaderNotFoundException ("No Bar Code Reader assigned to " +
                workstation.getDescription () + "(" + workstation.getCode () +
                ") workstation !");
    }

    /**
     * Follows the same exception handling as searchWeighingScale(String): null is returned on
     * unexpected failures.
     */
    public ArrayList getAllDevicesOfType(String stationNumber, String deviceType)
            throws WorkstationNotFoundException, BarCodeReaderNotFoundException {
        if ((stationNumber == null) || (stationNumber.length () == 0))
            throw new IllegalArgumentException ("stationNumber must be a valid name");
        try {
            return getAllDevicesOfType (retrieveDBWorkstationSettings (stationNumber), deviceType);
        } catch (BarCodeReaderNotFoundException e1) {
            throw e1;
        } catch (WorkstationNotFoundException e2) {
            throw e2;
        } catch (ExhaustedResultSetException e3) {
            throw new WorkstationNotFoundException (stationNumber);
        } catch (Exception e) {
            e.printStackTrace ();
        }
        return null;
    }

    /**
     * Collects every matching configuration, in list order, instead of stopping at the first one.
     */
    public ArrayList getAllDevicesOfType(Workstation workstation, String deviceType)
            throws WorkstationNotFoundException, BarCodeReaderNotFoundException {
        if (workstation == null) {
            throw new WorkstationNotFoundException ("(null)");
        }
        // The list is created only on the first match, so a null list after the loop means nothing
        // matched.
        ArrayList list = null;
        ArrayList configs = workstation.getComportConfigurations ();
        ListIterator it = configs.listIterator ();
        while (it.hasNext ()) {
            ComportConfiguration cc = (ComportConfiguration) it.next ();
            SerialDevice sd = cc.getSerialDevice ();
            // deviceType is upper-cased here, unlike the search methods; a null deviceType throws
            // NullPointerException once an entry with a type is reached.
            if (sd == null || sd.getDevicetype () == null ||
                    !sd.getDevicetype ().equals (deviceType.toUpperCase ()))
                continue;
            // Every match, whatever its type, is wrapped as a BarCodeReader.
            BarCodeReader reader = new BarCodeReader ();
            reader.setWorkstationSettings (workstation);
            reader.setComportConfiguration (cc);
            reader.setSerialDevice (sd);
            if (list == null) {
                list = new ArrayList ();
            }
            list.add (reader);
        }

        // An empty result is reported by an exception, never by an empty list.
        if (list == null) {
            throw new BarCodeReaderNotFoundException ("No Bar Code Reader assigned to " +
                    workstation.getDescription () + "(" + workstation.getCode () +
                    ") workstation !");
        }

        // Holds at least one reader; each one shares the same Workstation object.
        return list;
    }

}
