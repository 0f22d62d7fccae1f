package com.inet.html.css;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * A style sheet: the CSS rules read from style blocks and linked CSS files, with an index by tag name to find the
 * rules that match an element.
 */
public class Styles {

    /**
     * Returned by {@link #register(Object, boolean, boolean)} if the rules of the source were read before and need not
     * be read again.
     */
    public static final Object DONT_PARSE = new Object();

    /**
     * Sorts the best rule first: higher specificity, then the later rule.
     */
    private static final Comparator<Selector> PRIORITY = new Comparator<Selector>() {
        @Override
        public int compare( Selector s1, Selector s2 ) {
            if( s1.getSpecificity() != s2.getSpecificity() ) {
                return s2.getSpecificity() - s1.getSpecificity();
            }
            return s2.getOrder() - s1.getOrder();
        }
    };

    private final String name;

    private final ArrayList<Selector> rules = new ArrayList<Selector>();

    /**
     * The rules by the lower case tag name of their subject; the key null holds rules for any tag.
     */
    private final HashMap<String, List<Selector>> index = new HashMap<String, List<Selector>>();

    private final HashMap<Object, Object> classNames = new HashMap<Object, Object>();

    private final ClassIDGenerator idGenerator = new ClassIDGenerator();

    private boolean indexValid = true;

    /**
     * Create an empty style sheet.
     * @param name the name of the sheet, e.g. "DEFAULT"
     */
    public Styles( String name ) {
        this.name = name;
    }

    /**
     * The name of the sheet.
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * The count of rules; a rule with a selector group counts once per selector.
     * @return the count
     */
    public int getRuleCount() {
        return rules.size();
    }

    /**
     * All rules in the order they were added.
     * @return the rules, not to be changed
     */
    public List<Selector> getRules() {
        return Collections.unmodifiableList( rules );
    }

    /**
     * Remove all rules.
     */
    public void clear() {
        rules.clear();
        index.clear();
        classNames.clear();
    }

    /**
     * Register a source of rules before its rules are read.
     * @param sourceID the source, e.g. the model the HTML was read from, or null
     * @param isInline whether the rules come from a style block of the HTML
     * @param generateID whether the source gets a class name of its own, which the parser adds to the elements read
     *            after the style block
     * @return {@link #DONT_PARSE} if the source was registered before, else its class name or null
     */
    public Object register( Object sourceID, boolean isInline, boolean generateID ) {
        if( sourceID == null ) {
            return null;
        }
        if( classNames.containsKey( sourceID ) ) {
            return DONT_PARSE;
        }
        Object className = generateID ? idGenerator.getClassID( true ) : null;
        classNames.put( sourceID, className );
        return className;
    }

    /**
     * The class name that a source got on {@link #register(Object, boolean, boolean)}.
     * @param sourceID the source
     * @return the class name or null
     */
    public Object getClassName( Object sourceID ) {
        return sourceID == null ? null : classNames.get( sourceID );
    }

    /**
     * Forget a class name, e.g. if the source added no new rules.
     * @param className the class name or null
     */
    public void unregister( Object className ) {
        if( className == null ) {
            return;
        }
        classNames.values().remove( className );
    }

    /**
     * Add a rule.
     * @param selectors the selector group, e.g. "h1, h2.title"
     * @param attrs the declarations
     * @param sourceID the source of the rule or null
     * @param avoidDuplicates true to skip a selector that has a rule with equal declarations already
     * @param isInline whether the rule comes from a style block of the HTML
     * @return true if nothing new was added, because all selectors were duplicates or not supported
     */
    public boolean addRule( String selectors, MutableAttributeSet attrs, Object sourceID, boolean avoidDuplicates, boolean isInline ) {
        boolean nothingNew = true;
        AttributeSet declarations = attrs.copyAttributes();
        for( String text : selectors.split( "," ) ) {
            if( text.trim().length() == 0 ) {
                continue;
            }
            if( avoidDuplicates && isDuplicate( text.trim(), declarations ) ) {
                continue;
            }
            try {
                rules.add( new Selector( text, declarations, rules.size() ) );
                nothingNew = false;
                indexValid = false;
            } catch( IllegalArgumentException ex ) {
                // pseudo classes and attribute selectors are not supported
            }
        }
        return nothingNew;
    }

    private boolean isDuplicate( String text, AttributeSet declarations ) {
        for( Selector rule : rules ) {
            if( rule.toString().equals( text ) && rule.getAttributes().isEqual( declarations ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuild the index after rules were added.
     */
    public void updateIndex() {
        index.clear();
        for( Selector rule : rules ) {
            String tag = rule.getSubjectTag();
            List<Selector> list = index.get( tag );
            if( list == null ) {
                list = new ArrayList<Selector>();
                index.put( tag, list );
            }
            list.add( rule );
        }
        indexValid = true;
    }

    /**
     * Find the rules that match the element, the best first.
     * @param element the element
     * @param tag the tag of the element or null for an unknown tag
     * @return the matching rules, may be empty
     */
    public List<Selector> createMatchList( Element element, HTML.Tag tag ) {
        if( !indexValid ) {
            updateIndex();
        }
        if( rules.isEmpty() ) {
            return Collections.emptyList();
        }
        ArrayList<Selector> result = new ArrayList<Selector>();
        Object name = tag != null ? tag : element.getAttributes().getAttribute( StyleConstants.NameAttribute );
        if( name != null ) {
            addMatches( result, index.get( name.toString().toLowerCase() ), element );
        }
        addMatches( result, index.get( null ), element );
        Collections.sort( result, PRIORITY );
        return result;
    }

    private static void addMatches( List<Selector> result, List<Selector> candidates, Element element ) {
        if( candidates != null ) {
            for( Selector rule : candidates ) {
                if( rule.matches( element ) ) {
                    result.add( rule );
                }
            }
        }
    }
}
