/*
 * Collects table attributes, header texts and rows of raw HTML cell strings, and renders them in
 * one of two layouts. toHtml marks the header row and every cell with classes and alternates
 * row0/row1 on rows. toCompactHtml leaves the first column unclassed and drops all classes when
 * any cell holds a text or password input. Both render a row only up to the header count, replace
 * null cells with &nbsp;, and move a cell's surrounding form tags outside its td. Cell texts and
 * attribute values are appended unchanged.
 */
package com.inet.report.schedule.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
 * Helper class to build default tables for schedule HTML.
 */
public class HtmlTableBuilder
{
    /**
     * Emitted on the table tag in HashMap key order, not in insertion order.
     */
    private Properties tableAttributes;
    private ArrayList headers;
    /**
     * Each entry is a String[] as passed to addRow; rows may differ in length.
     */
    private ArrayList rows;

    public HtmlTableBuilder()
    {
        tableAttributes = new Properties();
        headers = new ArrayList();
        rows = new ArrayList();
        // Default spacing; setAttribute with the same names replaces these values.
        tableAttributes.put( "cellpadding", "3" );
        tableAttributes.put( "cellspacing", "0" );
    }


    /**
     * Sets an attribute of the table tag.
     *
     * @param name attribute name
     * @param value attribute value
     */
    public void setAttribute( String name, String value )
    {
        tableAttributes.put( name, value );
    }


    /**
     * Sets the header for the upcoming table rows, replacing the previous headers.
     *
     * @param headers headers
     */
    public void setHeaders( String[] headers )
    {
        // Clearing first makes this a replacement; the header count also limits how many columns
        // of each row are rendered.
        this.headers.clear();
        for( int i = 0; i < headers.length; i++ )
        {
            this.headers.add( headers[i] );
        }
    }


    /**
     * Adds a new row to this table.
     *
     * @param row next row
     */
    public void addRow( String[] row )
    {
        // The array reference itself is kept, so later changes to it show up in the output.
        rows.add( row );
    }


    /**
     * Gets the number of rows for this table.
     *
     * @return number of rows
     */
    public int getRowCount()
    {
        return rows.size();
    }


    /**
     * Clears the rows of this table.
     */
    public void clearRows()
    {
        rows.clear();
    }


    /**
     * Gets the final HTML table content.
     *
     * @return final HTML table content
     */
    public String toHtml()
    {
        StringBuffer sb = new StringBuffer( "" );
        sb.append( openTagWithAttributes( "table", tableAttributes ) );

        int iRow = 0;
        sb.append( openTagWithAttribute( "tr", "class", "header" ) );
        Iterator itr = headers.iterator();
        while( itr.hasNext() )
        {
            sb.append( openTagWithAttribute( "td", "class", "cell" ) );
            sb.append( (String)itr.next() );
            sb.append( "</td>\n" );
        }
        sb.append( "</tr>\n" );
        Iterator itrc = rows.iterator();
        while( itrc.hasNext() )
        {
            String[] row = (String[])itrc.next();
            // Rows alternate between row0 and row1, starting with row0.
            sb.append( openTagWithAttribute( "tr", "class", "row" + (iRow % 2) ) );
            // Cells beyond the header count are dropped, and short rows are not padded.
            for( int iCol = 0; iCol < row.length && iCol < headers.size(); iCol++ )
            {
                String cell = row[iCol];
                // Null or whitespace-only cells become &nbsp;, so empty cells still render.
                if( cell == null || cell.trim().length() == 0 )
                {
                    cell = "&nbsp;";
                }
                // formAwareCell writes its own td and closing tags, so the shared append below is
                // skipped.
                if( cell.endsWith( "</form>" ) && cell.startsWith( "<form" ) )
                {
                    sb.append( formAwareCell( cell ) );
                    continue;
                }
                else
                {
                    sb.append( openTagWithAttribute( "td", "class", "cell" ) );
                }
                sb.append( cell + "</td>\n" );
            }
            sb.append( "</tr>" );
            iRow++;
        }
        sb.append( "</table>" );
        return sb.toString();
    }


