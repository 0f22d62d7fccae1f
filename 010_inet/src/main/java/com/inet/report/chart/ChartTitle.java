package com.inet.report.chart;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartElementHelper;
import com.inet.report.ChartHelper;
import com.inet.report.FormulaField;
import com.inet.report.util.XmlEscaper;

import java.awt.Font;
import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class allows to modify the title, the font and the color of the chart
 * title.
 */
@PublicApi
public class ChartTitle implements Serializable
{
    /**
     * constants for the token.
     */
    public static final String TOKEN_HEADER = "Header", TOKEN_SUBTITLE = "Subtitle", TOKEN_FOOTNOTE = "Footnote",
        TOKEN_AXIS = "AxisTitle";

    private boolean showAutoTitle = true;
    private String title;
    private String autoTitle;
    private Font font;
    private int color;
    private FormulaField titleFormula;

    /**
     * Create a new ChartTitle.
     * 
     * @param titleFont
     *            the font for the chart title
     * @param titleColor
     *            the color for the chart title
     * @throws IllegalArgumentException
     *             if the titleFont is null or the titleColor is -1.
     */
    public ChartTitle( Font titleFont, int titleColor )
    {
        // The setters validate, so a null font or a color of -1 is rejected here, before any field
        // is set.
        setFont( titleFont );
        setColor( titleColor );
        // Title and auto title start as empty strings rather than null, which keeps getTitle and
        // saveProperties free of null checks.
        setTitle( "" );
        setAutoTitle( "" );
    }

    /**
     * Indicates whether or not the auto title is displayed in chart.
     * 
     * @return <code>true</code>, if the auto title will displayed, otherwise
     *         <code>false</code>.
     */
    public boolean isShowAutoTitle()
    {
        return showAutoTitle;
    }

    /**
     * Sets whether or not to show the auto title.
     * 
     * @param showAutoTitle
     *            true, if the auto title should be selected otherwise false.
     */
    public void setShowAutoTitle( boolean showAutoTitle )
    {
        this.showAutoTitle = showAutoTitle;
    }

    /**
     * Sets the auto title.
     * 
     * @param autoTitle
     *            the auto title.
     * @throws IllegalArgumentException
     *             if the autoTitle is null.
     */
    void setAutoTitle( String autoTitle )
    {
        if( autoTitle == null )
        {
            throw ChartHelper.nullParameterError( "autoTitle" );
        }

        this.autoTitle = autoTitle;
    }

    /**
     * Get the auto title.
     * @return the auto title
     */
    String getAutoTitle()
    {
        return this.autoTitle;
    }

    /**
     * Get the chart title.
     * 
     * @return the chart title.
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * Sets the chart title.
     * 
     * @param title
     *            the chart title
     * @throws IllegalArgumentException
     *             if the title is null.
     */
    public void setTitle( String title )
    {
        if( title == null )
        {
            throw ChartHelper.nullParameterError( "title" );
        }
        this.title = title;
    }

    /**
     * Get the color of the chart title.
     * 
     * @return the color in RGB format.
     */
    public int getColor()
    {
        return color;
    }

    /**
     * Sets the color of the chart title.
     * 
     * @param titleColor
     *            the color in RGB format
     * @throws IllegalArgumentException
     *             is titleColor is -1.
     */
    public void setColor( int titleColor )
    {
        if( titleColor == -1 )
        {
            throw ChartHelper.noColorError( "titleColor" );
        }
        this.color = titleColor;
    }

    /**
     * Get the font of the chart title.
     * 
     * @return the font of the chart title.
     */
    public Font getFont()
    {
        return font;
    }

    /**
     * Sets the font of the chart title.
     * 
     * @param titleFont
     *            the font of the chart title.
     * @throws IllegalArgumentException
     *             if the titleFont is null.
     */
    public void setFont( Font titleFont )
    {
        if( titleFont == null )
        {
            throw ChartHelper.nullParameterError( "titleFont" );
        }
        this.font = titleFont;
    }

    /**
     * Indicates whether this instance has the default properties.
     * 
     * @return <code>true</code> if this instance has the default properties,
     *         otherwise <code>false</code>.
     */
    public boolean isEqualToDefault( ChartTitle subTitle )
    {
        if( !getFont().equals( subTitle.getFont() ) )
        {
            return false;
        }

        if( getColor() != subTitle.getColor() )
        {
            return false;
        }

        // Font and color must match, and both sides must show the auto title; the title text and
        // the formula are not compared.
        if( isShowAutoTitle() && subTitle.isShowAutoTitle() )
        {
            return true;
        }

        return false;
    }

