package com.inet.html.finder;

import com.inet.html.css.CSS;
import com.inet.html.css.HTML;
import com.inet.html.css.Selector;
import com.inet.html.css.StyleResolver;
import com.inet.html.css.Styles;
import com.inet.html.parser.converter.BorderCollapseValue;
import com.inet.html.parser.converter.ColorValue;
import com.inet.html.parser.converter.DisplayValue;
import com.inet.html.parser.converter.FloatValue;
import com.inet.html.parser.converter.FontFamily;
import com.inet.html.parser.converter.FontSize;
import com.inet.html.parser.converter.FontStyle;
import com.inet.html.parser.converter.FontWeight;
import com.inet.html.parser.converter.IntegerValue;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.parser.converter.ListPositionValue;
import com.inet.html.parser.converter.MultiIntegerValue;
import com.inet.html.parser.converter.Position;
import com.inet.html.parser.converter.SrcDataValue;
import com.inet.html.parser.converter.TextDecoration;
import com.inet.html.parser.converter.UriValue;
import com.inet.html.parser.converter.UrlValue;
import com.inet.html.parser.converter.WhiteSpace;

import java.util.HashMap;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;

/**
 * Finds the value of one style property of an element at the places a value can come from: the inline style, the
 * rules of a style sheet and the HTML attributes. The order of these places is decided by the {@link StyleResolver}.
 * @param <T> the type of the value
 */
public class AttributeFinder<T> {

    /**
     * The finders of the CSS properties; declared before the constants, which register themselves.
     */
    static final HashMap<CSS.Attribute, AttributeFinder<?>> BY_CSS = new HashMap<CSS.Attribute, AttributeFinder<?>>();

