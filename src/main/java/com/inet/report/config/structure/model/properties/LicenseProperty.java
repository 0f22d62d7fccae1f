package com.inet.report.config.structure.model.properties;

import com.inet.config.ConfigKey;

import java.util.ArrayList;
import java.util.List;

/**
 * The configuration for the license.
 *
 */
public class LicenseProperty extends ConfigProperty<ArrayList<String>> {

    private int selectedIpIndex;

    private boolean wantPlus;

    private List<SelectOption<String>> ipSelectOptions = new ArrayList<>();

    private int availableProcessor;

    /**
     * Constructor for serialisation only.
     */
    private LicenseProperty() {
        super( null );
    }

    /**
     * Constructor.
     *
     * @param key the configuration-key for this property.
     */
    public LicenseProperty( ConfigKey key ) {
        super( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getValueAsString() {
        StringBuilder sb = new StringBuilder();

        ArrayList<String> array = getValue();

        if( array != null ) {
            for( String entry : array ) {
                // Blank entries are skipped, so no empty item appears between separators.
                if( entry.trim().length() == 0 ) {
                    continue;
                }
                if( sb.length() > 0 ) {
                    // For example, [a, , b] becomes "a, b".
                    sb.append( ", " );
                }
                sb.append( entry );
            }
        }

        // Returns an empty string, not null, when no value or default exists.
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList<String> getDefaultValue() {
        String defString = getConfigKey().getDefault();
        if( defString == null ) {
            return null;
        }

        ArrayList<String> array = new ArrayList<String>();
        // All spaces are removed before splitting. For example, "a, b" gives [a, b], and an empty
        // default gives one empty entry.
        String[] values = defString.replace( " ", "" ).split( "," );
        for( String v : values ) {
            array.add( v );
        }

        return array;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setStringValue( String value ) {
        // Null resets to the default.
        if( value == null ) {
            setValue( null );
            return;
        }

        ArrayList<String> array = new ArrayList<String>();
        // Spaces anywhere are stripped, and Java's split drops empty entries at the end. For
        // example, "a,b," gives [a, b].
        String[] values = value.replace( " ", "" ).split( "," );
        for( String v : values ) {
            array.add( v );
        }

        setValue( array );
    }

    /**
     * When more than one IP is available this index defines the current value.
     *
     * @return The active IP index
     */
    public int getSelectedIpIndex() {
        return selectedIpIndex;
    }

    /**
     * Sets the index of the active IP.
     *
     * @param index The active IP index
     */
    public void setSelectedIpIndex( int index ) {
        this.selectedIpIndex = index;
    }

    /**
     * If the potential license is not activated yet, a plus-license can be requested for this IP address.
     *
     * @return TRUE to request a plus-license.
     */
    public boolean isWantPlus() {
        return wantPlus;
    }

    /**
     * Sets plus-license request status.
     *
     * @param wantPlus the status for requesting a plus-license
     */
    public void setWantPlus( boolean wantPlus ) {
        this.wantPlus = wantPlus;
    }

    /**
     * If more than one IP is detected on the server, this gives a list of IP to select for requesting a license.
     *
     * @return All available IPs, may be empty.
     */
    public List<SelectOption<String>> getIpSelectOptions() {
        return ipSelectOptions;
    }

    /**
     * Sets the list of all currently available IPs.
     *
     * @param ipSelectOptions the list of all available IPs.
     */
    public void setIpSelectOptions( List<SelectOption<String>> ipSelectOptions ) {
        this.ipSelectOptions = ipSelectOptions;
    }

    /**
     * Gets the count of available CPU cores.
     *
     * @return The CPU core count.
     */
    public int getAvailableProcessor() {
        return availableProcessor;
    }

    /**
     * Sets the available CPU core count.
     *
     * @param availableProcessors count of available CPUs
     */
    public void setAvailableProcessor( int availableProcessors ) {
        this.availableProcessor = availableProcessors;
    }
}
