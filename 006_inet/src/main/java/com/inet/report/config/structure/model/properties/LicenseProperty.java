package com.inet.report.config.structure.model.properties;

import com.inet.report.config.structure.model.ConfigKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Used by the license property.
 * 
 */
public class LicenseProperty extends ConfigProperty<String[]>
{

    /**
     * index of the selected IP
     */
    private int selectedIpIndex;

    /**
     * is plus checkout needed, default is false
     */
    private boolean wantPlus;

    /**
     * list of IP Select options
     */
    private List<SelectOption<String>> ipSelectOptions = new ArrayList<SelectOption<String>>();

    /**
     * processor count available
     */
    private int availableProcessor;

    private LicenseProperty()
    {
        super( null );
    }

    public LicenseProperty( ConfigKey key )
    {
        super( key );
    }

    /**
     * @see com.inet.report.config.structure.model.properties.ConfigProperty#getValueAsString()
     */

    @Override
    public String getValueAsString()
    {
        StringBuilder sb = new StringBuilder();

        // getValue may return the default array when no value was set.
        String[] value = getValue();
        if( value != null )
        {
            for( String ip : value )
            {
                // whitespace IP's are not allowed!
                if( ip.trim().length() == 0 )
                {
                    continue;
                }
                if( sb.length() > 0 )
                {
                    // Entries are joined with comma plus space, which setStringValue strips again.
                    sb.append( ", " );
                }
                sb.append( ip );
            }
        }
        return sb.toString();
    }

    @Override
    public String[] getDefaultValue()
    {
        String defaultValue = getConfigKey().getDefault();
        if( defaultValue == null )
        {
            return null;
        }
        return defaultValue.replace( " ", "" ).split( "," );
    }

    /**
     * @see com.inet.report.config.structure.model.properties.ConfigProperty#setStringValue(java.lang.String)
     */

    @Override
    public void setStringValue( String newValue )
    {
        // Null clears the value so the default applies.
        setValue( newValue == null ? null : newValue.replace( " ", "" ).split( "," ) );
    }

    /**
     * get the selected IP of {@link #getIpSelectOptions()}. Needed in checkout phase.
     * 
     * @return index of selected IP
     */
    public int getSelectedIpIndex()
    {
        return selectedIpIndex;
    }

    /**
     * The index of the selected {@link SelectOption}
     * 
     * @param selectedIpIndex the selectedIpIndex to set
     */
    public void setSelectedIpIndex( int selectedIpIndex )
    {
        this.selectedIpIndex = selectedIpIndex;
    }

    /**
     * @return the wantPlus
     */
    public boolean isWantPlus()
    {
        return wantPlus;
    }

    /**
     * @param wantPlus the wantPlus to set
     */
    public void setWantPlus( boolean wantPlus )
    {
        this.wantPlus = wantPlus;
    }

    /**
     * list of possible IP's for this value. Will be interpreted at client-side as a dropdown field.
     * The value will be the index of selected option, which is important in {@link #getSelectedIpIndex()}.
     *
     * @return the ipSelectOptions
     */
    public List<SelectOption<String>> getIpSelectOptions()
    {
        // The live list is returned, and the selected index refers to positions in it.
        return ipSelectOptions;
    }

    /**
     * @param ipSelectOptions the ipSelectOptions to set
     */
    public void setIpSelectOptions( List<SelectOption<String>> ipSelectOptions )
    {
        this.ipSelectOptions = ipSelectOptions;
    }

    /**
     * the count of processors, which are available to the server or virtual machine.
     *
     * @return available processor count
     */
    public int getAvailableProcessor()
    {
        return availableProcessor;
    }
    /**
     * @param availableProcessor the availableProcessor to set
     */
    public void setAvailableProcessor( int availableProcessor )
    {
        this.availableProcessor = availableProcessor;
    }

}
