package com.inet.report.rowsource.cache;

import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.ReferencedObject;
import com.inet.report.ReportException;
import com.inet.report.ReportSettings;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * Class to create Identifier from Objects. The Identifier are used to Identify Field nad Fieleinstances.
 */
public class CacheKeyBuilder {

    /**
     * Create Group identify text.
     *
     * @param report report
     * @param groupNo the group number
     * @return the text
     */
    public static String groupKey(ReportSettings report, int groupNo) {
        // Builds the key by joining the field text, sort order, parent field and print flag with
        // no separators. Returns an empty string when the group has no field.
        Group group = report.getGroup(groupNo);
        StringBuilder result = new StringBuilder();
        if (group.getField()!=null) {
            result.append(fieldName(group.getField()));
            result.append(report.getGroupSortOrder(groupNo));
            // The parent field is part of the key only for hierarchical grouping.
            if (group.getHierarchicalGrouping()) {
                result.append(fieldName(group.getParentField()));
            }
            result.append(group.getSectionWillBePrinted());
        }
        return result.toString();
    }

    /**
     * Create Sort identify text.
     *
     * @param report report
     * @param sortNo the sortNumber
     * @return the text
     * @throws ReportException error
     */
    public static String sortKey(ReportSettings report, int sortNo) throws ReportException {
        StringBuilder result = new StringBuilder();
        result.append(fieldName(report.getEngine().getFields().getSortField(sortNo)));
        // The quote separates the field text from the sort order.
        result.append('"');
        result.append(report.getSortOrder(sortNo));
        return result.toString();
    }

    /**
     * Get the name of a field. If the field is a FormulaField the formula is used. Otherwise the fieldname.
     *
     * @param field the field
     * @return the name
     */
    public static String fieldName(Field field) {
        if (field instanceof FormulaField) {
            return formulaText((FormulaField)field);
        } else {
            // A null field gives the text "null", so keys can still be built.
            return field != null ? field.getName() : "null";
        }
    }
    
    /**
     * Gets the formula as text. Use also the text of all other FormulaField used by this formula.
     * 
     * @param field the field
     * @return the result
     */
    public static String formulaText(FormulaField field) {
    	// Returns an empty string for a null or empty formula.
    	StringBuilder result = new StringBuilder();
		if (field != null && !field.isEmpty()) {
			// The TreeSet sorts the texts and removes duplicates. The key does not depend on the
			// order in which formulas are referenced. Example: formulas "b" and "a" give "(a)(b)".
			TreeSet<String> formulas = new TreeSet<String>();
			collectFormulas(formulas, field);
			Iterator<String> it = formulas.iterator();
			while (it.hasNext()) {
				result.append('(').append(it.next()).append(')');
			}
		}
		return result.toString();
    }
    
    private static void collectFormulas(TreeSet<String> formulas, FormulaField field) {
    	// Formulas already in the set are skipped. This ends recursion on shared or circular
    	// references and visits equal formula texts only once.
    	if (!formulas.contains(field.getFormula())) {
    		formulas.add(field.getFormula());
    		for(ReferencedObject object : field.getReferencedObjects()) {
    			if (object instanceof FormulaField) {
    				collectFormulas(formulas, (FormulaField)object);
    			}
    		}
    	}
    }

}
