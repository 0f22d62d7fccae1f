package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvaluationContext;
import com.inet.report.formula.Expression;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.parser.ParseContext2;

/**
 * Formula-Option-Knoten
 *
 */
public class OptionNode extends FormulaNode {

    /**
     * Token the option represents, e.g. 'NULLS'
     */
    private ParseContext2 token;

    /**
     * Value the option is configured with, e.g. 0
     */
    private Object optionValue;

    /**
     * Create an Option node
     *
     * @param token the parsed token that is the identifier of the option
     * @param value the value of the option
     * @param location
     */
    public OptionNode( ParseContext2 token, Object value, SourceLocation location ) {
        super( location );
        this.token = token;
        this.optionValue = value;
    }

    @Override
    public void checkContext( EvaluationContext context, int formulaType ) throws ReportException {
        // nothing to check
    }

    @Override
    public Object eval( final EvaluationContext ctx ) throws ReportException {
        //register Options with context
        if( token.getType() == 432 && optionValue instanceof Number ) {
            int option = ((Number)optionValue).intValue();
            ctx.setNullBehavior( option );
        }
        if( token.getType() == 352 && optionValue instanceof Number ) {
            int option = ((Number)optionValue).intValue();
            ctx.setDebug( option );
        }

        // An option contributes no value to the formula.
        return null;
    }

    @Override
    public int getEvaluateTime( final EvaluationContext context ) throws ReportException {
        return 0;
    }

    @Override
    public int getValueType( final EvaluationContext context ) throws ReportException {
        return 0;
    }

    @Override
    FormulaNode copyNode() {
        // fixed
        return this;
    }

    @Override
    Expression simplify( EvaluationContext ctx ) throws ReportException {
        // fixed
        return this;
    }

    @Override
    public void setReferencing( EvaluationContext ctx ) throws ReportException {
        // fixed
    }

    @Override
    public String toSql( EvaluationContext ctx, SqlSyntax gen, boolean isPlaceholder, boolean isTopLevel ) throws ReportException {
        // An option has no SQL form, so conversion always fails.
        throw FormulaFunctions.createLocatedConversionError( getLocation() );
    }

    @Override
    public String toString() {
        // Prints like "OPTION NULLS 0".
        return "OPTION " + token.getText() + " " + optionValue;
    }

    @Override
    public ChildNode[] getChildren() {
        return null;
    }
}
