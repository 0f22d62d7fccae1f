package com.inet.report.schedule.server;

import java.util.Properties;

/**
 * Specialized methods for html forms writing.
 */
public class HtmlSelectHelper
{
    /**
     * Writes a HTML select with the given values and option texts, no option is disabled.
     */
    public static final void writeSelectOptions( StringBuffer b, String[] values, String[] options,
            int selectedIndex, Properties tagAttributes )
    {
        writeSelectOptions( b, values, options, selectedIndex, tagAttributes, false,
                new boolean[options.length] );
    }


    /**
     * Writes a HTML select with the given values and option texts. If active is true the whole select is disabled,
     * the disables array marks single disabled options and needs at least as many entries as the values array.
     */
    public static final void writeSelectOptions( StringBuffer b, String[] values, String[] options,
            int selectedIndex, Properties tagAttributes, boolean active, boolean[] disables )
    {
        openTag( b, "select ", tagAttributes, active );
        for( int i = 0; i < values.length; i++ )
        {
            b.append( '<' ).append( "option " ).append( ' ' );
            if( selectedIndex == i )
            {
                b.append( "selected" ).append( ' ' );
            }
            b.append( "value" ).append( '=' ).append( '"' ).append(
                    values[i] ).append( '"' );
            if( disables[i] )
            {
                b.append( " disabled " );
            }
            b.append( '>' );
            b.append( options[i] );
            closeTag( b, "option " );
            b.append( "\r\n" );
        }
        closeTag( b, "select " );
        b.append( "\r\n" );
    }

    /**
     * Builds a string that represents a select with numbers, attributes id and name are identical.
     * @param from lower bound
     * @param to upper bound
     * @param id use at name and id
     * @param selectedIndex the index of the selected option
     * @param indent number of non-breaking spaces in front of each option
     * @return the complete html content of the select field.
     */
    public static final String buildRangeSelect( int from, int to, String id, int selectedIndex,
            int indent )
    {

        StringBuffer b = new StringBuffer( 40 * ( to - from ) );
        String[] values = new String[to - from + 1];
        String[] options = new String[to - from + 1];
        String indentSpace = "";
        int maxLen = String.valueOf( to ).length();
        for( int i = 0; i < indent; i++ )
        {
            indentSpace += "&nbsp;";
        }
        for( int i = 0; i < values.length; i++ )
        {
            values[i] = Integer.toString( i + from );
            String option = values[i];
            while( option.length() < maxLen )
            {
                option = '0' + option;
            }
            options[i] = indentSpace + option;
        }
        Properties p = new Properties();
        p.put( "id", id );
        p.put( "name", id );
        writeSelectOptions( b, values, options, selectedIndex, p );
        return b.toString();
    }

    private static void openTag( StringBuffer b, String tagName, Properties p, boolean active )
    {
        b.append( '<' ).append( tagName );
        Object[] keys = p.keySet().toArray();
        for( int i = 0; keys != null && i < keys.length; i++ )
        {
            b.append( ' ' ).append( keys[i] ).append( '=' ).append( '"' ).append(
                    p.getProperty( (String)keys[i] ) ).append( '"' ).append(
                    ' ' );
        }
        if( active )
        {
            b.append( " disabled " );
        }
        b.append( '>' );
    }

    private static void closeTag( StringBuffer b, String tagName )
    {
        b.append( '<' ).append( '/' ).append( tagName ).append( '>' );
    }
}
