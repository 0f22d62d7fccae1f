package com.inet.adhoc.base.model;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A JoinVO stores the properties of the join between two database tables, the joins are defined by a join type and a set of links.
 * A database join can be between two or more database tables. These links can points to two or more database Tables. For a join between two tables there exists
 * only one link.
 *
 * @see Link
 */

public class JoinVO extends VO {

    /**
     * join type 'Inner Join'
     */
    public static final int JOINTYPE_INNER = 0;

    /**
     * join type 'Left Outer Join'
     */
    public static final int JOINTYPE_LEFT_OUTER = 1;

    /**
     * join type 'Right Outer Join'
     */
    public static final int JOINTYPE_RIGHT_OUTER = 2;

    /**
     * join type 'Full Outer Join'
     */
    public static final int JOINTYPE_FULL_OUTER = 3;

    /**
     * Link operator 'equals' (e.g. PER.ID = MAP.ID)
     */
    public static final int JOINOP_EQUALS = 0;

    /**
     * Link operator 'greater than' (e.g. PER.ID > MAP.ID)
     */
    public static final int JOINOP_GREATER_THAN = 1;

    /**
     * Link operator 'greater equals than' (e.g. PER.ID >= MAP.ID)
     */
    public static final int JOINOP_GREATER_EQUALS_THAN = 2;

    /**
     * Link operator 'less than' (e.g. PER.ID < MAP.ID)
     */
    public static final int JOINOP_LESS_THAN = 3;

    /**
     * Link operator 'less equals than' (e.g. PER.ID <= MAP.ID)
     */
    public static final int JOINOP_LESS_EQUALS_THAN = 4;

    /**
     * Link operator 'not equals' (e.g. PER.ID != MAP.ID)
     */
    public static final int JOINOP_NOT_EQUALS = 5;

    /**
     * Defaults to JOINTYPE_INNER (0) for objects made by the package constructor.
     */
    private int joinType;

    /**
     * Every link keeps a reference to this join; getFirstTSName and getSecondTSName read link 0,
     * so an empty list makes them throw.
     */
    private List<Link> links = new ArrayList<>();

    /**
     * Creates a JoinVO between the specified fields and the specified joinType.
     *
     * @param field1 the first TableField
     * @param field2 the second TableField
     * @param joinType the type of the join
     * @param joinOp the operation for the join
     * @throws IllegalArgumentException if the joinType is not a valid join type.
     */
    public JoinVO( FieldVO field1, FieldVO field2, int joinType, int joinOp ) {
        // The type is validated before the first link is created, so an invalid type leaves no
        // link behind.
        setJoinType( joinType );
        links.add( new Link( field1, field2, joinOp, this ) );
    }

    /**
     * Constuctor used by XMLParser.
     */
    JoinVO() {
        super();
    }

    /**
     * Removes the specified Link from this JoinVO.
     *
     * @param link link to remove from this JoinVO.
     * @return <code>true</code> if the link was removed from this JoinVO. If the link was currently not in
     * this JoinVO <code>false</code> will be returned.
     * @see #contains(Link)
     */
    public boolean remove( Link link ) {
        // List.remove drops only the first equal link; removing the last one leaves a join whose
        // table source name getters throw.
        return links.remove( link );
    }

    /**
     * Returns the number of links in this JoinVO.
     *
     * @return The number of links in this JoinVO.
     */
    public int size() {
        return links.size();
    }

    /**
     * Returns the the name of the database table of the first field of this join.
     *
     * @return the first tableName
     */
    public String getFirstTSName() {
        return links.get( 0 ).getFirstField().getTableSourceName();
    }

    /**
     * Returns the name of the database table of the second field of this join.
     *
     * @return the second tabelName
     */
    public String getSecondTSName() {
        return links.get( 0 ).getSecondField().getTableSourceName();
    }

    /**
     * Returns an array containing the links of this JoinVO.
     *
     * @return Array of links of this join.
     */
    public Link[] getLinks() {
        return links.toArray( new Link[0] );
    }

    /**
     * Returns true if the specified link is already part of this join vo.
     *
     * @param link the link to be tested.
     * @return true if the given link is part of this join.
     */
    public boolean contains( Link link ) {
        return links.contains( link );
    }

