package com.inet.report.schedule.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public final class HtmlTable
{
	/** The attributes of the table. */
	private Properties attributes;

    /** The headers of the table. */
	private ArrayList headers;

	/** The rows of the table. */
	private ArrayList rows;
    
/**
 * Creates an empty table with default attributes.
 */
public HtmlTable()
{
    attributes = new Properties();
    headers = new ArrayList();
    rows = new ArrayList();

	// set default table attributes
	attributes.put( "cellpadding", "3" );
	attributes.put( "cellspacing", "0" );
}

/**
 * Sets an attribute of the table element.
 */
public final void setAttribute(String key, String value)
{
	attributes.put(key, value);
}

/**
 * Replaces the headers of the table.
 */
public final void setHeaders(String[] headers)
{
    this.headers.clear();
    for (int i=0;i<headers.length;i++)
    {
        this.headers.add(headers[i]);
    }
}

/**
 * Adds a row of cell values.
 */
public final void addRow( String[] cellValues )
{
	rows.add( cellValues );
}

/**
 * Returns the number of rows.
 */
public final int getRowCount()
{
    return rows.size();
}

/**
 * Removes all rows.
 */
public final void clearRows()
{
	rows.clear();
}

/**
 * Renders the table as HTML with CSS classes for header, rows and cells.
 */
public final String toHtml()
{
	StringBuffer buffer = new StringBuffer("");
	
	// append main box
	buffer.append( openTag( "table", attributes));

	// append header
	buffer.append( openTagWithAttribute( "tr", "class", "header"));
    
    for (Iterator it = headers.iterator(); it.hasNext(); )
    {
    	buffer.append( openTagWithAttribute( "td", "class", "cell"));
    	buffer.append( (String)it.next());
        buffer.append("</td>\n");
    }
	buffer.append("</tr>\n");


	// append rows
	int counter = 0;
    for (Iterator rowIt = rows.iterator(); rowIt.hasNext(); )
    {
		String row[] = (String[])rowIt.next();
		buffer.append( openTagWithAttribute( "tr", "class", "row"+counter%2));
    	for (int i=0;i<row.length && i<headers.size();i++)
    	{
			String cell = row[i];

			// detect empty cells
			if( cell == null || cell.trim().length() == 0 ) cell = "&nbsp;";
			
			// detect forms
			if( cell.endsWith( "</form>") && cell.startsWith( "<form") )
			{
				buffer.append( wrapFormCell( cell ) );
				continue;
			}
			else
			{
				buffer.append( openTagWithAttribute( "td", "class", "cell"));
			}
			
			buffer.append(cell+"</td>\n");
        }
	
		buffer.append("</tr>");
        counter ++;
	}
    
	buffer.append("</table>");

	return buffer.toString();
}

/**
 * Renders the table as HTML; tables with input fields get no CSS classes.
 */
public final String toHtmlPlain()
{
	StringBuffer buffer = new StringBuffer("");

	// append main box
	boolean hasInputs = hasInputFields();
		
	buffer.append(openTag( "table", attributes));

	// append header
	buffer.append(openTagWithAttribute( "tr", "class", "header"));

	for (Iterator it = headers.iterator(); it.hasNext(); )
    {
		if( hasInputs ) buffer.append( "<td>" );
		else buffer.append( openTagWithAttribute( "td", "class", "cell"));
		
		buffer.append( (String)it.next());
	    buffer.append("</td>\n");
    }
	buffer.append("</tr>\n");


	// append rows
	int counter = 0;
    for (Iterator rowIt = rows.iterator(); rowIt.hasNext(); )
    {
		String row[] = (String[])rowIt.next();
		
		String color = null;
		if( hasInputs ) color = "";
		else color = (counter%2 == 0) ? " class=\"row0\"" : " class=\"row1\"";
		
		buffer.append("<tr"+color+">\n");
		
    	for (int i=0;i<row.length && i<headers.size();i++)
    	{
			// the first column and tables with input fields get no CSS class
			String css = (i != 0 && !hasInputs) ? " class=\"cell\"" : "";
			
			String cell = row[i];
			if( cell == null ) cell = "";
			String begin = "";
			String end = "";
			int inner = -1;
			
			// detect forms to exclude it from the wrapped <td> tag
			if( cell.endsWith( "</form>") && cell.startsWith( "<form") &&
					(inner = cell.indexOf( '>')) > 0 )
			{
				begin = cell.substring( 0, inner+1);
				cell = cell.substring( inner+1, cell.length() - "</form>".length());
				end = "</form>";
			}
						
			buffer.append(begin+"<td"+css+'>'+cell+"</td>"+end);
        }
	
		buffer.append("</tr>");
        counter ++;
	}
    
	buffer.append("</table>");

	return buffer.toString();
}


/**
 * Builds an open tag with all given attributes.
 */
private static String openTag( String tag, Properties props )
{
	StringBuffer buffer = new StringBuffer( "");
	buffer.append( "<" );
	buffer.append( tag);
	for (Iterator it = props.keySet().iterator(); it.hasNext(); )
	{
		buffer.append(  " " );
		String key = (String)it.next();
		buffer.append( key+"=\""+props.get( key)+'\"');
	}
	buffer.append( ">");
	return buffer.toString();
}

/**
 * Builds an open tag with a single attribute.
 */
private static String openTagWithAttribute( String tag, String attribute, String value )
{
	StringBuffer buffer = new StringBuffer( "");
	buffer.append( "<" );
	buffer.append( tag);
	buffer.append( " ");
	buffer.append( attribute);
	buffer.append( "=\"");
	buffer.append( value);
	buffer.append( "\">");
	return buffer.toString();
}


/**
 * Detects if the table has an input in one of its cells. This is used to
 * exclude modification of the table structure to keep input fields working.
 */
private boolean hasInputFields()
{
	for( Iterator it = rows.iterator(); it.hasNext(); )
    {
		String row[] = (String[])it.next();
    	for( int i = 0; i < row.length && i < headers.size(); i++ )
    	{
			if( row[ i] != null && (row[ i].indexOf( "type=\"text\"") >= 0 || row[ i].indexOf( "type=\"password\"") >= 0) )
			{
				return true;
			}
		}
	}
	
	return false;
}


/**
 * Detects if a form needs to be wrapped and does it if necessary.
 */
private String wrapFormCell( String cell )
{
	String begin = "";
	String end = "";
	int inner = -1;
	
	if( (inner = cell.indexOf( '>')) > 0 )
	{
		begin = cell.substring( 0, inner+1);
		cell = cell.substring( inner+1, cell.length() - "</form>".length());
		end = "</form>";
	}

	return begin+openTagWithAttribute( "td", "class", "cell")+cell+"</td>"+end+'\n';
}

}
