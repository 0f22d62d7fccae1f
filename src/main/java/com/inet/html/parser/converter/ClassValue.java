package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

import java.util.ArrayList;

/**
 * class attribute entry. Used to merge with StyleSheet. In HTML one Element can have more than one class assigned. This
 * class can parse a list of sepereated classes.
 */
public class ClassValue extends HtmlAttribute {

    private ArrayList<Object> classNames;

    static final ClassValue PARSER = new ClassValue();

    /**
     * Default public constructor.
     */
    public ClassValue() {
        super();
    }

    @Override
    AttributeValue parseHtmlValue( InetHtmlDocument doc, String s ) {
        ClassValue cv = new ClassValue();
        cv.addClasses( s );
        if( cv.getClassNames() != null && cv.getClassNames().size() > 0 ) {
            cv.setString( s );
            return cv;
        }
        return null;
    }

    private void addClasses( String s ) {
        // Splitting "a  b" gives "a" and "b"; a leading blank gives an empty first name, which is
        // also stored.
        String[] siblas = s.split( "[\\t\\s]+" );
        if( siblas.length > 0 ) {
            classNames = new ArrayList<Object>();
            for( String sibla : siblas ) {
                // Names are lowercased, so class matching against the style sheet is case
                // insensitive.
                classNames.add( InetHtmlDocument.getCachedString( sibla ).toLowerCase() );
            }
        }
    }

    /**
     * Get the class names.
     * 
     * @return classNames the class names
     */
    public ArrayList<Object> getClassNames() {
        return classNames;
    }

    /**
     * Add a class name to the list.
     * 
     * @param name the name of the class
     */
    public void addClass( Object name ) {
        if( name == null ) {
            return;
        }
        // Duplicate names are ignored here; addClasses does not check for duplicates.
        if( classNames == null ) {
            classNames = new ArrayList<Object>();
        } else if( classNames.contains( name ) ) {
            return;
        }

        classNames.add( name );
    }

    @Override
    protected AttributeValue parseCssValue( String value, boolean important ) {
        // not relevant for CSS
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object other ) {
        if( other == null || !( other instanceof ClassValue ) ) {
            return false;
        }
        ClassValue otherClass = (ClassValue)other;
        boolean containsAll = true;
        // Equality only checks that every name of this value is in the other, so a smaller set
        // equals a larger one but not the other way round. Both lists must be non-null.
        for( Object className : classNames ) {
            containsAll = containsAll & otherClass.getClassNames().contains( className );
        }
        return containsAll;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for( Object className : classNames ) {
            if( sb.length() > 0 ) {
                sb.append( ' ' );
            }
            sb.append( className );
        }
        return sb.toString();
    }
}