    /**
     * Adds a new Link to this JoinVO.
     *
     * @param field1 the first field of the new link.
     * @param field2 the second field of the new link.
     * @param joinOp operator of the new link
     * @return the new link
     * @throws IllegalArgumentException if the TableSourceName of the given fields does not match the join's
     * TableSourceName
     */
    public Link add( FieldVO field1, FieldVO field2, int joinOp ) {
        String tsName1 = getFirstTSName();
        String tsName2 = getSecondTSName();
        Link link;
        // New links keep this join's table source order: fields given the other way round are
        // swapped, e.g. for join A-B, add(b, a, op) stores the link as (a, b).
        if( tsName1.equals( field1.getTableSourceName() ) && tsName2.equals( field2.getTableSourceName() ) ) {
            link = new Link( field1, field2, joinOp, this );
            links.add( link );
            return link;
        }
        if( tsName1.equals( field2.getTableSourceName() ) && tsName2.equals( field1.getTableSourceName() ) ) {
            link = new Link( field2, field1, joinOp, this );
            links.add( link );
            return link;
        }
        // Reached when either field belongs to a table source outside this join; nothing is added
        // then.
        throw new IllegalArgumentException( "Illegal Tablesource names" );
    }

    /**
     * Answers the join between the database tables of the specified fields.
     *
     * @param joins list of joins
     * @param field1 the first Field
     * @param field2 the second Field
     * @return the join between the tables of the specified fields, or null otherwise.
     */
    public static JoinVO findJoin( List<JoinVO> joins, FieldVO field1, FieldVO field2 ) {
        for( JoinVO joinVO : joins ) {
            String joinTS1 = joinVO.getFirstTSName();
            String joinTS2 = joinVO.getSecondTSName();
            // Matches in both directions, so joins A-B and B-A count as the same pair; the first
            // one found is returned.
            if( joinTS1.equals( field1.getTableSourceName() ) && joinTS2.equals( field2.getTableSourceName() ) ) {
                return joinVO;
            } else if( joinTS1.equals( field2.getTableSourceName() ) && joinTS2.equals( field1.getTableSourceName() ) ) {
                return joinVO;
            }
        }
        return null;
    }

