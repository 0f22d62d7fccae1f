package com.inet.report.rowsource.cache;

import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.ReferencedObject;
import com.inet.report.ReportException;
import com.inet.report.RowSourceBase;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * Some utility methods for the cache
 * 
 * 
 */
public class CacheUtilities
{
    /**
     * get a global description of this group
     * 
     * @param original
     * @param index
     * @return group description
     */
    public static String getGroupDescription( RowSourceBase original, int index )
    {
        Group group = original.getGroup( index );
        StringBuilder sb = new StringBuilder();
        if( group.getField() != null )
        {
            // The field description comes first, then the sort order, then the parent field only
            // for hierarchical grouping, then the print flag. Any difference in these gives a
            // different string, so the cached data is not reused.
            sb.append( getFieldNameOrFormula( group.getField() ) );
            sb.append( original.getGroupSortOrder( index ) );
            if( group.getHierarchicalGrouping() )
            {
                sb.append( getFieldNameOrFormula( group.getParentField() ) );
            }
            // Whether the section is printed is part of the description, so two groups on the same
            // field that differ only here still give different keys.
            sb.append( group.getSectionWillBePrinted() );
        }
        return sb.toString();
    }

    /**
     * Create a description for this sort
     * 
     * @param original
     * @param index field index
     * @return the sort description
     * @throws ReportException
     */
    public static String getSortFieldDescription( RowSourceBase original, int index ) throws ReportException
    {
        StringBuilder sb = new StringBuilder();
        // The sort field is looked up in the engine's field list, but its order is read from the
        // row source at the same index.
        sb.append( getFieldNameOrFormula( original.getEngine().getFields().getSortField( index ) ) );
        sb.append( original.getSortOrder( index ) );
        return sb.toString();
    }

    /**
     * Create a description for this field
     * 
     * @param field the field
     * @return description of this field
     */
    public static String getFieldNameOrFormula( Field field )
    {
        // A formula field is described by its formula text and the formulas it references, not by
        // its name. Renaming a formula therefore keeps the description, while editing its text
        // changes it.
        if( field instanceof FormulaField )
        {
            return formulaToString( (FormulaField)field );
        }
        // A null field gives the literal text "null", so a missing field still adds something to
        // the description.
        return field != null ? field.getName() : "null";
    }

    /**
     * Create a description of a formula field
     * 
     * @param formulaField
     * @return FormulaField as String
     */
    public static String formulaToString( FormulaField formulaField )
    {
        StringBuilder result = new StringBuilder();
        // A null or empty formula gives an empty string, so it cannot be told apart from having no
        // formula.
        if( formulaField != null && !formulaField.isEmpty() )
        {
            // The set is sorted, so the result does not depend on reference order. Each formula
            // text appears once: "b" and "a" give "(a)(b)".
            TreeSet<String> list = new TreeSet<String>();
            toSet( list, formulaField );
            Iterator<String> iterator = list.iterator();
            while( iterator.hasNext() )
            {
                result.append( '(' ).append( iterator.next() ).append( ')' );
            }
        }
        return result.toString();
    }

    /**
     * add a FormulaField and all related fields to this set
     * 
     * @param set
     * @param formulaField
     */
    private static void toSet( TreeSet<String> set, FormulaField formulaField )
    {
        // This check stops the recursion on cycles. A formula already in the set is not visited
        // again, even when a different field has the same text.
        if( !set.contains( formulaField.getFormula() ) )
        {
            set.add( formulaField.getFormula() );
            Iterator<ReferencedObject> iterator = java.util.Arrays.asList( formulaField.getReferencedObjects() ).iterator();
            while( iterator.hasNext() )
            {
                ReferencedObject object = iterator.next();
                // Only formula references are followed. Other referenced objects add nothing to
                // the description.
                if( object instanceof FormulaField )
                {
                    toSet( set, (FormulaField)object );
                }
            }
        }
    }
}
