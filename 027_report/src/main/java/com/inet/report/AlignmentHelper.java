package com.inet.report;

/**
 * Utility class to access the alignment properties with or without conditional formulas
 *
 * @see GeneralProperties#getHorAlign()
 * @see GeneralProperties#getHorAlignFormula()
 */
public final class AlignmentHelper extends FormulaFieldValues
{

    /**
     * Gets the matching horizontal alignment value for the given {@link GeneralProperties}.
     *
     * @param viewer Viewer context.
     * @param property the property
     * @return The alignment value of the property, evaluated with its alignment formula
     */
    public static int getAlignment( ReportContext viewer, GeneralProperties property )
    {
        FormulaHelper horAlignFormula = property.getHorAlignFormula();
        // property must also be an Element, or the cast fails. The static alignment and the
        // element's field are passed to the formula evaluation.
        int alignment = evaluateInt( viewer, horAlignFormula, property.getHorAlign(),
                                     ( (Element)property ).getField() );
        return alignment;
    }
}
