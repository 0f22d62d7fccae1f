/*
 * Holds a table filter as a list of expression groups: add places each expression in the group
 * whose first expression has the same field full name, and toFormulaString joins expressions
 * within a group with OR and the groups with AND. The formula text is cached in formula, which add
 * and notifyRemoval reset to null so the next toFormulaString call rebuilds it. getXMLElement
 * writes the formula as CDATA followed by the nested list, and readXMLElement restores both,
 * taking the stored formula as the cache without rebuilding it.
 */
package com.inet.adhoc.base.model.filter;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.IEmptyCheck;
import com.inet.adhoc.base.model.ModelFactory;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.model.diff.IDiffConsumer;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Filter for a table element.
 */
public class FilterVO extends VO implements IEmptyCheck, IDiffConsumer {

    /**
     * Outer list of groups; add keeps each group to expressions whose fields share one full name.
     */
    private VOList<VOList<Expr>> filter;

    /**
     * Cached formula text; null means toFormulaString must rebuild it from filter.
     */
    private String formula;

    /**
     * Create the filter object.
     */
    public FilterVO() {
        // The inner list is set here so add and the loops can use getVOList without a null check.
        filter = new VOList<VOList<Expr>>();
        filter.setVOList( new ArrayList<VOList<Expr>>() );
    }

    /**
     * @return The filter expressions.
     */
    public VOList<VOList<Expr>> getFilter() {
        return filter;
    }

    /**
     * Add an expression to this filter.
     *
     * @param expr An expression for a field in the filter.
     * @return true, if filter was changed.
     */
    public boolean add( Expr expr ) {
        if( expr == null ) {
            throw new IllegalArgumentException( "null argument expr" );
        }
        // The cache is dropped before any change, so a stale formula is never returned.
        formula = null;
        VOList<Expr> condList = findMatchingList( expr );

        // Example: with groups [[a on X],[b on Y]], adding c on X gives [[a,c],[b]], so c is ORed
        // with a; an expression on a new field Z becomes its own group [[a,c],[b],[z]], joined by
        // AND.
        if( condList != null ) {
            return condList.getVOList().add( expr );
        } else {
            condList = new VOList<Expr>();
            condList.setVOList( new ArrayList<Expr>() );
            condList.getVOList().add( expr );
        }
        return filter.getVOList().add( condList );
    }

    /**
     * Find conditions matching all filters for a Field ID
     *
     * @param expr An expression
     * @return The Filter the expression will be added to, or null if a new filter should be created
     */
    private VOList<Expr> findMatchingList( Expr expr ) {
        if( filter.getSize() > 0 ) {
            for( VOList<Expr> list : filter.getVOList() ) {

                // Empty groups have no first expression to compare against, so they are skipped.
                if( list.getVOList().isEmpty() ) {
                    continue;
                }

                // Only the first expression is checked, since add puts only expressions with the
                // same field full name into a group.
                Expr listExpr = list.getVOList().get( 0 );
                String fid1 = listExpr.getField().getFullName();
                String fid2 = expr.getField().getFullName();
                if( fid1.equals( fid2 ) ) {
                    return list;
                }
            }
        }
        return null;
    }

    /**
     * Calculate total filter size.<br>
     * Adds up the sizes of the sub lists.
     *
     * @return The total number of expressions in the filter.
     */
    public int getSize() {
        // Example: groups [[a,b],[c]] give 2 + 1 = 3.
        int size = 0;
        if( ( filter != null ) && ( filter.getSize() > 0 ) ) {
            List<VOList<Expr>> list = filter.getVOList();
            for( VOList<Expr> subExpressionList : list ) {
                size += subExpressionList.getSize();
            }
        }
        return size;
    }

