package com.inet.adhoc.base.model;

import com.inet.adhoc.base.xml.XMLSerializable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base for model values that can copy themselves and write to or read from XML. The XML methods do
 * nothing by default, so subclasses that need persistence must override both.
 */
public abstract class VO implements Copyable<VO>, XMLSerializable {

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract VO copy();

    /**
     * {@inheritDoc}
     */
    @Override
    public Element getXMLElement( Document doc, Locale locale ) {
        // Returning null means the value writes nothing to XML; callers must handle a null
        // element.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readXMLElement( Element element ) {

    }

    /**
     * returns a list of all referenced VO's
     *
     * @return a list of referenced VO's
     */
    public List<VO> getReferencedVOs() {
        // A new list on every call, so callers may change it without touching this value.
        return new ArrayList<>();
    }

    /**
     * @return true if vo has no important content
     */
    public boolean isEmpty() {
        return false;
    }

    /**
     * Compare objects for equals, including null-values
     *
     * @param left left side
     * @param right right side
     * @return true if objects equals or both are null. False if only one of the objects is null or they aren't equal
     */
    public static boolean isEqual( Object left, Object right ) {
        // When either side is null, identity decides: two nulls are equal, and one null against a
        // non-null value is not.
        if( left == null || right == null ) {
            return left == right;
        }

        return left.equals( right );
    }
}
