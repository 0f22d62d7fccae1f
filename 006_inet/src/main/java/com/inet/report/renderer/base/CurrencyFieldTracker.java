/*
 * Keeps one CurrencyFieldLayout per qualifying currency field element and applies it when a
 * section is formatted. collectSection must see a section before formatSection can do anything for
 * it, because formatSection only looks up layouts created during collection. Elements are matched
 * by identity, so collecting the same section twice adds no duplicates.
 */
package com.inet.report.renderer.base;

import com.inet.report.Element;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.Fields;
import com.inet.report.ReportContext;
import com.inet.report.Section;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the currency field elements of sections and applies their currency layout when a section is formatted.
 */
public class CurrencyFieldTracker implements SectionListener {

    /**
     * Searched linearly by element identity; entries are only ever added, never removed.
     */
    private List<CurrencyFieldLayout> fieldLayouts = new ArrayList<>();

    private final FieldLayoutFactory layoutFactory;

    CurrencyFieldTracker(FieldLayoutFactory layoutFactory) {
        this.layoutFactory = layoutFactory;
    }

    public CurrencyFieldTracker(ReportContext context, Fields fields) {
        this(new FieldLayoutFactory(context, fields));
    }

    /**
     * Field elements without a collected layout, including non-currency fields, are left
     * unchanged.
     */
    @Override
    public void formatSection(Section section) {
        for (Element elem : section.getElements()) {
            if (elem instanceof FieldElement) {
                FieldElement el = (FieldElement)elem;
                CurrencyFieldLayout fieldLayout = findLayout(el);
                if (fieldLayout != null) {
                    fieldLayout.applyCurrencyLayout();
                }
            }
        }
    }

    private CurrencyFieldLayout findLayout(FieldElement el) {
        for (CurrencyFieldLayout cl : fieldLayouts) {
            if (cl.getFieldElement() == el) {
                return cl;
            }
        }
        return null;
    }

    @Override
    public void collectSection(Section section) {
        for (Element elem : section.getElements()) {
            if (isCurrencyElement(elem) && findLayout((FieldElement)elem) == null) {
                CurrencyFieldLayout fieldLayout = layoutFactory.create((FieldElement)elem, section);
                fieldLayouts.add(fieldLayout);
            }
        }
    }

    /**
     * A field element qualifies only if its field is non-null with value type 6 or 7, its number
     * format type is 2 or has a formula, and its symbol type is 1 or comes from a non-empty
     * formula.
     */
    boolean isCurrencyElement(Element elem) {
        if (elem instanceof FieldElement) {
            Field field = elem.getField();
            if (field != null && (field.getValueType() == 6 || field.getValueType() == 7)) {
                if (((FieldElement)elem).getNumberFormatType() != 2
                    && ((FieldElement)elem).getNumberFormatTypeFormula() == null) {
                    return false;
                }
                if (((FieldElement)elem).getCurrencySymbolType() == 1
                    || (((FieldElement)elem).getCurrencySymbolTypeFormula() != null
                        && ((FieldElement)elem).getCurrencySymbolTypeFormula().getFormula() != null
                        && ((FieldElement)elem).getCurrencySymbolTypeFormula().getFormula().length() > 0)) {
                    return true;
                }
            }
        }
        return false;
    }

}
