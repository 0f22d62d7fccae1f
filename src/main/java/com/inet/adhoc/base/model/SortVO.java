package com.inet.adhoc.base.model;

import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * VO for the sort order of a field
 */
public class SortVO extends VO {

    private FieldVO field;


    private GroupVO.SortOrder sortOrder;

    /**
     * Create a new {@link SortVO}
     */
    SortVO()
    {
    }

    /**
     * Create a new {@link SortVO}
     *
     * @param field the field to sort by
     */
    public SortVO( FieldVO field )
    {
        // Ascending is the default order.
        this( field, GroupVO.SortOrder.Ascending );
    }

    /**
     * Create a new {@link SortVO}
     *
     * @param field     the field to sort by
     * @param sortOrder the order in which to sort ascending / descending
     */
    public SortVO( FieldVO field, GroupVO.SortOrder sortOrder )
    {
        if( field == null )
        {
            throw new IllegalArgumentException( "'field' is null" );
        }

        this.field = field;
        // The order is not checked, so null is accepted here. getXMLElement then fails on
        // sortOrder.name().
        setSortOrder( sortOrder );
    }

    /**
     * Get the {@link FieldVO} to sort by
     *
     * @return the {@link FieldVO}
     */
    public FieldVO getField()
    {
        return field;
    }

    /**
     * Get the order in which to sort ascending / descending
     *
     * @return the order in which to sort ascending / descending
     */
    public GroupVO.SortOrder getSortOrder()
    {
        return sortOrder;
    }

    /**
     * Set the order in which to sort ascending / descending
     *
     * @param sortOrder the order in which to sort ascending / descending
     */
    public void setSortOrder( GroupVO.SortOrder sortOrder )
    {
        this.sortOrder = sortOrder;
    }

    @Override
    public SortVO copy()
    {
        // The field is copied. The order is an enum constant and can be shared.
        return new SortVO( field.copy(), sortOrder );
    }

    @Override
    public Element getXMLElement( Document doc, Locale locale )
    {
        Element sortElem = doc.createElement( AdHocXmlTag.Sort.name() );
        sortElem.setAttribute( AdHocXmlAttribute.sortOrder.name(), sortOrder.name() );
        sortElem.appendChild( field.getXMLElement( doc, locale ) );

        return sortElem;
    }

    @Override
    public void readXMLElement( Element elem )
    {
        // The attribute must hold an exact SortOrder constant name; otherwise valueOf throws.
        sortOrder = GroupVO.SortOrder.valueOf( elem.getAttribute( AdHocXmlAttribute.sortOrder.name() ) );
        field = new FieldVO();
        // Expects the field element as the very first child node, so whitespace text before it
        // breaks the cast.
        field.readXMLElement( (Element)elem.getFirstChild() );
    }

    @Override
    public boolean equals( Object o )
    {
        // equals is overridden here without hashCode.
        if( !( o instanceof SortVO ) )
        {
            return false;
        }

        if( sortOrder != ( (SortVO)o ).sortOrder )
        {
            return false;
        }

        if( !field.equals( ( (SortVO)o ).field ) )
        {
            return false;
        }

        return true;
    }

    @Override
    public List<VO> getReferencedVOs()
    {
        ArrayList<VO> referencedVOs = new ArrayList<VO>();
        referencedVOs.add( field );
        return referencedVOs;
    }
}
