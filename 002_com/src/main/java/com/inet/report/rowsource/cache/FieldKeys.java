package com.inet.report.rowsource.cache;

import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.ReferenceHolderRegistry;
import com.inet.report.ReportException;
import com.inet.report.ReportRowSource;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * Collection of static helper methods for generating a key for all important report properties.
 */
public class FieldKeys {

    /**
     * Create a key for a grouping. This allows comparison of groups in different processings of a report.
     *
     * @param rowSource the {@link ReportRowSource}
     * @param groupNumber the number of the group
     * @return the key for the given group
     */
    public static String groupKey( ReportRowSource rowSource, int groupNumber ) {
        Group g = rowSource.getGroup( groupNumber );
        // The parts are joined with no separators. A group without a field gives the empty string.
        StringBuilder key = new StringBuilder();
        if( g.getField() != null ) {
            key.append( fieldKey( g.getField() ) );
            key.append( rowSource.getGroupStart( groupNumber ) );
            if( g.getHierarchicalGrouping() ) {
                // The parent field is part of the key only for hierarchical grouping.
                key.append( fieldKey( g.getParentField() ) );
            }
            key.append( g.getSectionWillBePrinted() );
        }

        return key.toString();
    }

    /**
     * Create a key for a sort field. This allows comparison of sort fields in different processings of a report.
     *
     * @param rowSource the {@link ReportRowSource}
     * @param sortFieldNumber the number of the sort field
     * @return the key for the given sort field
     * @throws ReportException if the fields of the report cannot be accessed
     */
    public static String sortKey( ReportRowSource rowSource, int sortFieldNumber ) throws ReportException {
        StringBuilder key = new StringBuilder();
        // The sort field's key comes first, followed by the sort direction for the same
        // index.
        key.append( fieldKey( rowSource.getEngine().getFields().getSortField( sortFieldNumber ) ) );
        key.append( rowSource.getEngine().getFields().getSortField( sortFieldNumber ).getSort() );
        return key.toString();
    }

    /**
     * Create a key for a field. This allows comparison of fields in different processings of a report.
     *
     * @param field the {@link Field}
     * @return the key for the given field.
     */
    public static String fieldKey( Field field ) {
        // Formula fields are keyed by their formula text and the texts of the formulas they
        // reference, not by name. Two formula fields with the same text therefore give the same
        // key.
        if( field instanceof FormulaField ) {
            return formulaKey( (FormulaField)field );
        } else if( field != null ) {
            return field.getName();
        }
        // A missing field gives the literal text "null", so such keys can still be compared.
        return "null";
    }

    /**
     * Recursive method collecting all involved formulas. Note that this method does not fill referenced variables.
     *
     * @param formulaList the already existing formula list
     * @param formula the formula to add
     */
    private static void collectFormulas( TreeSet<String> formulaList, FormulaField formula ) {
        // Already seen formula texts are skipped. This ends the recursion on cyclic references and
        // adds shared formulas only once.
        if( !formulaList.contains( formula.getFormula() ) ) {
            formulaList.add( formula.getFormula() );
            // append references
            Iterator<ReferenceHolderRegistry> it = formula.getReferencedObjects().iterator();
            while( it.hasNext() ) {
                Object objRef = it.next();
                // Only referenced formula fields are followed. Other referenced objects add
                // nothing to the key.
                if( objRef instanceof FormulaField ) {
                    collectFormulas( formulaList, (FormulaField)objRef );
                }
            }
        }
    }

    /**
     * Create a key for a formula field. This allows comparison of formula fields in different processings of a report. All
     * referenced formulas will incorporated into the key.
     *
     * @param formula the {@link FormulaField}
     * @return the key for the given formula field
     */
    public static String formulaKey( FormulaField formula ) {
        StringBuilder key = new StringBuilder();
        if( formula == null || formula.isEmpty() ) {
            // formula is missing or empty
            return key.toString();
        }

        // The TreeSet sorts the texts, so the key does not depend on the order of references.
        // Texts "b" and "a" both give "(a)(b)".
        TreeSet<String> formulaList = new TreeSet<String>();

        // collect all formulas
        collectFormulas( formulaList, formula );

        // return a key with all formulas
        for( Iterator<String> it = formulaList.iterator(); it.hasNext(); ) {
            key.append( '(' ).append( it.next() ).append( ')' );
        }

        return key.toString();
    }
}
