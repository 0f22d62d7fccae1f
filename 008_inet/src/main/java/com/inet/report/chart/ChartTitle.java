package com.inet.report.chart;

import com.inet.report.BaseUtils;
import com.inet.report.ChartHelper;
import com.inet.report.ChartXmlHelper;
import com.inet.report.RDC;
import com.inet.report.util.XmlEscaper;

import java.awt.Font;
import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A class for title configuration of a chart.
 * 
 */
public class ChartTitle implements Serializable
{
    /** The title token value. */
    public static final String TOKEN_HEADER = "Header";

    /** The subtitle token value. */
    public static final String TOKEN_SUBTITLE = "Subtitle";

    /** The footnote token value. */
    public static final String TOKEN_FOOTNOTE = "Footnote";

    /** The axis title token value. */
    public static final String TOKEN_AXIS = "AxisTitle";

    /**
     * The automatic title is shown until set otherwise.
     */
    private boolean showAutoTitle = true;

    private String title;

    private String autoTitle;

    private Font font;

    private int color;

    /** public Constructor. */
    public ChartTitle( Font font, int color )
    {
        // Setters are used so null font and color -1 are rejected here too; title and auto title
        // start empty.
        setFont( font );
        setColor( color );
        setTitle( "" );
        setAutoTitle( "" );
    }

    /**
     * Checks if the automatic title is visible.
     * 
     * @return true, if the automatic title is visible.
     */
    public boolean isShowAutoTitle( )
    {
        return showAutoTitle;
    }

    /**
     * Defines if the automatic title is visible.
     * 
     * @param showAutoTitle true, if the automatic title should be visible.
     */
    public void setShowAutoTitle( boolean showAutoTitle )
    {
        this.showAutoTitle = showAutoTitle;
    }

    /**
     * Hidden method to define an explicit auto title.
     */
    void setAutoTitle( String autoTitle )
    {
        if( autoTitle == null )
        {
            throw ChartHelper.nullParameterException( "autoTitle" );
        }
        this.autoTitle = autoTitle;
    }

    /**
     * get the auto title.
     */
    String getAutoTitle( )
    {
        return autoTitle;
    }

    /**
     * Get the user defined title.
     */
    public String getTitle( )
    {
        return title;
    }

    /**
     * Define the user defined title.
     */
    public void setTitle( String title )
    {
        if( title == null )
        {
            throw ChartHelper.nullParameterException( "title" );
        }
        this.title = title;
    }

    /**
     * Retrieves the color value which is used to paint the title.
     * 
     * @return A decimal value that represents the color.
     */
    public int getColor( )
    {
        return color;
    }

    /**
     * Defines the color which should be used to paint the title.
     * 
     * @param color specifies the color.
     */
    public void setColor( int color )
    {
        // -1 is rejected as a title color.
        if( color == -1 )
        {
            throw ChartHelper.noColorException( "titleColor" );
        }
        this.color = color;
    }

    /**
     * Retrieves the text font which is used to paint the title.
     * 
     * @return The text font.
     */
    public Font getFont( )
    {
        return font;
    }

    /**
     * Defines the text font which will be used for the title.
     * 
     * @param font specifies the text font.
     */
    public void setFont( Font font )
    {
        if( font == null )
        {
            throw ChartHelper.nullParameterException( "titleFont" );
        }
        this.font = font;
    }

