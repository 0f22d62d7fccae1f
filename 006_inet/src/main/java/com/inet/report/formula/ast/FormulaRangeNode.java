package com.inet.report.formula.ast;

import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;

import java.util.ArrayList;
import java.util.List;

/**
 * A node for a formula range. It extends the FormulaRange and implements the Node2 interface 
 * 
 */
public class FormulaRangeNode extends FormulaRange implements Node2{

    /**
     * FormulaRange has no source position. It is kept here so that SQL conversion errors point at
     * the range.
     */
    private SourcePosition position;

    /**
     * Instantiates this node
     * 
     * @param fromExpr the from expression
     * @param toExpr the to expression
     * @param loi if the lower bound is included
     * @param uoi if the upper bound is included
     * @param position the source position of this node
     */
    public FormulaRangeNode( Object fromExpr, Object toExpr, boolean loi, boolean uoi, SourcePosition position ) {
        // loi and uoi decide whether the lower and upper bounds are included.
        super( fromExpr, toExpr, loi, uoi );
        this.position = position;
    }
    
    /**
     * Instantiates this node
     * 
     * @param fromExpr the from expression
     * @param toExpr the to expression
     * @param longtype the range format
     * @param loi if the lower bound is included
     * @param uoi if the upper bound is included
     * @param position the source position of this node
     */
    public FormulaRangeNode( Object fromExpr, Object toExpr, String longtype, boolean loi, boolean uoi, SourcePosition position ) {
        super( fromExpr, toExpr, longtype, loi, uoi );
        this.position = position;
    }

    @Override
    public SourcePosition getPosition() {
        return position;
    }

    @Override
    public void setPosition( SourcePosition position ) {
        this.position = position;
    }

    /**
     * Only bounds that are themselves nodes are children; plain values are skipped.
     */
    @Override
    public Node2[] getChildNodes() {
        List<Node2> children = new ArrayList<>();
        if( getFrom() instanceof Node2 ) {
            children.add((Node2)getFrom());
        }
        if( getTo() instanceof Node2 ) {
            children.add((Node2)getTo());
        }
        // With no node bounds this returns null, not an empty array, like other leaf nodes.
        if(children.size()>0) {
            return children.toArray( new Node2[children.size()] );
        }
        return null;
    }
    
    @Override
    public String toSql( EvalContext formula, SqlSyntax syntax, boolean usePlaceholder, boolean definedArgument ) throws ReportException
    {
        try {
            // Only FormulaExceptions receive this node's position; other ReportExceptions pass
            // through unchanged.
            return super.toSql( formula, syntax, usePlaceholder, definedArgument );
        } catch( FormulaException fe ) {
            fe.setPosition( getPosition() );
            throw fe;
        }
    }


}
