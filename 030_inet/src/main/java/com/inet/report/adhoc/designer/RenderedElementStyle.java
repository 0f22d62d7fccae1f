package com.inet.report.adhoc.designer;

import com.inet.annotations.JsonData;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Object passed to client in order to insert CSS styles.
 */
@JsonData
public class RenderedElementStyle
{
    /** The class name used for the positioning of an element */
    public static final String LOCATION_STYLE_CLASS_NAME = "loc";

    /** The class name used for the Section CSS style */
    public static final String SECTION_STYLE_CLASS_NAME = "sec";

    /** The class name used for the positioning of Boxes */
    public static final String BOX_STYLE_CLASS_NAME = "box";

    /** The class name used for the positioning of Lines */
    public static final String LINE_STYLE_CLASS_NAME = "ln";

    /** The class name used for the positioning of Text Boxes */
    public static final String TEXTBOX_STYLE_CLASS_NAME = "tbox";

    /** The class name used for the positioning of Tables */
    public static final String TABLE_STYLE_CLASS_NAME = "tbl";

    /** The class name used for sizing Images. */
    public static final String IMAGE_STYLE_CLASS_NAME = "img";

    /** The class name used for sizing SubReports. */
    public static final String SUBREPORT_STYLE_CLASS_NAME = "sr";

    /**
     * Returns the class name for a given renderer id
     * 
     * @param renderedID the renderer ID
     * @return the class name
     */
    public static @Nonnull String createElementStyleClassName( @Nonnull String renderedID )
    {
        // The class name is the renderer ID itself, so each rendered element has its own style
        // class.
        return renderedID;
    }

    /**
     * returns the CSS style class name selector text
     * 
     * @param renderedID the renderer ID
     * @return the selector text
     */
    public static @Nonnull String createSelectorTextForElementStyle( @Nonnull String renderedID )
    {
        // Example: renderer ID "id7_2_0" gives the selector ".id7_2_0".
        return "." + createElementStyleClassName( renderedID );
    }

    /**
     * Creates a new RenderedElementStyle for global CSS rules
     * 
     * @param selectorText the CSS selector text
     * @param properties a map of the CSS properties and values to set
     * @return the style
     */
    public static @Nonnull RenderedElementStyle forGlobalRule( @Nonnull String selectorText,
                                                               @Nonnull Map<@Nonnull String, @Nonnull String> properties )
    {
        // A global rule uses the given selector as is, with no element class and no adornment.
        return new RenderedElementStyle( selectorText, properties, null );
    }

    /**
     * Create a new RenderedElementStyle for CSS rules for a rendered element
     * 
     * @param rendererID the renderer ID of the rendered element (applied as an extra CSS class)
     * @param properties a map of the CSS properties and values to set
     * @return the style
     */
    public static @Nonnull RenderedElementStyle forElement( @Nonnull String rendererID,
                                                            @Nonnull Map<@Nonnull String, @Nonnull String> properties )
    {
        return forElement( rendererID, properties, null );
    }

    /**
     * Create a new RenderedElementStyle for CSS rules for a rendered element
     * 
     * @param rendererID the renderer ID of the rendered element (applied as an extra CSS class)
     * @param properties a map of the CSS properties and values to set
     * @param adornment if not null, the attributes of this Adornment are written into the rule as well
     * @return the style
     */
    public static @Nonnull RenderedElementStyle forElement( @Nonnull String rendererID,
                                                            @Nonnull Map<@Nonnull String, @Nonnull String> properties,
                                                            @Nullable Adornment adornment )
    {
        return new RenderedElementStyle( createSelectorTextForElementStyle( rendererID ), properties, adornment );
    }

    /**
     * The CSS style selector text
     */
    @Nonnull
    private String selectorText;

    /**
     * The whole rule
     */
    @Nonnull
    private String rule;

    /**
     * For JSON deserialization
     */
    @SuppressWarnings("unused")
    private RenderedElementStyle()
    {
    }

    /**
     * Creates the style
     * 
     * @param selectorText the CSS selector text
     * @param properties a map of the CSS properties and values to set
     * @param adornment optional Adornment whose attributes are written into the rule
     */
    private RenderedElementStyle( @Nonnull String selectorText,
                                  @Nonnull Map<@Nonnull String, @Nonnull String> properties,
                                  @Nullable Adornment adornment )
    {

        // sort keys
        List<@Nonnull String> keys = new ArrayList<>( properties.keySet() );
        // Sorting the keys makes the rule text independent of the map's order, so equal properties
        // give equal rules, and equals and hashCode depend on that.
        Collections.sort( keys );

        MemoryStream rule = new MemoryStream();

        // The rule is built as one line of text, for example ".id7_2_0{color:red;top:3px;}".
        rule.writeASCII( selectorText );
        rule.writeASCII( "{" );

        for (String key : keys)
        {
            String value = properties.get( key );
            rule.writeASCII( key );
            rule.writeASCII( ":" );
            rule.writeASCII( value );
            rule.writeASCII( ";" );
        }

        if( adornment != null )
        {
            // Adornment attributes come after the sorted properties, so in the CSS cascade they
            // win over a property with the same name.
            HtmlStyleWriter.writeAllAdornmentAttributes( adornment, rule );
        }

        rule.writeASCII( "}" );
        String ruleData = rule.toString();
        if( adornment != null )
        {
            // Only adornment output is expected to hold line breaks; they are removed so the rule
            // stays on one line.
            ruleData = ruleData.replace( "\n", "" ); // remove line breaks
        }

        this.selectorText = selectorText;
        this.rule = ruleData;
    }

    public @Nonnull String getClassName()
    {
        // This drops the first character, which is correct for element selectors starting with
        // "."; for a global rule it gives the selector minus its first character.
        return selectorText.substring( 1 );
    }

    public @Nonnull String getSelectorText()
    {
        return selectorText;
    }

    public @Nonnull String getRule()
    {
        return rule;
    }

    @Override
    public int hashCode()
    {
        // Hash and equality both use the rule and selector, so two styles with the same text are
        // treated as duplicates.
        return Objects.hash( rule, selectorText );
    }

    @Override
    public boolean equals( @Nullable Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        RenderedElementStyle other = (RenderedElementStyle)obj;
        return Objects.equals( rule, other.rule ) && Objects.equals( selectorText, other.selectorText );
    }
}
