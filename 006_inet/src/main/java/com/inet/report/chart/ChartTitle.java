package com.inet.report.chart;

import com.inet.annotations.PublicApi;
import com.inet.report.ArgumentErrors2;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartXmlUtils;
import com.inet.report.FormulaField;
import com.inet.report.util.XmlEscaper;

import java.awt.Font;
import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Representation of a title inside a chart.
 */
@PublicApi
public class ChartTitle
    implements Serializable
{
    /**
     * The token name for the header.
     */
    public static final String TOKEN_HEADER = "Header";

    /**
     * The token name for the subtitle.
     */
    public static final String TOKEN_SUBTITLE = "Subtitle";

    /**
     * The token name for the footnote.
     */
    public static final String TOKEN_FOOTNOTE = "Footnote";

    /**
     * The token name for the axis titles.
     */
    public static final String TOKEN_AXIS = "AxisTitle";

    /**
     * A new title shows the automatic title until this is switched off.
     */
    private boolean showAutoTitle = true;

    private String title;

    private String autoTitle;

    private Font font;

    private int color;

    private FormulaField titleFormula;

    /**
     * Creates a new instance
     *
     * @param titleFont the default font for this title.
     * @param color the default color of the title
     */
    public ChartTitle( Font titleFont, int color )
    {
        // The constructor goes through the setters, so a null font or color -1 is rejected here as
        // well.
        setFont( titleFont );
        setColor( color );
        // Both texts start empty, so neither is ever null.
        setTitle( "" );
        setAutoTitle( "" );
    }

    /**
     * Returns whether the automatic title will be shown if no title is specified explicitly.
     *
     * @return true is the auto title will be shown if no other title is specified.
     */
    public boolean isShowAutoTitle()
    {
        return showAutoTitle;
    }

    /**
     * Sets whether the automatic title will be shown if no title is specified explicitly.
     *
     * @param showAutoTitle true if the auto title should be shown if no other title is defined.
     */
    public void setShowAutoTitle( boolean showAutoTitle )
    {
        this.showAutoTitle = showAutoTitle;
    }

    /**
     * Sets the text that will be used as the title as default when no title is given.
     * <p>
     * Note that the title should not be {@code null} but may be empty in this case.
     *
     * @param autoTitle the auto title that should be used as default when no title is given
     */
    void setAutoTitle( String autoTitle )
    {
        if( autoTitle == null )
            throw ArgumentErrors2.nullArgument( "autoTitle" );

        this.autoTitle = autoTitle;
    }

    /**
     * Gets the automatic title that is used if no other title is given.
     *
     * @return the automatic title that is used if no other title is present
     */
    String getAutoTitle()
    {
        return autoTitle;
    }

    /**
     * Sets the title of this chart title. The title should be at least an empty string and not {@code null}.
     *
     * @param title title of this chart title that can be empty but not {@code null}
     */
    public void setTitle( String title )
    {
        if( title == null )
            throw ArgumentErrors2.nullArgument( "title" );

        this.title = title;
    }

    /**
     * Gets the title of this chart. The title will not be {@code null} but may be empty.
     *
     * @return the title that will be used for this title, the shown title may be the automatic title if no title has
     * been specified explicitly.
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * Gets the color of this chart title in the native color format.
     *
     * @return the color of this chart title in the native color format
     */
    public int getColor()
    {
        return color;
    }

    /**
     * Sets the color of this chart title to the native color format.
     *
     * @param titleColor the color of this chart title in the native color format
     */
    public void setColor( int titleColor )
    {
        // -1 is rejected. readProperties treats -1 as "no color given" and skips it.
        if( titleColor == -1 )
            throw ArgumentErrors2.invalidArgument( "titleColor" );

        this.color = titleColor;
    }

    /**
     * Gets the font of this chart title.
     *
     * @return the font of this chart title
     */
    public Font getFont()
    {
        return font;
    }

    /**
     * Sets the font of this chart title.
     *
     * @param titleFont the font of this chart title
     */
    public void setFont( Font titleFont )
    {
        if( titleFont == null )
            throw ArgumentErrors2.nullArgument( "titleFont" );

        this.font = titleFont;
    }

    /**
     * Returns if the properties of this element are eqals to the given.
     *
     * @param other the chart title to test equals
     * @return true if the properties are eqals to the default.
     */
    public boolean isEqualToDefault( ChartTitle other )
    {
        // other must not be null. Only font, color and showAutoTitle are compared; title text,
        // auto title and formula are ignored.
        if( !this.getFont().equals( other.getFont() ) )
            return false;

        if( this.getColor() != other.getColor() )
            return false;

        // The result is true only when both titles show the automatic title.
        if( this.isShowAutoTitle() && other.isShowAutoTitle() )
            return true;

        return false;
    }

    /**
     * Saves the properties to the given string buffer. This element will be saved with the given tag name.
     *
     * @param sb          StringBuilder to which the properties are saved.
     * @param element     name for this XML element
     * @param intendLevel additional intendation before element
     */
    public void saveProperties( final StringBuilder sb, String element, int intendLevel )
    {
        sb.append( BaseUtils.getIndent( intendLevel ) );
        sb.append( "<" );
        sb.append( element );
        sb.append( ' ' );

        // The auto title is not saved, only the flag and the escaped explicit title.
        ChartFormatUtils.appendAttribute( sb, "showAutoTitle", String.valueOf( isShowAutoTitle() ) );
        ChartFormatUtils.appendAttribute( sb, "title", XmlEscaper.escapeXml( getTitle() ) );
        sb.append( ">\n" );

        // Font and color go into a child element. readProperties reads that back from the first
        // child node.
        ChartFormatUtils.appendFontElement( sb, intendLevel, getFont(), getColor() );

        // The formula is written only when one is set, under the name "chartTitle" that
        // readProperties searches for.
        if( titleFormula != null )
        {
            ChartXmlUtils.writeFormula( sb, intendLevel, titleFormula, "chartTitle" );
        }

        sb.append( BaseUtils.getIndent( intendLevel ) );
        sb.append( "<" );
        sb.append( "/" );
        sb.append( element );
        sb.append( ">\n" );

    }

    /**
     * Reads the properties for the given element.
     *
     * @param defElement element with the properties
     * @param chart2     the parent instance
     */
    public void readProperties( Element defElement, Chart2 chart2 )
    {
        // A missing attribute reads as an empty string, and the current flag is then kept.
        if( defElement.getAttribute( "showAutoTitle" ).length() > 0 )
        {
            this.setShowAutoTitle( Boolean.parseBoolean( defElement.getAttribute( "showAutoTitle" ) ) );
        }

        String title = defElement.getAttribute( "title" );
        // A missing title attribute ends up as an empty title, never null, because setTitle
        // rejects null.
        if( title == null )
        {
            title = "";
        }

        this.setTitle( title );

        NodeList childNodes = defElement.getChildNodes();
        Node fontNode = null;
        for( int i = 0; i < childNodes.getLength() && fontNode == null; i++ )
        {
            if( childNodes.item( i ).getNodeType() == Node.ELEMENT_NODE )
            {
                fontNode = childNodes.item( i );
            }
        }

        // With child elements, the first one is read as the font element. Otherwise font and color
        // come from attributes.
        if( fontNode != null )
        {
            this.setColor( ChartXmlUtils.parseColor( fontNode.getChildNodes() ) );
            this.setFont( ChartXmlUtils.parseFont( fontNode.getChildNodes() ) );
        }
        else
        {
            Font font = ChartFormatUtils.parseFont( defElement.getAttribute( "font" ) );
            if( font != null )
            {
                this.setFont( font );
            }

            if( defElement.getAttribute( "color" ).length() > 0 )
            {
                // A non-numeric color throws NumberFormatException. -1 is skipped because setColor
                // rejects it.
                int color = Integer.parseInt( defElement.getAttribute( "color" ) );
                if( color != -1 )
                {
                    this.setColor( color );
                }
            }
        }

        // The formula is searched among all children. References are updated on the chart after it
        // is attached.
        FormulaField formula = ChartXmlUtils.parseFormula( defElement.getChildNodes(), chart2, "chartTitle" );
        if( formula != null )
        {
            setTitleFormula( formula );
            chart2.updateReferences();
        }
    }

    /**
     * Creates a copy of the instance with the same properties.
     *
     * @return a copy of the instance with the same properties.
     */
    @Override
    public ChartTitle clone()
    {
        // The clone shares the same Font object and gets no title formula.
        ChartTitle result = new ChartTitle( font, color );
        result.autoTitle = autoTitle;
        result.showAutoTitle = showAutoTitle;
        result.title = title;
        return result;
    }

    /**
     * @param titleFormula The titleFormula to set.
     */
    public void setTitleFormula( FormulaField titleFormula )
    {
        // Setting a formula resets its references; null clears the formula.
        this.titleFormula = titleFormula;
        if( this.titleFormula != null )
            this.titleFormula.resetReferences();
    }

    /**
     * The title formula will be used to set the title and may be {@code null}
     *
     * @return the titleFormula for the title of this element. This status will be {@code null} if the title explicit
     * set by {@link #setTitle(String)} or if there is no title provided
     */
    public FormulaField getTitleFormula()
    {
        return titleFormula;
    }

}
