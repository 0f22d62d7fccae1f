package com.inet.report.chart;

import com.inet.report.ChartUtil;
import com.inet.report.XmlWriter;

import java.awt.Font;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * This class is used to capsulize the properties of the title and the subtitle of a chart.
 * 
 */
public class ChartTitle implements Serializable
{
    /**
     * The token used to identify the header of a chart.
     */
    public static final String TOKEN_HEADER = "Header";

    /**
     * The token used to identify the subtitle of a chart.
     */
    public static final String TOKEN_SUBTITLE = "Subtitle";

    /**
     * The token used to identify the footnote of a chart.
     */
    public static final String TOKEN_FOOTNOTE = "Footnote";

    /**
     * The token used to identify the axis title.
     */
    public static final String TOKEN_AXIS = "AxisTitle";

    /**
     * This flag indicates whether an auto title should be used.
     */
    private boolean showAutoTitle;

    /**
     * The title or the subtitle.
     */
    private String title;

    /**
     * The auto title.
     */
    private String autoTitle;

    /**
     * The titles font.
     */
    private Font font;

    /**
     * The titles color.
     */
    private int color;

    /**
     * Creates a new instance.
     * 
     * @param font The title's font.
     * @param color The title's color.
     */
    public ChartTitle( final Font font, final int color )
    {
        // New titles show the auto title, so getTitle returns autoTitle until
        // setShowAutoTitle(false) is called.
        showAutoTitle = true;

        // The setters reject a null font and the color -1, so the constructor throws for those
        // values as well.
        setFont( font );
        setColor( color );

        // Both strings start empty rather than null, so getTitle never returns null.
        setTitle( "" );
        setAutoTitle( "" );
    }

    /**
     * Returns <CODE>true</CODE> if the auto title should be shown.
     * 
     * @return <CODE>true</CODE> if the auto title should be shown.
     */
    public boolean isShowAutoTitle()
    {
        return showAutoTitle;
    }

    /**
     * If set to <CODE>true</CODE> the auto title is used.
     * 
     * @param showAutoTitle If set to <CODE>true</CODE> the auto title is used.
     */
    public void setShowAutoTitle( final boolean showAutoTitle )
    {
        this.showAutoTitle = showAutoTitle;
    }

    /**
     * Sets the auto title.
     * 
     * @param autoTitle The auto Title.
     */
    public void setAutoTitle( final String autoTitle )
    {
        if( autoTitle == null )
        {
            throw ChartUtil.nullParameterError( "autoTitle" );
        }

        this.autoTitle = autoTitle;
    }

    /**
     * Returns the title or the autotitle, if autotitles are used.
     * 
     * @return The title or the autotitle, if autotitles are used.
     */
    public String getTitle()
    {
        // While the auto title is shown, the explicit title is kept but ignored.
        if( showAutoTitle )
        {
            return autoTitle;
        }

        return title;
    }

    /**
     * Sets the title. Please note that the autotitle is probably used instead.
     * 
     * @param title The new title.
     */
    public void setTitle( final String title )
    {
        if( title == null )
        {
            throw ChartUtil.nullParameterError( "title" );
        }

        this.title = title;
    }

    /**
     * Returns the titles color.
     * 
     * @return The titles color.
     */
    public int getColor()
    {
        return color;
    }

    /**
     * Sets the titles color. The value <CODE>-1</CODE> is rejected.
     * 
     * @param color The titles color.
     */
    public void setColor( final int color )
    {
        if( color == -1 )
        {
            throw ChartUtil.noColorError( "titleColor" );
        }

        this.color = color;
    }

    /**
     * Returns the titles font.
     * 
     * @return The titles font.
     */
    public Font getFont()
    {
        return font;
    }

    /**
     * Sets the title's font. The value <CODE>null</CODE> is rejected.
     * 
     * @param font The title's font.
     */
    public void setFont( final Font font )
    {
        if( font == null )
        {
            throw ChartUtil.nullParameterError( "titleFont" );
        }

        this.font = font;
    }

