/*
 * A FormulaRange that also records where in the formula source it was parsed, so it can take part
 * in the FormulaReference tree.
 */
package com.inet.report.formula;

import com.inet.report.FormulaRange;

import java.util.ArrayList;
import java.util.List;

public class IntervalNode extends FormulaRange implements FormulaReference
{

    private static final long serialVersionUID = -2546190796199506718L;
    private SourceSpan position;

    /**
     * lncl and rincl go to FormulaRange unchanged; the second constructor also passes a suffix.
     */
    public IntervalNode(Object start, Object stop, boolean lncl, boolean rincl, SourceSpan position)
    {
        super(start, stop, lncl, rincl);
        this.position = position;
    }

    public IntervalNode(Object start, Object stop, String suffix, boolean lncl, boolean rincl, SourceSpan position)
    {
        super(start, stop, suffix, lncl, rincl);
        this.position = position;
    }

    @Override
    public SourceSpan getPosition()
    {
        return position;
    }

    @Override
    public void setPosition(SourceSpan position)
    {
        this.position = position;
    }

    @Override
    public FormulaReference[] getChildren()
    {
        // Lists only the bounds that are FormulaReferences, from-bound first, and returns null
        // rather than an empty array when neither bound is one.
        List<FormulaReference> ref = new ArrayList<>();
        if (getFrom() instanceof FormulaReference)
        {
            ref.add((FormulaReference)getFrom());
        }
        if (getTo() instanceof FormulaReference)
        {
            ref.add((FormulaReference)getTo());
        }
        if (ref.size() > 0)
        {
            return ref.toArray(new FormulaReference[ref.size()]);
        }
        return null;
    }

}
