package com.inet.report.config.structure.model.properties;

import com.inet.report.config.structure.model.ConfigKey;

import java.util.ArrayList;
import java.util.List;

public class LicenseProperty extends ConfigProperty<ArrayList<String>>
{

    private int selectedIpIndex;

    private boolean wantPlus;

    /**
     * Starts empty rather than null, but the setter accepts any list including null.
     */
    private List<SelectOption<String>> ipSelectOptions = new ArrayList<>();

    private int availableProcessor;

    /**
     * Default constructor
     */
    private LicenseProperty()
    {
        super( null );
    }

    /**
     * Default constructor
     * 
     * @param key the key of the property
     */
    public LicenseProperty( ConfigKey key )
    {
        super( key );
    }

    @Override
    public String getValueAsString()
    {
        StringBuilder sb = new StringBuilder();
        ArrayList<String> value = getValue();
        if( value != null )
        {

            for( String s : value )
            {
                // Entries that are empty or only whitespace are skipped so no empty item appears
                // between separators, e.g. ["a", "", "b"] gives "a, b".
                if( s.trim().length() == 0 )
                {
                    continue;
                }
                if( sb.length() > 0 )
                {
                    sb.append( ", " );
                }
                sb.append( s );
            }
        }
        return sb.toString();
    }

    @Override
    public ArrayList<String> getDefaultValue()
    {
        // Throws NullPointerException when the property was created without a key.
        String def = getConfigKey().getDefault();
        if( def == null )
        {
            return null;
        }
        ArrayList<String> list = new ArrayList<>();
        // All spaces are removed before splitting, so "a, b" yields ["a","b"]; an empty default
        // yields one empty entry, which getValueAsString later skips.
        String[] values = def.replace( " ", "" ).split( "," );
        for( String v : values )
        {
            list.add( v );
        }
        return list;
    }

    /**
     * Splits a comma separated string in a list of string.
     */
    @Override
    public void setStringValue( String stringValue )
    {
        // Null clears the value so getValue falls back to the default list.
        if( stringValue == null )
        {
            setValue( null );
            return;
        }
        ArrayList<String> list = new ArrayList<>();
        // Parsed the same way as the default, so the value survives a round trip with
        // getValueAsString apart from removed spaces and dropped empty entries.
        String[] values = stringValue.replace( " ", "" ).split( "," );
        for( String v : values )
        {
            list.add( v );
        }
        setValue( list );
    }

    /**
     * Returns the index of the selected IP
     *
     * @return the selected IP index
     */
    public int getSelectedIpIndex()
    {
        return selectedIpIndex;
    }

    /**
     * Sets the index of the selected IP
     *
     * @param selectedIpIndex the selected IP index
     */
    public void setSelectedIpIndex( int selectedIpIndex )
    {
        this.selectedIpIndex = selectedIpIndex;
    }

    /**
     * Returns the WantPlus flag
     *
     * @return the WantPlus flag
     */
    public boolean isWantPlus()
    {
        return wantPlus;
    }

    /**
     * Sets the WantPlus flag
     *
     * @param wantPlus the WantPlus flag
     */
    public void setWantPlus( boolean wantPlus )
    {
        this.wantPlus = wantPlus;
    }

    public List<SelectOption<String>> getIpSelectOptions()
    {
        return ipSelectOptions;
    }

    public void setIpSelectOptions( List<SelectOption<String>> ipSelectOptions )
    {
        this.ipSelectOptions = ipSelectOptions;
    }

    /**
     * Returns the number of available processors.
     * 
     * @return number of processors
     */
    public int getAvailableProcessor()
    {
        return availableProcessor;
    }

    /**
     * Sets the number of available processors.
     * 
     * @param availableProcessor number of processors
     */
    public void setAvailableProcessor( int availableProcessor )
    {
        this.availableProcessor = availableProcessor;
    }

}