    public static final AttributeFinder<BorderCollapseValue> BORDER_COLLAPSE = new AttributeFinder<BorderCollapseValue>( CSS.Attribute.BORDER_COLLAPSE, null, BorderCollapseValue.class );
    public static final AttributeFinder<LengthUnit> BORDER_SPACING = new AttributeFinder<LengthUnit>( CSS.Attribute.BORDER_SPACING, null, LengthUnit.class );
    public static final AttributeFinder<ColorValue> BACKGROUND_COLOR = new AttributeFinder<ColorValue>( CSS.Attribute.BACKGROUND_COLOR, HTML.Attribute.BGCOLOR, ColorValue.class );
    public static final AttributeFinder<UriValue> BACKGROUND_IMAGE = new AttributeFinder<UriValue>( CSS.Attribute.BACKGROUND_IMAGE, null, UriValue.class );
    public static final AttributeFinder<MultiIntegerValue> CELL_SPACING = new AttributeFinder<MultiIntegerValue>( null, HTML.Attribute.CELLSPACING, MultiIntegerValue.class );
    public static final AttributeFinder<ColorValue> COLOR = new AttributeFinder<ColorValue>( CSS.Attribute.COLOR, HTML.Attribute.COLOR, ColorValue.class ) {
        @Override
        public ColorValue findHtmlAttribute( Element element ) {
            ColorValue value = super.findHtmlAttribute( element );
            if( value == null && element.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.BODY ) {
                Object text = element.getAttributes().getAttribute( HTML.Attribute.TEXT );
                return text instanceof ColorValue ? (ColorValue)text : null;
            }
            return value;
        }
    };
    public static final AttributeFinder<IntegerValue> COL_SPAN_COL = new AttributeFinder<IntegerValue>( null, HTML.Attribute.SPAN, IntegerValue.class );
    public static final AttributeFinder<DisplayValue> DISPLAY = new AttributeFinder<DisplayValue>( CSS.Attribute.DISPLAY, null, DisplayValue.class );
    public static final AttributeFinder<FloatValue> FLOAT = new AttributeFinder<FloatValue>( CSS.Attribute.FLOAT, null, FloatValue.class );
    public static final AttributeFinder<FloatValue> FLOAT_ALIGN = new AttributeFinder<FloatValue>( null, HTML.Attribute.ALIGN, FloatValue.class );
    public static final AttributeFinder<FontFamily> FONT_FAMILY = new AttributeFinder<FontFamily>( CSS.Attribute.FONT_FAMILY, HTML.Attribute.FACE, FontFamily.class );
    public static final AttributeFinder<FontSize> FONT_SIZE = new AttributeFinder<FontSize>( CSS.Attribute.FONT_SIZE, HTML.Attribute.SIZE, FontSize.class );
    public static final AttributeFinder<FontStyle> FONT_STYLE = new AttributeFinder<FontStyle>( CSS.Attribute.FONT_STYLE, null, FontStyle.class );
    public static final AttributeFinder<FontWeight> FONT_WEIGHT = new AttributeFinder<FontWeight>( CSS.Attribute.FONT_WEIGHT, null, FontWeight.class );
    public static final AttributeFinder<IntegerValue> HSPACE = new AttributeFinder<IntegerValue>( null, HTML.Attribute.HSPACE, IntegerValue.class );
    public static final AttributeFinder<ListPositionValue> LIST_STYLE_POSITION = new AttributeFinder<ListPositionValue>( CSS.Attribute.LIST_STYLE_POSITION, null, ListPositionValue.class );
    public static final AttributeFinder<LengthUnit> MARGIN_BOTTOM = new AttributeFinder<LengthUnit>( CSS.Attribute.MARGIN_BOTTOM, null, LengthUnit.class );
    public static final AttributeFinder<LengthUnit> MARGIN_LEFT = new AttributeFinder<LengthUnit>( CSS.Attribute.MARGIN_LEFT, null, LengthUnit.class );
    public static final AttributeFinder<LengthUnit> MARGIN_RIGHT = new AttributeFinder<LengthUnit>( CSS.Attribute.MARGIN_RIGHT, null, LengthUnit.class );
    public static final AttributeFinder<LengthUnit> MARGIN_TOP = new AttributeFinder<LengthUnit>( CSS.Attribute.MARGIN_TOP, null, LengthUnit.class );
    public static final AttributeFinder<Position> POSITION = new AttributeFinder<Position>( CSS.Attribute.POSITION, null, Position.class );
    public static final AttributeFinder<IntegerValue> SIZE = new AttributeFinder<IntegerValue>( null, HTML.Attribute.SIZE, IntegerValue.class );
    public static final AttributeFinder<UrlValue> SRC = new AttributeFinder<UrlValue>( null, HTML.Attribute.SRC, UrlValue.class ) {
        @Override
        public UrlValue findHtmlAttribute( Element element ) {
            Object value = element.getAttributes().getAttribute( HTML.Attribute.SRC );
            if( value instanceof SrcDataValue ) {
                // a data URI, written as url(...)
                String text = value.toString();
                if( text.startsWith( "url(" ) && text.endsWith( ")" ) ) {
                    text = text.substring( 4, text.length() - 1 );
                }
                return new UrlValue( text );
            }
            return super.findHtmlAttribute( element );
        }
    };
    public static final AttributeFinder<TextDecoration> TEXT_DECORATION = new AttributeFinder<TextDecoration>( CSS.Attribute.TEXT_DECORATION, null, TextDecoration.class );
    public static final AttributeFinder<IntegerValue> VSPACE = new AttributeFinder<IntegerValue>( null, HTML.Attribute.VSPACE, IntegerValue.class );
    public static final AttributeFinder<WhiteSpace> WHITE_SPACE = new AttributeFinder<WhiteSpace>( CSS.Attribute.WHITE_SPACE, HTML.Attribute.NOWRAP, WhiteSpace.class );
    public static final AttributeFinder<LengthUnit> WIDTH = new AttributeFinder<LengthUnit>( CSS.Attribute.WIDTH, HTML.Attribute.WIDTH, LengthUnit.class );

    private final CSS.Attribute cssAttribute;

    private final HTML.Attribute htmlAttribute;

    private final Class<?> type;

    /**
     * Create a finder and register it as the finder of its CSS property.
     * @param cssAttribute the CSS property or null if the value comes only from an HTML attribute
     * @param htmlAttribute the HTML attribute that sets the value or null
     * @param type the class of the values; values of an other class are not found
     */
    protected AttributeFinder( CSS.Attribute cssAttribute, HTML.Attribute htmlAttribute, Class<?> type ) {
        this.cssAttribute = cssAttribute;
        this.htmlAttribute = htmlAttribute;
        this.type = type;
        if( cssAttribute != null && !BY_CSS.containsKey( cssAttribute ) ) {
            BY_CSS.put( cssAttribute, this );
        }
    }

