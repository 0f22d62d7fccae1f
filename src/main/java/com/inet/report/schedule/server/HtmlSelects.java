package com.inet.report.schedule.server;

import java.util.Properties;

/**
 * Helper class that helps to construct select elements.
 */
public final class HtmlSelects
{

/**
 * Creates a new HTML Select-Element.
 * @param buffer StringBuffer to append the select string
 * @param values Option values for the user selection as String[]
 * @param labels Labels for the values as String[]
 * @param selected The selected index, if none was selected yet:-1
 * @param attributes The attributes of the select element.
 */
public final static void appendSelect( StringBuffer buffer, String[] values, String[] labels, int selected, Properties attributes )
{
	appendSelectWithOptions( buffer, values, labels, selected, attributes, false, new boolean[ labels.length]);
}

/**
 * Creates a new HTML Select-Element.
 * @param buffer StringBuffer to append the select string
 * @param values Option values for the user selection as String[]
 * @param labels Labels for the values as String[]
 * @param selected The selected index, if none was selected yet:-1
 * @param attributes The attributes of the select element.
 * @param selectDisabled Whether the whole select element is disabled.
 * @param optionsDisabled Which options are disabled.
 */
public final static void appendSelectWithOptions( StringBuffer buffer, String[] values, String[] labels, int selected, Properties attributes, boolean selectDisabled, boolean[] optionsDisabled )
{
        // create select main element
        appendOpenTag( buffer, "select ", attributes, selectDisabled);
        
		// add all options
		for( int i = 0; i < values.length; i++ )
		{
            buffer.append( '<').append( "option ").append( ' ');
			if( selected == i )
			{
				buffer.append( "selected").append( ' ');
			}

            buffer.append( "value").append( '=').append( '\"').append( values[ i]).append( '\"');

            if( optionsDisabled[ i])
            {
                buffer.append( " disabled ");
            }

			// append label
            buffer.append( '>');
            buffer.append( labels[ i]);
            appendCloseTag( buffer, "option ");

            buffer.append( "\r\n");
	    }        

        appendCloseTag( buffer, "select ");

		buffer.append( "\r\n");
}

/**
 * Builds a string that returns a html select of numbers between 'inclusiveStart' and 'inclusiveEnd'. The
 * numbers will be prepended with 0 if necessary.
 * @param inclusiveStart The first number of the select that will included.
 * @param inclusiveEnd The last number of the select that will included.
 * @param selectName The name of the select element.
 * @param selected The selected index, if none was selected yet:-1
 * @param spaces The offset from the left side of the select.
 */
public final static String buildNumberSelect( int inclusiveStart, int inclusiveEnd, String selectName, int selected, int spaces )
{
	StringBuffer buffer = new StringBuffer( 40 * (inclusiveEnd - inclusiveStart));
		
	String[] values = new String[ inclusiveEnd - inclusiveStart + 1];
	String[] labels = new String[ inclusiveEnd - inclusiveStart + 1];

	// custom spaces
	String spacer = "";
	for( int i = 0; i < spaces; i++ ) spacer += "&nbsp;";

	// print numbers
	int digits = Integer.toString( inclusiveEnd).length();
	for( int i = 0; i < values.length; i++ )
    {
		values[ i] = Integer.toString( inclusiveStart + i);
		labels[ i] = values[ i];
		while( labels[ i].length() < digits )
		{
			labels[ i] = '0'+labels[ i];
		}
		labels[ i] = spacer+labels[ i];
	}

	Properties props = new Properties();
	props.put( "id", selectName);
	props.put( "name", selectName);

	appendSelect( buffer, values, labels, selected, props);

	return buffer.toString();
}


/**
 * Appends an open tag of the given element
 */
 private static void appendOpenTag( StringBuffer buffer, String element, Properties props, boolean disabled )
 {
     buffer.append( '<').append( element);
     Object[] keys = props.keySet().toArray();
     for( int i = 0; keys != null && i < keys.length; i++ )
     {
         buffer.append( ' ').append( keys[i]).append( '=').append( '\"').append( props.getProperty((String)keys[i])).append( '\"').append( ' ');
     }
     if( disabled )
     {
         buffer.append( " disabled ");
     }
     buffer.append( '>');
 }

 /**
 * Appends an close tag of the given element
 */
 private static void appendCloseTag( StringBuffer buffer, String element )
 {
     buffer.append( '<').append( '/').append( element).append( '>');
 }

}