    /**
     * Saves the properties of this title as XML.
     * 
     * @param out the buffer to write to
     * @param subTagName the name of the tag
     * @param indent the indent depth
     */
    public void saveProperties( StringBuilder out, String subTagName, int indent )
    {
        out.append( BaseUtils.getIndent( indent ) );
        out.append( "<" );
        out.append( subTagName );
        out.append( ' ' );

        ChartPropertyHelper.appendAttribute( out, "showAutoTitle", String.valueOf( isShowAutoTitle() ) );
        // The title is escaped because it is user text placed inside a quoted attribute.
        ChartPropertyHelper.appendAttribute( out, "title", XmlEscaper.escape( getTitle() ) );
        out.append( ">\n" );
        
        // save font and color properties
        ChartPropertyHelper.appendFont( out, indent, getFont(), getColor() );
        
        // The formula element is written only when a formula is set, so charts without one produce
        // no extra child.
        if (titleFormula != null)
        {
            ChartElementHelper.writeFormula(out, indent, titleFormula, "chartTitle" );
        }

        out.append( BaseUtils.getIndent( indent ) );
        out.append( "<" );
        out.append( "/" );
        out.append( subTagName );
        out.append( ">\n" );
    }

    /**
     * Reads the properties of this title from XML.
     * 
     * @param element the element with the title properties
     * @param chart the chart of this title
     */
    public void readProperties( Element element, Chart2 chart )
    {
        //get show auto title
        if( element.getAttribute( "showAutoTitle" ).length() > 0 )
        {
            setShowAutoTitle( Boolean.parseBoolean( element.getAttribute( "showAutoTitle" ) ) );
        }

        //get title
        String title = element.getAttribute( "title" );
        // getAttribute returns an empty string for a missing attribute, so a missing title becomes
        // "" either way.
        if( title == null )
        {
            title = "";
        }
        setTitle( title );

        //get font and color
        NodeList fontList = element.getChildNodes();
        // Child nodes mean the newer layout, where the first child holds the color and font;
        // without children the older font and color attributes are read.
        if( fontList.getLength() > 0 )
        {
            //the current version
            setColor( ChartElementHelper.readColor( fontList.item( 0 )
                    .getChildNodes() ) );
            setFont(  ChartElementHelper.readFont( fontList.item( 0 )
                    .getChildNodes() ) );
        }
        else
        {
            Font font = ChartPropertyHelper.parseFont( element.getAttribute( "font" ) );
            if( font != null )
            {
                setFont( font );
            }

            if( element.getAttribute( "color" ).length() > 0 )
            {
                int color = Integer.parseInt( element.getAttribute( "color" ) );

                // A stored -1 is skipped because setColor would reject it; the current color is
                // kept.
                if( color != -1 )
                {
                    setColor( color );
                }
            }
        }
        FormulaField formulaField = ChartElementHelper.readFormula(element.getChildNodes(), chart, "chartTitle");
        if (formulaField != null)
        {
            setTitleFormula(formulaField);
            // After the formula is attached, the chart refreshes its references so the formula is
            // taken into account.
            chart.updateReferences();
        }
    }
        
    @Override
    public ChartTitle clone()
    {
        // The constructor validates font and color again; the formula is not carried over, so the
        // clone has none.
        ChartTitle clone = new ChartTitle( font, color );
        clone.autoTitle = this.autoTitle;
        clone.showAutoTitle = this.showAutoTitle;
        clone.title = this.title;
        return clone;
    }
    
    /**
     * Sets the FormulaField for the chart title.
     * @param titleFormula the formula for the title, can be null
     */
    public void setTitleFormula(FormulaField titleFormula)
    {
        this.titleFormula = titleFormula;
        if (this.titleFormula != null)
        {
            // Any references left on the formula are reset when it is attached here.
            this.titleFormula.resetReferences();
        }
    }
    
    /**
     * Gets the FormulaField of this ChartTitle.
     * @return the formula for the title, can be null
     */
    public FormulaField getTitleFormula()
    {
        return titleFormula;
    }
}
