package com.inet.adhoc.base.model;

import com.inet.adhoc.base.xml.XMLSerializable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Abstract base class for a value object.
 */
public abstract class VO implements Copyable<VO>, XMLSerializable {

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract VO copy();

    /**
     * {@inheritDoc}
     * Default implementation, returns null.
     */
    @Override
    public Element getXMLElement(Document doc, Locale locale) {
        // Subclasses that do not override this produce no XML; VOList appends the result as a
        // child, so such elements cannot be serialized inside a VOList.
        return null;
    }

    /**
     * {@inheritDoc}
     * Default implementation, does nothing.
     */
    @Override
    public void readXMLElement(Element element) {
    }

    /**
     * Returns the VO objects referenced by this entity.
     *
     * @return the referenced VO objects, an empty list by default.
     */
    public List<VO> getReferencedVOs() {
        return new ArrayList<>();
    }

    /**
     * Checks on equally of two objects. The arguments can be null.
     *
     * @param obj1 first object
     * @param obj2 second object
     * @return true if the objects are equal
     */
    public static boolean isEqual(Object obj1, Object obj2) {
        if (obj1 == null || obj2 == null) {
            // True only when both are null; one null and one non-null are unequal.
            return obj1 == obj2;
        }
        return obj1.equals(obj2);
    }
}