    /**
     * Returns <CODE>true</CODE> if this titles font and color are equal to the given titles ones
     * and both titles show the auto title.
     * 
     * @param title The titles properties.
     * @return <CODE>true</CODE> if this titles properties are equal to the given titles
     *         properties.
     */
    public boolean isEqualToDefault( final ChartTitle title )
    {
        // A null argument throws NullPointerException here. The title texts are never compared;
        // only the font, the color and the auto title flag matter.
        if( !getFont().equals( title.getFont() ) )
        {
            return false;
        }

        if( getColor() != title.getColor() )
        {
            return false;
        }

        // Two titles that both show an explicit title are never equal to the default, even when
        // their text is identical.
        if( isShowAutoTitle() && title.isShowAutoTitle() )
        {
            return true;
        }

        return false;
    }

    /**
     * Writes the properties of this class into the given buffer.
     * 
     * @param buffer The buffer to write into.
     * @param token The element's name.
     * @param indent The indentation.
     */
    public void saveProperties( final StringBuffer buffer, final String token, final int indent )
    {
        buffer.append( XmlWriter.indent( indent ) );
        buffer.append( '<' );

        buffer.append( token );

        buffer.append( ' ' );

        ChartXmlWriter.appendAttribute( buffer, "showAutoTitle", String.valueOf( isShowAutoTitle() ) );
        // This writes getTitle(), so with showAutoTitle true the auto title text is stored under
        // "title".
        ChartXmlWriter.appendAttribute( buffer, "title", getTitle() );

        ChartXmlWriter.appendAttribute( buffer, "font", getFont().toString() );
        ChartXmlWriter.appendAttribute( buffer, "color", String.valueOf( getColor() ) );

        // This produces a self-closing element such as <Header showAutoTitle="true" title=""
        // font="..." color="0" />.
        buffer.append( '/' );
        buffer.append( '>' );
        buffer.append( '\n' );
    }

    /**
     * Reads the properties of this class from the given XML element.
     * 
     * @param element the elements properties in the XML file.
     */
    public void readProperties( final Element element )
    {
        String s;
        Font font;

        // read the chart properties
        if( element.getAttribute( "showAutoTitle" ).length() > 0 )
        {
            // A missing attribute reads as the empty string and is skipped, so the flag keeps its
            // current value.
            setShowAutoTitle( Boolean.parseBoolean( element.getAttribute( "showAutoTitle" ) ) );
        }

        if( ( s = element.getAttribute( "title" ) ) == null )
        {
            s = "";
        }

        // A missing attribute reads as the empty string, which clears the title. The value always
        // goes to title, never to autoTitle.
        setTitle( s );

        // Only a non-null decoded font replaces the current one.
        if( ( font = decodeFont( element.getAttribute( "font" ) ) ) != null )
        {
            setFont( font );
        }

        if( element.getAttribute( "color" ).length() > 0 )
        {
            // Integer.parseInt throws NumberFormatException for a non-numeric value. An empty
            // attribute leaves the current color in place.
            final int color = Integer.parseInt( element.getAttribute( "color" ) );

            // -1 is skipped because setColor would throw for it.
            if( color != -1 )
            {
                setColor( color );
            }
        }
    }

    /**
     * Creates a font from the string form written by saveProperties, or uses Font.decode for
     * other strings.
     * 
     * @param s The font string.
     * @return The font.
     */
    private static Font decodeFont( final String s )
    {
        final int name = s.indexOf( ",name=" );
        final int style = s.lastIndexOf( ",style=" );
        final int size = s.lastIndexOf( ",size=" );
        if( s.indexOf( "[family=" ) < 0 || name < 0 || style < name || size < style || !s.endsWith( "]" ) )
        {
            return Font.decode( s );
        }
        final String styleName = s.substring( style + 7, size );
        int fontStyle = Font.PLAIN;
        if( styleName.indexOf( "bold" ) >= 0 )
        {
            fontStyle |= Font.BOLD;
        }
        if( styleName.indexOf( "italic" ) >= 0 )
        {
            fontStyle |= Font.ITALIC;
        }
        return new Font( s.substring( name + 6, style ), fontStyle, Integer.parseInt( s.substring( size + 6, s.length() - 1 ) ) );
    }
}