    /**
     * Compares this object with the specified object for draw equality.
     * 
     * @param t the reference chart title with which to compare.
     * @return <code>true</code> if and only if the specified object is equal to this object.
     */
    public boolean isEqualToDefault( ChartTitle t )
    {
        // Title texts are not compared; equal font, equal color and both showing the auto title
        // are enough.
        if( !getFont( ).equals( t.getFont( ) ) )
        {
            return false;
        }
        if( getColor( ) != t.getColor( ) )
        {
            return false;
        }
        if( isShowAutoTitle( ) && t.isShowAutoTitle( ) )
        {
            //do nothing
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * Saves the chart settings to the specified.
     * 
     * Exports the chart layout properties to the specified output stream.
     * 
     * The output is written as so called chart layout segment, which is a block of formatted text containing specified group. In the exported text a segment with the
     * specified group name and tag is displayed.
     * 
     * 
     * @param buffer output buffer to export to.
     * @param tag export segment group name.
     * @param indentLevel represents how much the output should be indented.
     */
    public void saveProperties( StringBuffer buffer, String tag, int indentLevel )
    {
        //<Header showAutoTitle="..." title="...." font="....." color="...."/>
        buffer.append( BaseUtils.getIndent( indentLevel ) );
        buffer.append( "<" );
        buffer.append( tag );
        buffer.append( ' ' );
        ChartXmlUtils.appendAttribute( buffer, "showAutoTitle", String.valueOf( isShowAutoTitle( ) ) );
        ChartXmlUtils.appendAttribute( buffer, "title", XmlEscaper.escape( getTitle( ) ) );
        // The new parser format writes the font as a child element; otherwise font and color are
        // attributes of a self-closing tag.
        if( RDC.useNewParser( ) )
        {
            buffer.append( ">\n" );
            ChartXmlUtils.appendFontElement( buffer, indentLevel, getFont( ), getColor( ) );
            buffer.append( BaseUtils.getIndent( indentLevel ) );
            buffer.append( "<" );
            buffer.append( "/" );
            buffer.append( tag );
            buffer.append( ">\n" );
        }
        else
        {
            ChartXmlUtils.appendFontAttribute( buffer, getFont( ) );
            ChartXmlUtils.appendAttribute( buffer, "color", String.valueOf( getColor( ) ) );
            buffer.append( "/" );
            buffer.append( ">\n" );
        }
    }

    /**
     * Loads the properties of this chart from the specified source. Sources are xml-elements.
     */
    public void readProperties( Element eElement )
    {
        // A missing attribute leaves the current setting unchanged.
        if( eElement.getAttribute( "showAutoTitle" ).length( ) > 0 )
        {
            setShowAutoTitle( Boolean.parseBoolean( eElement.getAttribute( "showAutoTitle" ) ) );
        }

        String ts = eElement.getAttribute( "title" );
        // DOM getAttribute returns an empty string for a missing attribute, so a missing title
        // clears the title.
        if( ts == null )
            ts = "";
        setTitle( ts );

        NodeList childElements = eElement.getChildNodes( );
        Node fontNode = null;
        for( int i = 0; i < childElements.getLength( ) && fontNode == null; i++ )
        {
            if( childElements.item( i ).getNodeType( ) == Node.ELEMENT_NODE )
            {
                fontNode = childElements.item( i );
            }
        }
        // Any child element selects the child-element format and reads from the first child
        // element only.
        if( fontNode != null )
        {
            setColor( ChartXmlHelper.readFontColor( fontNode.getChildNodes( ) ) );
            setFont( ChartXmlHelper.readFont( fontNode.getChildNodes( ) ) );
        }
        else
        {
            Font font = ChartXmlUtils.parseFont( eElement.getAttribute( "font" ) );
            if( font != null )
            {
                setFont( font );
            }

            if( eElement.getAttribute( "color" ).length( ) > 0 )
            {
                int color = Integer.parseInt( eElement.getAttribute( "color" ) );
                // -1 in the attribute is skipped, since setColor would reject it.
                if( color != -1 )
                {
                    setColor( color );
                }
            }
        }
    }

    @Override
    public ChartTitle clone( )
    {
        // Font and color go through the constructor checks; the Font object is shared, not copied.
        ChartTitle c = new ChartTitle( this.font, this.color );
        c.autoTitle = this.autoTitle;
        c.showAutoTitle = this.showAutoTitle;
        c.title = this.title;
        return c;
    }

}
