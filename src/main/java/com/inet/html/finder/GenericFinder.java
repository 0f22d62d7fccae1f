package com.inet.html.finder;

import com.inet.html.css.CSS;

/**
 * The finder of a CSS property without a finder constant in {@link AttributeFinder}: finds values of any type.
 * @param <T> the type of the value
 */
public class GenericFinder<T> extends AttributeFinder<T> {

    /**
     * Create a finder for a CSS property.
     * @param cssAttribute the property
     */
    private GenericFinder( CSS.Attribute cssAttribute ) {
        super( cssAttribute, null, Object.class );
    }

    /**
     * Get the finder of a CSS property: the constant of {@link AttributeFinder} if there is one.
     * @param cssAttribute the property
     * @return the finder or null if cssAttribute is null
     */
    public static AttributeFinder<?> getFinder( CSS.Attribute cssAttribute ) {
        if( cssAttribute == null ) {
            return null;
        }
        synchronized( AttributeFinder.BY_CSS ) {
            AttributeFinder<?> finder = AttributeFinder.BY_CSS.get( cssAttribute );
            if( finder == null ) {
                finder = new GenericFinder<Object>( cssAttribute );
            }
            return finder;
        }
    }
}
