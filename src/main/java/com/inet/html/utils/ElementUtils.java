package com.inet.html.utils;

import com.inet.html.InetHtmlDocument;
import com.inet.html.css.CSS;
import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.css.TemporaryStyle;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.finder.GenericFinder;
import com.inet.html.parser.converter.DisplayValue;
import com.inet.html.parser.converter.FontSize;
import com.inet.html.views.RenderContext;

import java.util.Collections;
import java.util.Enumeration;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Utils methods for swing element.
 */
public class ElementUtils {

    /**
     * Calculating the index of the child element within its direct parent.
     * 
     * @param element parent element
     * @param child element to search
     * @return index or -1 if element is not the parent of the child
     */
    public static int getChildIndex( Element element, Element child ) {
        if( child.getParentElement() != element ) {
            return -1;
        }
        for( int i = 0; i < element.getElementCount(); i++ ) {
            Element ch = element.getElement( i );
            if( ch == child ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gets the children elements within the element.
     * 
     * @param parent element
     * @param start child index
     * @param length number of children
     * @return array of children elements
     */
    public static Element[] getChildren( Element parent, int start, int length ) {
        Element[] replaced;
        if( start >= parent.getElementCount() || length <= 0 ) {
            return null;
        }
        replaced = new Element[length];
        for( int i = 0; i < length; i++ ) {
            replaced[i] = parent.getElement( i + start );
        }

        return replaced;
    }

    /**
     * Get all children of an element.
     * 
     * @param element parent element
     * @return array of children
     */
    public static Element[] getAllChildren( Element element ) {
        int count = element.getElementCount();
        Element[] children = new Element[count];
        for( int i = 0; i < count; i++ ) {
            children[i] = element.getElement( i );
        }
        return children;
    }

    /**
     * Remove children from parent element.
     * 
     * @param parent element to remove from
     * @param index start index
     * @param length number of children
     * @return result of undo/redo action, or null if no children to remove
     */
    public static AbstractDocument.ElementEdit removeChildren( Element parent, int index, int length ) {
        Element[] removed = getChildren( parent, index, length );
        if( removed != null ) {
            AbstractDocument.ElementEdit edit;
            Element[] empty = new Element[0];
            ((AbstractDocument.BranchElement)parent).replace( index, length, empty );
            edit = new AbstractDocument.ElementEdit( parent, index, removed, empty );
            return edit;
        } else {
            return null;
        }
    }

    /**
     * Checks whether the checked element is the element itself or one of its
     * parents.
     * 
     * @param element element from which the check starts
     * @param checkedElement possible parent element to check
     * @return true if the checked element is the element or one of its parents
     */
    public static boolean isRelated( Element element, Element checkedElement ) {
        if( element == null || checkedElement == null ) {
            return false;
        }
        Element pe = element;
        while( pe != null && pe != checkedElement ) {
            pe = pe.getParentElement();
            if( pe == checkedElement ) {
                return true;
            }
        }
        if( pe == checkedElement ) {
            return true;
        }
        return false;
    }

    /**
     * Remove nonessential attributes from attribute set for the element.
     * 
     * @param attribs source attribute set
     * @param element affected element
     * @return new attribute set with changes
     */
    public static AttributeSet removeNonessentialAttributes( AttributeSet attribs, Element element ) {
        if( attribs == null ) {
            return null;
        }
        Enumeration<?> attrNames = attribs.getAttributeNames();
        SimpleAttributeSet set = new SimpleAttributeSet();
        while( attrNames.hasMoreElements() ) {
            Object attr = attrNames.nextElement();
            if( attr instanceof TemporaryStyle.Attribute ) {
                continue;
            }
            Object val = attribs.getAttribute( attr );
            if( attr instanceof CSS.Attribute ) {
                AttributeFinder attFinder = GenericFinder.getFinder( (CSS.Attribute)attr );
                if( attFinder != null ) {
                    boolean attfound;
                    if( !attFinder.isInherited() && attFinder != AttributeFinder.TEXT_DECORATION ) {
                        if( attFinder == AttributeFinder.FONT_SIZE
                            && element.getAttributes().getAttribute( TemporaryStyle.Attribute.FONT_SIZE ) != null ) {
                            float fontsize = RenderContext.getFontSize( element );
                            if( fontsize == (val instanceof Float ? ((Float)val).floatValue() : ((FontSize)val).getValue( fontsize )) ) {
                                attfound = true;
                            } else {
                                attfound = false;
                            }
                        } else { // No proved attribute values, so it is necessary
                            // the attribute.
                            attfound = false;
                        }
                    } else {
                        // TEXT_DECORATION is not physical Inherited but
                        // simulated.
                        Object attval = StyleResolver.getAttributeValue( element, attFinder );
                        attfound = val != null && val.equals( attval );
                    }
                    if( !attfound ) {
                        set.addAttribute( attr, val );
                    }
                    continue;
                }
            }
            set.addAttribute( attr, val );
        }
        return set;
    }

    /**
     * Get leaf in the element at the specified position.
     * 
     * @param element document element
     * @param pos position
     * @return leaf
     */
    public static Element getLeafAt( Element element, int pos ) {
        Element e = element;
        while( e != null && !e.isLeaf() ) {
            e = e.getElement( e.getElementIndex( pos ) );
        }
        return e;
    }

    /**
     * Find nearest paragraph.
     * 
     * @param element for search paragraph
     * @return paragraph
     */
    public static Element getParagraphFor( Element element ) {
        if( element.getParentElement() == null ) {
            return element; // The paragraph is a structural element.
        }
        DisplayValue display = StyleResolver.getAttributeValue( element, AttributeFinder.DISPLAY );
        // find a paragraph element
        while( display != null && display.getDisplay() == 2 && element.getParentElement() != null
            && element.getAttributes().getAttribute( StyleConstants.NameAttribute ) != HTML.Tag.IMPLIED ) {
            element = element.getParentElement();
            display = StyleResolver.getAttributeValue( element, AttributeFinder.DISPLAY );
        }
        return element;
    }

    /**
     * Removes the temporary swing HTML style variables from the AttributeSet
     * object and removes the attribute InetHtmlDocument.FLAG_INIT.
     * 
     * @param attributes AttributeSet which should be clearing
     */
    public static void clearTemp( MutableAttributeSet attributes ) {
        Enumeration<?> keys = Collections.enumeration( Collections.list( attributes.getAttributeNames() ) );
        Object keyname = null;
        while( keys.hasMoreElements() ) {
            keyname = keys.nextElement();
            if( keyname instanceof TemporaryStyle.Attribute ) {
                attributes.removeAttribute( keyname );
            }
        }
        attributes.removeAttribute( InetHtmlDocument.FLAG_INIT );
    }

    /**
     * Determines the Element in which a two positions within document. If the
     * two positions do not lie in the same Element but the canonical root
     * element.
     * 
     * @param start Position begin
     * @param length Position length
     * @param rootElement root Element for search
     * @return the common parent
     */
    public static Element findSharedParent( int start, int length, Element rootElement ) {
        Element parent = rootElement;
        Element begin = parent.getElement( parent.getElementIndex( start ) );
        int end2 = start + length;
        Element last = parent.getElement( parent.getElementIndex( end2 ) );
        while( begin == last && !begin.isLeaf() ) {
            parent = begin;
            begin = parent.getElement( parent.getElementIndex( start ) );
            last = parent.getElement( parent.getElementIndex( end2 ) );
        }
        return parent;
    }

    /**
     * HTML documents are ambiguous. It must be assumed when an area stand in a
     * paragraph, which ever paragraph elective is. Can be changed by CSS. The
     * algorithm tries to find a sharing point parnagraph for a text region.
     * 
     * @param start start of the text region
     * @param length length of the text
     * @param root starting point of a search
     * @return the shared paragraph, or root if none found
     */
    public static Element findSharedParagraph( int start, int length, Element root ) {
        Element parent = root;
        Element paragraph = root;
        int end = start + length;
        Element begin = parent.getElement( parent.getElementIndex( start ) );
        Element last = parent.getElement( parent.getElementIndex( end ) );
        while( begin == last && !begin.isLeaf() ) {
            parent = begin;
            begin = parent.getElement( parent.getElementIndex( start ) );
            last = parent.getElement( parent.getElementIndex( end ) );
            DisplayValue display = StyleResolver.getAttributeValue( parent, AttributeFinder.DISPLAY );
            if( display != null && display.getDisplay() != 2
                && parent.getAttributes().getAttribute( StyleConstants.NameAttribute ) != HTML.Tag.IMPLIED ) {
                // Only paragraph, where the CSS has attributes are allowed to
                // be returned.
                paragraph = parent;
            }
        }
        return paragraph;
    }

    /**
     * Find the parent element which is list-item.
     * 
     * @param startEl element from which to search
     * @return either the list item or null if none found
     */
    public static Element findListItemParent( Element startEl ) {
        DisplayValue display = StyleResolver.getAttributeValue( startEl, AttributeFinder.DISPLAY );
        Element findEl = startEl;
        while( (display == null || display.getDisplay() != 4) && findEl != null ) {
            findEl = findEl.getParentElement();
            if( findEl != null ) {
                display = StyleResolver.getAttributeValue( findEl, AttributeFinder.DISPLAY );
            }
        }
        return findEl;
    }

    /**
     * Find parent element with given tag.
     * 
     * @param startEl element from which to search
     * @param tag to search
     * @return either the element with the tag or null if not found
     */
    public static Element findParentByTag( Element startEl, HTML.Tag tag ) {
        Element findEl = startEl;
        while( findEl != null && findEl.getAttributes().getAttribute( StyleConstants.NameAttribute ) != tag ) {
            findEl = findEl.getParentElement();
        }
        return findEl;
    }

    /**
     * Find a list container (UL, OL).
     * 
     * @param list_item the found list item
     * @return list container
     */
    public static Element findListContainer( Element list_item ) {
        if( list_item == null ) {
            return null;
        }
        Element container = list_item.getParentElement();
        Object tag = container.getAttributes().getAttribute( StyleConstants.NameAttribute );
        while( container != null && tag != null && tag != HTML.Tag.OL && tag != HTML.Tag.UL ) {
            container = container.getParentElement();
            if( container != null ) {
                tag = container.getAttributes().getAttribute( StyleConstants.NameAttribute );
            }
        }
        return container;
    }

    /**
     * Find parent element with non-inline set (DIV).
     * 
     * @param startEl element from which to search
     * @return Element or null
     */
    public static Element findNextHigherBlock( Element startEl ) {
        if( startEl == null ) {
            return null;
        }
        Element findEl = startEl.getParentElement();
        DisplayValue display = StyleResolver.getAttributeValue( findEl, AttributeFinder.DISPLAY );
        while( (display == null || display.getDisplay() == 2) && findEl != null ) {
            findEl = findEl.getParentElement();
            if( findEl != null ) {
                display = StyleResolver.getAttributeValue( findEl, AttributeFinder.DISPLAY );
            }
        }
        return findEl;
    }

    /**
     * Check if element is a table part.
     * 
     * @param el element to check
     * @return true if part
     */
    public static boolean isTablePart( Element el ) {
        return isTablePart( el, false );
    }

    /**
     * Check if element is a table part.
     * 
     * @param el element to check
     * @param inclusiveTable true if the table itself does not count as a table part
     * @return true if part
     */
    public static boolean isTablePart( Element el, boolean inclusiveTable ) {
        if( el == null ) {
            return false;
        }
        DisplayValue v = StyleResolver.getAttributeValue( el, AttributeFinder.DISPLAY );
        if( v != null ) {
            switch( v.getDisplay() ) {
                case 8:
                case 9:
                    if( inclusiveTable ) {
                        return false;
                    }
                    return true;
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                    return true;
            }
        }
        return false;
    }

    /**
     * Checks if a table located within text range.
     * 
     * @param start of the text range
     * @param end of the text range (not includes in range)
     * @param rootParent of the text range
     * @return true if the table within the range start to end (end is not
     *         included).
     */
    public static boolean crossesTable( int start, int end, Element rootParent ) {
        Element elest = getLeafAt( rootParent, start );
        if( elest == null ) {
            return true;
        }
        Element est = elest.getParentElement();

        boolean startIsInside = end >= est.getStartOffset() && end < est.getEndOffset();

        Element startGroup = est;
        while( startGroup != null ) {
            DisplayValue sgdis = StyleResolver.getAttributeValue( startGroup, AttributeFinder.DISPLAY );
            if( sgdis != null && sgdis.getDisplay() == 12 ) {
                break;
            }
            startGroup = startGroup.getParentElement();
        }
        if( startGroup != null ) {
            if( end < startGroup.getStartOffset() || end >= startGroup.getEndOffset() ) {
                return true;
            }
        }
        if( !startIsInside ) {
            Element eled = getLeafAt( rootParent, end );
            Element edt = eled.getParentElement();

            Element endGroup = edt;
            while( endGroup != null ) {
                DisplayValue sgdis = StyleResolver.getAttributeValue( endGroup, AttributeFinder.DISPLAY );
                if( sgdis != null && sgdis.getDisplay() == 12 ) {
                    break;
                }
                endGroup = endGroup.getParentElement();
            }
            if( endGroup != null ) {
                if( start < endGroup.getStartOffset() || start >= endGroup.getEndOffset() ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks the element for a content-element.
     * 
     * @param element for checking
     * @return true if the element from the type content
     */
    public static boolean isContent( Element element ) {
        if( element == null ) {
            return false;
        }
        if( !element.isLeaf() ) {
            return false;
        }
        AttributeSet set = element.getAttributes();
        if( set.containsAttribute( "CR", Boolean.TRUE ) ) {
            return false;
        }
        if( set.getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.CONTENT ) {
            return true;
        }
        return false;
    }

    /**
     * Finds the leaf preceding the content element.
     * 
     * @param element The CONTENT element of which we want to find the previous
     *            element.
     * @return the preceding leaf or null at the start of the document
     */
    public static Element getPreviousContent( Element element ) {
        Element parent = element.getParentElement();
        Element contentElement = element;

        int pos;

        while( (pos = getChildIndex( parent, contentElement )) == 0 ) {
            contentElement = parent;
            parent = parent.getParentElement();
            if( parent == null ) {
                return null;
            }
        }

        if( pos < 0 ) {
            return null;
        }

        Element e = parent.getElement( pos - 1 );
        while( e != null && !e.isLeaf() ) {
            e = e.getElement( e.getElementCount() - 1 );
        }
        return e;
    }

    /**
     * Return the BODY-tag.
     * 
     * @param html document
     * @return element the BODY-tag
     */
    public static Element getBodyElement( InetHtmlDocument html ) {
        Element[] root = html.getRootElements();
        Element htmlTag = null;

        for( Element element : root ) {
            if( element.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.HTML ) {
                htmlTag = element;
                break;
            }
        }

        if( htmlTag == null ) {
            return null;
        }

        for( Element child : getAllChildren( htmlTag ) ) {
            if( child.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.BODY ) {
                return child;
            }
        }
        return null;
    }
}
