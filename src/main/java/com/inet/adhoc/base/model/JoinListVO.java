/*
 * Holds a list of table sources and a list of joins that together describe which tables are used
 * and how they are linked. The getters hand out the live lists, so callers can change them without
 * going through addTableSource or addJoin, which are the only paths here that reject null. XML
 * output writes every table source before any join. Reading takes children in any order, picks
 * them by node name, and appends to the current lists rather than replacing them.
 * getRemovedElements compares against another instance and reports what that instance has and this
 * one lacks.
 */
package com.inet.adhoc.base.model;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.model.diff.IDiffCreator;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * a list of joins and table sources
 */
public class JoinListVO extends VO implements IEmptyCheck, IDiffCreator {

    private List<TableSourceVO> tableSourceList = new ArrayList<TableSourceVO>();

    private List<JoinVO> joinList = new ArrayList<JoinVO>();

    /**
     * @return the tableSourceList
     */
    public List<TableSourceVO> getTableSourceList() {
        return tableSourceList;
    }

    /**
     * @return the joinList
     */
    public List<JoinVO> getJoinList() {
        return joinList;
    }

    /**
     * Adds a table source to the join list
     *
     * @param tableSourceVO
     */
    public void addTableSource( TableSourceVO tableSourceVO ) {
        if( tableSourceVO == null ) {
            throw new IllegalArgumentException( "tableSourceVO is null" );
        }
        tableSourceList.add( tableSourceVO );
    }

    /**
     * Add a join to the join list
     *
     * @param joinVO
     */
    public void addJoin( JoinVO joinVO ) {
        if( joinVO == null ) {
            throw new IllegalArgumentException( "joinVO is null" );
        }
        joinList.add( joinVO );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JoinListVO copy() {
        JoinListVO joinListVO = new JoinListVO();
        joinListVO.tableSourceList = AHBaseUtils.copy( tableSourceList );
        joinListVO.joinList = AHBaseUtils.copy( joinList );
        return joinListVO;
    }

    /**
     * Answer if this table source set is equal to the other join list.
     *
     * @param other the other join list
     * @return true if equal
     */
    public boolean equalsTableSources( JoinListVO other ) {
        if( other == null ) {
            return false;
        }

        List<TableSourceVO> otherList = other.getTableSourceList();
        // Lists of different length return false before TableSourceVO.equals is called.
        if( tableSourceList.size() != otherList.size() ) {
            return false;
        }

        return TableSourceVO.equals( tableSourceList, otherList );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element getXMLElement( Document document, Locale locale ) {
        // Table sources are written first and joins second, so the element never interleaves the
        // two kinds.
        Element element = document.createElement( AdHocXmlTag.JoinList.name() );
        for( TableSourceVO tableSourceVO : tableSourceList ) {
            Element tableSourceElem = tableSourceVO.getXMLElement( document, locale );
            element.appendChild( tableSourceElem );
        }
        for( JoinVO joinVO : joinList ) {
            Element joinElem = joinVO.getXMLElement( document, locale );
            element.appendChild( joinElem );
        }
        return element;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readXMLElement( Element element ) {
        NodeList children = element.getChildNodes();
        for( int i = 0; i < children.getLength(); i++ ) {
            Node childNode = children.item( i );
            // Children are chosen by node name, so whitespace text nodes and unknown tags fall
            // through both branches and are ignored.
            if( AdHocXmlTag.TableSource.name().equals( childNode.getNodeName() ) ) {
                TableSourceVO table = new TableSourceVO();
                table.readXMLElement( (Element)childNode );
                // Parsed objects go through the add methods and are appended, so calling this on a
                // filled instance keeps the existing entries.
                addTableSource( table );
            } else if( AdHocXmlTag.Join.name().equals( childNode.getNodeName() ) ) {
                JoinVO join = new JoinVO();
                join.readXMLElement( (Element)childNode );
                addJoin( join );
            }
        }

    }

    /**
     * find the table source object with the given alias name
     *
     * @param aliasName the table source alias
     * @return the object
     */
    public TableSourceVO getTablesource( String aliasName ) {
        // The lookup walks the list in order; the first table source whose alias equals the
        // argument wins, and null is returned when none does.
        if( aliasName == null || aliasName.length() == 0 ) {
            throw new IllegalArgumentException( "Null or empty alias not allowed." );
        }
        for( TableSourceVO tableSource : tableSourceList ) {
            if( tableSource.getAlias().equals( aliasName ) ) {
                return tableSource;
            }
        }
        return null;
    }

    /**
     * Answer all tablesources and fields that are only available in the other JoinListVO, but not in this.
     *
     * @param other the changes
     * @return the elements of the other joinlistvo that are missing in this
     */
    public List<VO> getRemovedElements( VO other ) {
        if( !( other instanceof JoinListVO ) ) {
            return null;
        }
        JoinListVO otherJoinList = (JoinListVO)other;
        // Returns null, not an empty list, when the argument is not a JoinListVO, has no table
        // sources, or nothing is missing.
        if( otherJoinList.tableSourceList == null || otherJoinList.tableSourceList.size() == 0 ) {
            return null;
        }
        List<VO> removedElements = new ArrayList<>();
        for( TableSourceVO tableSource : otherJoinList.tableSourceList ) {
            boolean find = false;
            if( tableSourceList != null ) {
                for( TableSourceVO existing : tableSourceList ) {
                    // Presence is decided by matches rather than equals, so a table source counts
                    // as present in this list when matches accepts it, even if equals would not.
                    if( existing.matches( tableSource ) ) {
                        find = true;
                        break;
                    }
                }
            }
            if( !find ) {
                removedElements.add( tableSource );
                // Each missing table source is followed by its own fields. For example, if this
                // list holds A and the other holds A and B, the result is B and then B's fields.
                List<FieldVO> fieldsOfTableSource = tableSource.getFieldList();
                if( fieldsOfTableSource != null ) {
                    removedElements.addAll( fieldsOfTableSource );
                }
            }
        }
        return removedElements.size() > 0 ? removedElements : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        if( !( obj instanceof JoinListVO ) ) {
            return false;
        }
        JoinListVO joinListVO = (JoinListVO)obj;

        // Joins are compared before table sources, and both pairs must agree for the two lists to
        // be equal.
        if( !isEqual( joinList, joinListVO.joinList ) ) {
            return false;
        }
        if( !isEqual( tableSourceList, joinListVO.tableSourceList ) ) {
            return false;
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty() {
        // The object counts as empty only when both lists are null or empty; joins without table
        // sources, or the reverse, are not empty.
        if( ( joinList == null || joinList.size() == 0 ) && ( tableSourceList == null || tableSourceList.size() == 0 ) ) {
            return true;
        }

        return false;
    }

}
