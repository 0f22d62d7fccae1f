package com.inet.html.css;

import com.inet.html.parser.converter.ClassValue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

/**
 * A CSS rule with a single selector, e.g. "div.note &gt; p" with the declarations of its block. Supported are type,
 * universal, class and id selectors, joined by descendant and child combinators.
 */
public class Selector {

    private final String text;

    private final AttributeSet attributes;

    private final Part[] parts;

    private final int specificity;

    private int order;

    /**
     * Create a rule.
     * @param text the selector text, e.g. "ul li.first"
     * @param attributes the declarations
     * @param order the position of the rule in its style sheet; a later rule wins over an earlier of the same
     *            specificity
     * @throws IllegalArgumentException if the selector is not supported, e.g. a pseudo class
     */
    Selector( String text, AttributeSet attributes, int order ) {
        this.text = text.trim();
        this.attributes = attributes;
        this.order = order;
        this.parts = parse( this.text );
        int spec = 0;
        for( Part part : parts ) {
            spec += ( part.id != null ? 10000 : 0 ) + part.classes.size() * 100 + ( part.tag != null ? 1 : 0 );
        }
        this.specificity = spec;
    }

    /**
     * Split the selector text into its compound parts.
     */
    private static Part[] parse( String text ) {
        ArrayList<Part> list = new ArrayList<Part>();
        boolean child = false;
        for( String token : text.replace( ">", " > " ).split( "\\s+" ) ) {
            if( token.length() == 0 ) {
                continue;
            }
            if( token.equals( ">" ) ) {
                child = true;
                continue;
            }
            if( token.indexOf( ':' ) >= 0 || token.indexOf( '[' ) >= 0 || token.indexOf( '+' ) >= 0 || token.indexOf( '~' ) >= 0 ) {
                throw new IllegalArgumentException( "unsupported selector: " + text );
            }
            Part part = new Part();
            part.child = child;
            child = false;
            int i = 0;
            int len = token.length();
            while( i < len ) {
                char c = token.charAt( i );
                int end = i + 1;
                while( end < len && token.charAt( end ) != '.' && token.charAt( end ) != '#' ) {
                    end++;
                }
                if( c == '.' ) {
                    part.classes.add( token.substring( i + 1, end ).toLowerCase() );
                } else if( c == '#' ) {
                    part.id = token.substring( i + 1, end );
                } else {
                    String tag = token.substring( i, end ).toLowerCase();
                    if( !tag.equals( "*" ) ) {
                        part.tag = tag;
                    }
                }
                i = end;
            }
            list.add( part );
        }
        if( list.isEmpty() ) {
            throw new IllegalArgumentException( "empty selector" );
        }
        return list.toArray( new Part[list.size()] );
    }

    /**
     * The declarations of the rule.
     * @return the CSS values by their property
     */
    public AttributeSet getAttributes() {
        return attributes;
    }

    /**
     * Whether the selector tests more than the tag name, e.g. a class, an id or a parent element. Such rules win over
     * the HTML attributes of the element, rules of a tag name alone do not.
     * @return true if specific
     */
    public boolean isSpecific() {
        return parts.length > 1 || parts[0].id != null || !parts[0].classes.isEmpty();
    }

    /**
     * The tag name the matched element must have.
     * @return the lower case name or null for any tag
     */
    String getSubjectTag() {
        return parts[parts.length - 1].tag;
    }

    /**
     * The CSS specificity, higher wins.
     * @return the specificity
     */
    int getSpecificity() {
        return specificity;
    }

    /**
     * The position of the rule in its style sheet.
     * @return the order
     */
    int getOrder() {
        return order;
    }

    /**
     * Whether the selector matches the element.
     * @param element the element
     * @return true if the rule applies
     */
    public boolean matches( Element element ) {
        return matches( element, parts.length - 1 );
    }

    private boolean matches( Element element, int index ) {
        if( !parts[index].matches( element ) ) {
            return false;
        }
        if( index == 0 ) {
            return true;
        }
        boolean child = parts[index].child;
        for( Element p = parent( element ); p != null; p = parent( p ) ) {
            if( matches( p, index - 1 ) ) {
                return true;
            }
            if( child ) {
                return false;
            }
        }
        return false;
    }

    /**
     * The parent element, skipping implied paragraphs which are not written in the HTML.
     */
    private static Element parent( Element element ) {
        Element p = element.getParentElement();
        while( p != null && p.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.IMPLIED ) {
            p = p.getParentElement();
        }
        return p;
    }

    /**
     * Returns the selector text.
     */
    @Override
    public String toString() {
        return text;
    }

    /**
     * A compound selector without combinator, e.g. "p.note".
     */
    private static class Part {

        private String tag;

        private String id;

        private final List<String> classes = new ArrayList<String>( 1 );

        /**
         * Whether the parent of the element must match the part before, else any ancestor.
         */
        private boolean child;

        boolean matches( Element element ) {
            AttributeSet attrs = element.getAttributes();
            Object name = attrs.getAttribute( StyleConstants.NameAttribute );
            if( tag != null && ( name == null || !tag.equals( name.toString().toLowerCase() ) ) ) {
                return false;
            }
            if( id != null ) {
                Object value = attrs.isDefined( HTML.Attribute.ID ) ? attrs.getAttribute( HTML.Attribute.ID ) : null;
                if( value == null || !id.equals( value.toString() ) ) {
                    return false;
                }
            }
            if( !classes.isEmpty() ) {
                Object value = attrs.isDefined( HTML.Attribute.CLASS ) ? attrs.getAttribute( HTML.Attribute.CLASS ) : null;
                if( !( value instanceof ClassValue ) || ( (ClassValue)value ).getClassNames() == null ) {
                    return false;
                }
                List<Object> names = ( (ClassValue)value ).getClassNames();
                for( String cls : classes ) {
                    boolean found = false;
                    for( Object n : names ) {
                        if( cls.equalsIgnoreCase( n.toString() ) ) {
                            found = true;
                            break;
                        }
                    }
                    if( !found ) {
                        return false;
                    }
                }
            }
            return true;
        }
    }
}
