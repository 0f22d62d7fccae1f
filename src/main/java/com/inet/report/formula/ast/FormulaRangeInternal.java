package com.inet.report.formula.ast;

import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.IFormulaRunner;
import com.inet.report.formula.Position;

import java.util.ArrayList;
import java.util.List;

/**
 * A internal class which extends the public {@link FormulaRange} with {@link EvaluableInternal} interface.
 *
 */
public class FormulaRangeInternal extends FormulaRange implements EvaluableInternal {

    private static final long serialVersionUID = -2546190796199506718L;

    private Position position;

    /**
     * @param fromObj from this object (see {@link FormulaRange})
     * @param toObj to this object (see {@link FormulaRange})
     * @param fromOpen is open left bound
     * @param toOpen is open right bound
     * @param position the position of the AST
     */
    public FormulaRangeInternal( Object fromObj,
                                 Object toObj,
                                 boolean fromOpen,
                                 boolean toOpen,
                                 Position position ) {

        super(fromObj, toObj, fromOpen, toOpen);
        this.position = position;
    }

    /**
     * @param fromObj see {@link FormulaRange}
     * @param toObj see {@link FormulaRange}
     * @param description see {@link FormulaRange}
     * @param fromOpen see {@link FormulaRange}
     * @param toOpen see {@link FormulaRange}
     * @param position the position of the AST
     */
    public FormulaRangeInternal(
                                 Object fromObj,
                                 Object toObj,
                                 String description,
                                 boolean fromOpen,
                                 boolean toOpen,
                                 Position position ) {

        super(fromObj, toObj, description, fromOpen, toOpen);
        this.position = position;
    }

    /**
     * @see EvaluableInternal#getPosition()
     *
     */
    @Override
    public Position getPosition() {

        return position;
    }

    /**
     * @see EvaluableInternal#getParameters()
     *
     */
    @Override
    public EvaluableInternal[] getParameters() {

        // Only bounds that are themselves AST nodes count as parameters; plain constant bounds are
        // left out.
        List<EvaluableInternal> parameters = new ArrayList<EvaluableInternal>();
        if (getFrom() instanceof EvaluableInternal) {
            parameters.add((EvaluableInternal)getFrom());
        }
        if (getTo() instanceof EvaluableInternal) {
            parameters.add((EvaluableInternal)getTo());
        }
        if (parameters.size() > 0) {
            return parameters.toArray(new EvaluableInternal[parameters.size()]);
        }
        // An empty result is returned as null, matching the other nodes that have no parameters.
        return null;
    }

    /**
     * @see EvaluableInternal#setPosition(Position)
     *
     */
    @Override
    public void setPosition( Position position ) {
        this.position = position;
    }

    /**
     * @see com.inet.report.formula.Evaluable#toSql(com.inet.report.formula.IFormulaRunner,
     *      com.inet.report.database.sql.SqlSyntax, boolean, boolean)
     *
     */
    @Override
    public String toSql( final IFormulaRunner runner,
                         final SqlSyntax syntax,
                         final boolean usePlaceholder,
                         final boolean isCondition ) throws ReportException {
        try {
            return super.toSql(runner, syntax, usePlaceholder, isCondition);
        } catch (FormulaException e) {
            // The inherited translation reports no source position, so this range's position is
            // attached before rethrowing.
            e.setPosition(getPosition());
            throw e;
        }
    }
}
