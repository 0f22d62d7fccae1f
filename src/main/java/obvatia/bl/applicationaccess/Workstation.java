package obvatia.bl.applicationaccess;

import java.util.ArrayList;

/**
 * A workstation of the application and the devices on its serial ports.
 */
public class Workstation {

    private String code;
    private String description;
    private ArrayList<ComportConfiguration> comportConfigurations = new ArrayList<ComportConfiguration>();

    /** The code that names the workstation (its station number). */
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The configured serial ports, never null. */
    public ArrayList<ComportConfiguration> getComportConfigurations() {
        return comportConfigurations;
    }
}