    /**
     * Checks whether 2 fields are joinable.
     *
     * @param existingJoins list of joins
     * @param field1 the first field
     * @param field2 the second field
     * @return <code>true</code> if the specified fields are joinable, false otherwise
     */
    public static boolean isJoinable( List<JoinVO> existingJoins, FieldVO field1, FieldVO field2 ) {
        // Fields of different value types or from the same table source never join; a null table
        // source name throws NullPointerException here.
        if( field1 == null || field2 == null || field1.getValueType() != field2.getValueType()
            || field1.getTableSourceName().equals( field2.getTableSourceName() ) ) {
            return false;
        }

        JoinVO join = null;
        if( existingJoins != null ) {
            join = findJoin( existingJoins, field1, field2 );
        }
        if( join != null ) {
            Link[] links = join.getLinks();
            for( Link link : links ) {
                FieldVO curField1 = link.getFirstField();
                FieldVO curField2 = link.getSecondField();
                // A link over the same two fields in either order already exists, so a second such
                // link is refused.
                if( ( curField1.equals( field1 ) || curField1.equals( field2 ) )
                    && ( curField2.equals( field1 ) || curField2.equals( field2 ) ) ) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Return the join type.
     *
     * @return the type of this join.
     * @see #setJoinType(int)
     */
    public int getJoinType() {
        return joinType;
    }

    /**
     * Sets the type of this join.
     *
     * @param type the join type. One of: JoinVO.JOINTYPE_INNER, JoinVO.JOINTYPE_LEFT_OUTER,
     * JoinVO.JOINTYPE_RIGHT_OUTER, JoinVO.JOINTYPE_FULL_OUTER
     * @see #getJoinType()
     */
    public void setJoinType( int type ) {
        // Only the contiguous ids 0 to 3 are accepted.
        if( type < JOINTYPE_INNER || type > JOINTYPE_FULL_OUTER ) {
            throw new IllegalArgumentException( "illegal argument 'type' " + type );
        }
        joinType = type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JoinVO copy() {
        JoinVO copy = new JoinVO();
        copy.joinType = joinType;
        for( Link link : links ) {
            // The links are new and point to the copy as parent, but the FieldVO objects are
            // shared with the original.
            copy.links.add( new Link( link.getFirstField(), link.getSecondField(), link.getJoinOp(), copy ) );
        }
        return copy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element getXMLElement( Document doc, Locale locale ) {

        Element elem = doc.createElement( AdHocXmlTag.Join.name() );
        AdHocXmlAttribute.setAttribute( elem, AdHocXmlAttribute.type, String.valueOf( joinType ) );

        for( Link link : links ) {
            FieldVO field1 = link.getFirstField();
            FieldVO field2 = link.getSecondField();
            int joinOp = link.getJoinOp();
            Element linkElem = doc.createElement( AdHocXmlTag.Link.name() );
            AdHocXmlAttribute.setAttribute( linkElem, AdHocXmlAttribute.operation, String.valueOf( joinOp ) );
            linkElem.appendChild( field1.getXMLElement( doc, locale ) );
            // First field then second; readXMLElement depends on that child order.
            linkElem.appendChild( field2.getXMLElement( doc, locale ) );
            elem.appendChild( linkElem );
        }

        return elem;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readXMLElement( Element element ) {
        links.clear();
        String type = AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.type );
        // The type is read without range checking through setJoinType, so any integer from the XML
        // is kept.
        joinType = Integer.parseInt( type );
        NodeList list = element.getChildNodes();
        for( int i = 0; i < list.getLength(); i++ ) {
            Node item = list.item( i );
            if( AdHocXmlTag.Link.name().equals( item.getNodeName() ) ) {
                Element linkElem = (Element)item;
                int joinOp = Integer.parseInt( AdHocXmlAttribute.getAttribute( linkElem, AdHocXmlAttribute.operation ) );
                NodeList fieldNodes = linkElem.getChildNodes();
                FieldVO f1 = new FieldVO();
                // Link fields are read by position 0 and 1, so whitespace text nodes between them
                // would break the casts.
                f1.readXMLElement( (Element)fieldNodes.item( 0 ) );
                FieldVO f2 = new FieldVO();
                f2.readXMLElement( (Element)fieldNodes.item( 1 ) );
                links.add( new Link( f1, f2, joinOp, this ) );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        if( obj instanceof JoinVO ) {
            JoinVO otherVo = (JoinVO)obj;
            if( joinType != otherVo.joinType ) {
                return false;
            }
            // Links are compared in order, so the same links added in another order are not equal.
            return links.equals( otherVo.links );
        }
        return false;
    }

    /**
     * @param joinOp a number between {@link JoinVO#JOINOP_EQUALS} and {@link JoinVO#JOINOP_NOT_EQUALS}
     * @return the string representation or an empty string if invalid
     */
    public static String getJoinOpLabel( int joinOp ) {
        switch( joinOp ) {
            case JOINOP_EQUALS:
                return Msg.getMsg( "VisualLink.equal" );
            case JOINOP_GREATER_THAN:
                return Msg.getMsg( "VisualLink.greater" );
            case JOINOP_GREATER_EQUALS_THAN:
                return Msg.getMsg( "VisualLink.greater_equal" );
            case JOINOP_LESS_THAN:
                return Msg.getMsg( "VisualLink.lesser" );
            case JOINOP_LESS_EQUALS_THAN:
                return Msg.getMsg( "VisualLink.lesser_equal" );
            case JOINOP_NOT_EQUALS:
                return Msg.getMsg( "VisualLink.not_equal" );
            default:
                // Out-of-range ids give an empty label instead of an exception.
                return "";
        }
    }

    /**
     * @param joinType a number between {@link JoinVO#JOINTYPE_INNER} and {@link JoinVO#JOINTYPE_FULL_OUTER}
     * @return the string representation or an empty string if invalid
     */
    public static String getJoinTypeLabel( int joinType ) {
        switch( joinType ) {
            case JOINTYPE_INNER:
                return Msg.getMsg( "VisualLink.inner" );
            case JOINTYPE_LEFT_OUTER:
                return Msg.getMsg( "VisualLink.left_outer" );
            case JOINTYPE_RIGHT_OUTER:
                return Msg.getMsg( "VisualLink.right_outer" );
            case JOINTYPE_FULL_OUTER:
                return Msg.getMsg( "VisualLink.full_outer" );
            default:
                return "";
        }
    }
}
