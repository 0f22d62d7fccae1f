package com.inet.report.formula.ast;

import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaEnvironment;
import com.inet.report.formula.FormulaException;

import java.util.ArrayList;
import java.util.List;

/**
 * a FormulaRange with the position.
 *
 */
public class PositionedRange extends FormulaRange implements FormulaElement {

    /**
     * Unlike the range bounds, the position can be reassigned through setPosition.
     */
    private FormulaEnvironment position;

    /**
     * Create a new FormulaRange.
     *
     * @param from the lower bound
     * @param to the upper bound
     * @param lowerConstraint the lower bounds constraint
     * @param upperConstraint the upper bounds constraint
     * @param position the position
     */
    public PositionedRange( Object from, Object to, boolean lowerConstraint, boolean upperConstraint, FormulaEnvironment position ) {
        super( from, to, lowerConstraint, upperConstraint );
        this.position = position;
    }

    /**
     * Create a new named FormulaRange.
     *
     * @param from the lower bound
     * @param to the upper bound
     * @param name the enumerated name. May be {@code null}
     * @param lowerConstraint the lower bounds constraint
     * @param upperConstraint the upper bounds constraint
     * @param position the position
     */
    public PositionedRange( Object from, Object to, String name, boolean lowerConstraint, boolean upperConstraint, FormulaEnvironment position ) {
        super( from, to, name, lowerConstraint, upperConstraint );
        this.position = position;
    }

    @Override
    public FormulaEnvironment getPosition() {
        return position;
    }

    @Override
    public void setPosition( FormulaEnvironment environment ) {
        position = environment;
    }

    /**
     * Only bounds that are themselves formula elements are children; null is returned rather than
     * an empty array when neither is.
     */
    @Override
    public FormulaElement[] getChildren() {
        List<FormulaElement> list = new ArrayList<>();
        if( getFrom() instanceof FormulaElement ) {
            list.add( (FormulaElement)getFrom() );
        }
        if( getTo() instanceof FormulaElement ) {
            list.add( (FormulaElement)getTo() );
        }
        if( list.size() > 0 ) {
            return list.toArray( new FormulaElement[list.size()] );
        }
        return null;
    }

    /**
     * Formula errors from the range conversion are tagged with this range's position before being
     * rethrown.
     */
    @Override
    public String toSql( EvalContext context, SqlSyntax syntax, boolean underSummary, boolean toBooleanSyntax ) throws ReportException {
        try {
            return super.toSql( context, syntax, underSummary, toBooleanSyntax);
        } catch( FormulaException e ) {
            e.setPosition( getPosition() );
            throw e;
        }
    }
}