    /**
     * Gets the final HTML table content. If any cell contains a text or password input, the row and cell classes are
     * left out; the first column never gets a cell class.
     *
     * @return final HTML table content
     */
    public String toCompactHtml()
    {
        StringBuffer sb = new StringBuffer( "" );
        // Decided once for the whole table, so a single input cell removes the classes from every
        // row and cell.
        final boolean hasControls = hasInputCells();
        sb.append( openTagWithAttributes( "table", tableAttributes ) );

        String cellMode = "";
        String rowMode = "";
        int iRow = 0;
        sb.append( openTagWithAttribute( "tr", "class", "header" ) );
        Iterator itr = headers.iterator();
        while( itr.hasNext() )
        {
            if( hasControls )
            {
                sb.append( "<td>" );
            }
            else
            {
                sb.append( openTagWithAttribute( "td", "class", "cell" ) );
            }
            sb.append( (String)itr.next() );
            sb.append( "</td>\n" );
        }
        sb.append( "</tr>\n" );
        Iterator itrc = rows.iterator();
        while( itrc.hasNext() )
        {
            String[] row = (String[])itrc.next();
            rowMode = (hasControls ? "" : (iRow % 2 == 0 ? " class=\"row0\"" : " class=\"row1\""));
            sb.append( "<tr" ).append( rowMode ).append( ">\n" );
            for( int iCol = 0; iCol < row.length && iCol < headers.size(); iCol++ )
            {
                // The first column never gets a class; the others get "cell" unless inputs are
                // present.
                cellMode = (iCol == 0 || hasControls ? "" : " class=\"cell\"");
                // Unlike toHtml, only null becomes &nbsp;; blank strings are kept as they are.
                String cell = row[iCol] == null ? "&nbsp;" : row[iCol];
                String prefix = "";
                String suffix = "";
                if( cell.endsWith( "</form>" ) && cell.startsWith( "<form" ) )
                {
                    int pos = cell.indexOf( '>' );
                    if( pos > 0 )
                    {
                        prefix = cell.substring( 0, pos + 1 );
                        // 7 is the length of "</form>". "<form action=x><input/></form>" splits
                        // into prefix "<form action=x>", cell "<input/>" and suffix "</form>".
                        cell = cell.substring( pos + 1, cell.length() - 7 );
                        suffix = "</form>";
                    }
                }
                sb.append( prefix ).append( "<td" ).append( cellMode ).append( '>' ).append( cell ).append( "</td>" ).append(suffix);
            }
            sb.append( "</tr>" );
            iRow++;
        }
        sb.append( "</table>" );
        return sb.toString();
    }


    /*
     * Helper method to create an opening HTML tag with multiple attributes.
     */
    private String openTagWithAttributes( String tagName, Properties attributes )
    {
        StringBuffer sb = new StringBuffer( "" );
        sb.append( "<" );
        sb.append( tagName );
        Iterator itr = attributes.keySet().iterator();
        while( itr.hasNext() )
        {
            sb.append( " " );
            String key = (String)itr.next();
            sb.append( key ).append( "=\"" ).append( attributes.get( key ) ).append( '"' );
        }
        sb.append( ">" );
        return sb.toString();
    }


    /*
     * Helper method to create an opening HTML tag with an attribute.
     */
    private String openTagWithAttribute( String tagName, String attributeName,
            String attributeValue )
    {
        StringBuffer sb = new StringBuffer( "" );
        sb.append( "<" );
        sb.append( tagName );
        sb.append( " " );
        sb.append( attributeName );
        sb.append( "=\"" );
        sb.append( attributeValue );
        sb.append( "\">" );
        return sb.toString();
    }


    private boolean hasInputCells()
    {
        Iterator itrc = rows.iterator();
        while( itrc.hasNext() )
        {
            String[] row = (String[])itrc.next();
            for( int iCol = 0; iCol < row.length && iCol < headers.size(); iCol++ )
            {
                // A plain substring test on the literal attribute text, covering only columns that
                // will be rendered.
                if( row[iCol] != null && (row[iCol].indexOf( "type=\"text\"" ) >= 0 || row[iCol].indexOf( "type=\"password\"" ) >=0) )
                {
                    return true;
                }
            }
        }
        return false;
    }


    private String formAwareCell( String cell )
    {
        String prefix = "";
        String suffix = "";
        int pos = cell.indexOf( '>' );
        // If the cell contains no '>', it is placed whole inside the td.
        if( pos > 0 )
        {
            prefix = cell.substring( 0, pos + 1 );
            // Assumes the caller has checked that the cell ends with "</form>", whose 7 characters
            // are cut here.
            cell = cell.substring( pos + 1, cell.length() - 7 );
            suffix = "</form>";
        }
        return prefix + openTagWithAttribute( "td", "class", "cell" ) + cell + "</td>" + suffix + "\n";
    }

}
