/*
 * Warns when a formula field's value type has the array bit 0x100 set and the formula is used by a
 * field element or by a field part inside a text. checkField casts each field to FormulaField,
 * relying on receiving only formula fields. It walks the formula's reference holders and returns a
 * warning for the first holder of either kind, attached to that element or to the enclosing Text.
 * getFieldType returns 1 to the base class that drives the walk.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.DefaultProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarning.Severity;
import com.inet.problemfinder.i18n.ProblemFinderMessages;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.FieldPart;
import com.inet.report.FormulaField;
import com.inet.report.ReferencingObject;
import com.inet.report.Text;

/**
 * Check for formula fields that return an array as value.
 * 
 * 
 */
public class FormulaArrayRule extends AbstractRuleField
{

    /**
     * {@inheritDoc}
     */
    @Override
    protected ProblemFinderWarning checkField( Engine report, Field field )
    {
        FormulaField ff = (FormulaField)field;
        // 0x100 marks an array value type
        if( (ff.getValueType() & 0x100) > 0 )
        {
            // Holders are scanned in order, and other holder kinds are skipped. The first
            // FieldElement or FieldPart ends the scan, so a formula used in many places yields one
            // warning at most, and a formula with no such holder yields none.
            for( ReferencingObject ho : ff.getReferenceHolders() )
            {
                if( ho instanceof FieldElement )
                {
                    String name = ff.getName();
                    String warningMessage = ProblemFinderMessages.formatMessage( "ProblemFinder.Rule.FormulaArray.warn", name ); //$NON-NLS-1$
                    DefaultProblemFinderWarning warn = new DefaultProblemFinderWarning( ho, Severity.WARNING, this, warningMessage,
                                                                                        name );
                    return warn;
                }
                else if( ho instanceof FieldPart )
                {
                    // A FieldPart is not itself the reported object. The warning goes to the Text
                    // that owns the part's paragraph.
                    Text text = ((FieldPart)ho).getParentParagraph().getText();
                    String name = ff.getName();
                    String warningMessage = ProblemFinderMessages.formatMessage( "ProblemFinder.Rule.FormulaArray.warn", name ); //$NON-NLS-1$
                    DefaultProblemFinderWarning warn = new DefaultProblemFinderWarning( text, Severity.WARNING, this, warningMessage,
                                                                                        name );
                    return warn;
                }
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * 
     */
    @Override
    public int getFieldType()
    {
        // This returns the fixed field type 1, and checkField's cast to FormulaField depends on
        // it.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel()
    {
        return ProblemFinderMessages.getMessage( "ProblemFinder.Rule.FormulaArray.label" );//$NON-NLS-1$
    }

}