    /**
     * Creates a string representation of the filter.
     *
     * @return A string representing the whole filter including all conditionals.
     */
    public String toFormulaString() {
        // The cache is cleared by add and on removal, so it is rebuilt after the filter changes.
        if( formula != null ) {
            return formula;
        }
        // This local shadows the field, and only a non-empty result is stored, so an empty filter
        // returns "" without caching it.
        String formula;
        if( ( filter == null ) || ( filter.getSize() == 0 ) ) {
            formula = "";
        } else {
            StringBuilder result = new StringBuilder();

            for( int i = 0; i < filter.getReferencedVOs().size(); i++ ) {
                if( i > 0 ) {
                    result.append( " " ).append( Op.OP_AND.eval() ).append( ' ' );
                }
                VOList<Expr> listOfOps = filter.getVOList().get( i );
                List<Expr> exprs = listOfOps.getVOList();
                // Example: groups [[a,b],[c]] give "(A OR B) AND C", where A, B and C are each
                // expression's eval text; a single-expression group is not wrapped in parentheses.
                boolean parenthesis = exprs.size() > 1;
                if( parenthesis ) {
                    result.append( "(" );
                }
                for( int j = 0; j < exprs.size(); j++ ) {
                    Expr expr = exprs.get( j );
                    if( j > 0 ) {
                        result.append( ' ' ).append( Op.OP_OR.eval() ).append( ' ' );
                    }
                    // Expr.eval throws IllegalStateException for an expression without enough
                    // values, so one such expression makes the whole call fail.
                    result.append( expr.eval() );
                }
                if( parenthesis ) {
                    result.append( ")" );
                }
            }
            formula = result.toString();
            this.formula = formula;
        }
        return formula;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FilterVO copy() {
        FilterVO filterCopy = new FilterVO();
        // The cached text carries over, so the copy does not have to rebuild it.
        if( formula != null ) {
            filterCopy.formula = formula;
        }
        if( filter.getSize() != 0 ) {
            for( VOList<Expr> second : filter.getVOList() ) {
                List<Expr> secondCopy = new ArrayList<Expr>();
                // Each expression is copied through Expr.copy into a new list, so changing the
                // copy's groups leaves this filter's groups unchanged.
                for( Expr expr : second.getVOList() ) {
                    secondCopy.add( expr.copy() );
                }
                VOList<Expr> filterListCopy = new VOList<Expr>();
                filterListCopy.setVOList( secondCopy );
                filterCopy.filter.getVOList().add( filterListCopy );
            }
        }
        return filterCopy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object o ) {
        if( !( o instanceof FilterVO ) ) {
            return false;
        }
        FilterVO other = (FilterVO)o;
        // Only the expression groups are compared; the cached formula is ignored.
        return filter.equals( other.getFilter() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element getXMLElement( Document doc, Locale locale ) {
        Element result = doc.createElement( AdHocXmlTag.Filter.name() );
        // The formula is written first and the list after it; readXMLElement tells them apart by
        // node type, not by position.
        result.appendChild( doc.createCDATASection( toFormulaString() ) );
        result.appendChild( filter.getXMLElement( doc, locale ) );
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readXMLElement( Element definition ) {
        NodeList children = definition.getChildNodes();
        for( int i = 0; i < children.getLength(); i++ ) {
            Node child = children.item( i );
            if( child instanceof CDATASection ) {
                // The stored text becomes the cache as is, and toFormulaString returns it until
                // add or notifyRemoval clears it.
                formula = ( (CDATASection)child ).getData();
            } else if( child instanceof Element ) {
                VO vo = ModelFactory.readVO( (Element)child );

                // Only a VOList child replaces the groups; any other element is read and then
                // dropped.
                if( vo instanceof VOList<?> ) {
                    @SuppressWarnings("unchecked")
                    VOList<VOList<Expr>> filterList = (VOList<VOList<Expr>>)vo;
                    filter = filterList;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<VO> getReferencedVOs() {
        List<VO> vos = new ArrayList<VO>();
        if( filter.getSize() > 0 ) {
            for( VOList<Expr> voList : filter.getVOList() ) {
                for( Expr expr : voList.getVOList() ) {
                    // One entry is added per expression, so a field used by several expressions
                    // appears several times.
                    vos.add( expr.getField() );
                }
            }
        }
        return vos;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<VO> notifyRemoval( List<? extends VO> removedVOs ) {
        // Every path returns null.
        if( ( filter == null ) || ( filter.getSize() == 0 ) ) {
            return null;
        }

        for( VO vo : removedVOs ) {
            if( vo instanceof FieldVO ) {
                FieldVO content = (FieldVO)vo;
                // The loop bound is read again on each pass, so it follows the removals made
                // inside the loop.
                for( int i = 0; i < filter.getSize(); i++ ) {
                    VOList<Expr> subFilter = filter.getVOList().get( i );
                    List<Expr> subFilterEntries = subFilter.getVOList();
                    if( subFilterEntries == null || subFilterEntries.size() == 0 ) {
                        continue;
                    }
                    for( int j = 0; j < subFilterEntries.size(); j++ ) {
                        Expr expr = subFilterEntries.get( j );
                        // FieldVO.matches decides which expressions go; formula is cleared only
                        // when at least one is removed.
                        if( content.matches( expr.getField() ) ) {
                            // j-- after removing keeps the index on the element that shifted into
                            // the freed slot.
                            subFilterEntries.remove( j-- );
                            formula = null;
                        }
                    }

                    if( subFilterEntries.size() == 0 ) {
                        // A group left empty is dropped, and i-- keeps the index on the next
                        // group; e.g. removing field X from [[a,c],[b]] leaves [[b]].
                        filter.getVOList().remove( i-- );
                    }
                }
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty() {
        // Empty means the outer list is missing or the VOList reports itself empty.
        return filter == null || filter.isEmpty();
    }

}