    /**
     * The CSS property of the value.
     * @return the property or null if the value comes only from an HTML attribute
     */
    public CSS.Attribute getCSSAttribute() {
        return cssAttribute;
    }

    /**
     * The HTML attribute that sets the value.
     * @return the attribute or null
     */
    public HTML.Attribute getHTMLAttribute() {
        return htmlAttribute;
    }

    /**
     * Whether an element without own value takes the value of its parent.
     * @return true if inherited
     */
    public boolean isInherited() {
        return cssAttribute != null && cssAttribute.isInherited();
    }

    /**
     * Resolve the value for the element of a view.
     * @param view the view
     * @return the value or null
     */
    public T getAttributeValue( View view ) {
        return StyleResolver.getAttributeValue( view.getElement(), this );
    }

    /**
     * Cast a found value to the type of this finder.
     * @param value the value or null
     * @return the value or null if it has an other type
     */
    @SuppressWarnings( "unchecked" )
    protected T cast( Object value ) {
        if( value == null || !type.isInstance( value ) ) {
            return null;
        }
        return (T)value;
    }

    /**
     * Find the value in the inline style of the element.
     * @param element the element
     * @return the value, {@link com.inet.html.parser.converter.AttributeValue#INHERIT} or null
     */
    public Object findStyleAttribute( Element element ) {
        if( cssAttribute == null || element == null ) {
            return null;
        }
        AttributeSet attrs = element.getAttributes();
        if( !attrs.isDefined( cssAttribute ) ) {
            return null;
        }
        Object value = attrs.getAttribute( cssAttribute );
        return value == com.inet.html.parser.converter.AttributeValue.INHERIT ? value : cast( value );
    }

    /**
     * Find the value in the HTML attributes of the element.
     * @param element the element
     * @return the value or null
     */
    public T findHtmlAttribute( Element element ) {
        if( htmlAttribute == null || element == null ) {
            return null;
        }
        AttributeSet attrs = element.getAttributes();
        if( !attrs.isDefined( htmlAttribute ) ) {
            return null;
        }
        return cast( attrs.getAttribute( htmlAttribute ) );
    }

    /**
     * Find the value in the rules of a style sheet that match the element.
     * @param styles the style sheet
     * @param element the element
     * @param specific true to search the rules that test more than the tag name, false for the rules of the tag name
     *            alone
     * @return the value, {@link com.inet.html.parser.converter.AttributeValue#INHERIT} or null
     */
    public Object findCssAttribute( Styles styles, Element element, boolean specific ) {
        if( cssAttribute == null || element == null ) {
            return null;
        }
        Object name = element.getAttributes().getAttribute( StyleConstants.NameAttribute );
        return findCssAttribute( styles, element, specific, styles.createMatchList( element, name instanceof HTML.Tag ? (HTML.Tag)name : null ) );
    }

    /**
     * Find the value in the given matching rules of a style sheet.
     * @param styles the style sheet
     * @param element the element
     * @param specific true to search the rules that test more than the tag name, false for the rules of the tag name
     *            alone
     * @param matches the rules of the sheet that match the element, the best first
     * @return the value, {@link com.inet.html.parser.converter.AttributeValue#INHERIT} or null
     */
    public Object findCssAttribute( Styles styles, Element element, boolean specific, List<Selector> matches ) {
        if( cssAttribute == null || matches == null ) {
            return null;
        }
        Object fallback = null;
        for( Selector rule : matches ) {
            if( rule.isSpecific() != specific ) {
                continue;
            }
            AttributeSet attrs = rule.getAttributes();
            if( attrs.isDefined( cssAttribute ) ) {
                Object value = attrs.getAttribute( cssAttribute );
                if( value == com.inet.html.parser.converter.AttributeValue.INHERIT ) {
                    if( fallback == null ) {
                        return value;
                    }
                    continue;
                }
                T typed = cast( value );
                if( typed == null ) {
                    continue;
                }
                if( ( (Object)typed instanceof com.inet.html.parser.converter.AttributeValue )
                                && ( (com.inet.html.parser.converter.AttributeValue)(Object)typed ).isImportant() ) {
                    return typed;
                }
                if( fallback == null ) {
                    fallback = typed;
                }
            }
        }
        return fallback;
    }
}
