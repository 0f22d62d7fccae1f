/*
 * Parses a case expression that starts with token type 410. It reads a selector expression, then
 * one or more branches introduced by token type 411, each with comma-separated match values, ':'
 * and a result expression, and then an optional default introduced by token type 412. Branches are
 * first collected per branch and are flattened into parallel condition and value arrays of a
 * BranchFormula only after the whole construct has parsed. The ParseResult of the selector is
 * reused to return the node and the token count.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.BranchFormula;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.TextRange;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * This rules parses a select expression with case branches of the form "value: expression" and an optional
 * default branch.
 */
public class CaseRule extends Rule
{
    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("rawtypes")
    public ParseResult parse( int index, ParseContext context ) throws FormulaException
    {
        List tokens = context.getTokens();
        int kind = index;
        if( ( (Token)tokens.get( kind ) ).getType() != 410 )
        {
            return null;
        }
        kind++;

        // One BranchFormula collects the selector, the flattened branches and the default.
        BranchFormula branch = new BranchFormula( 1 );
        int numConditions = 0;
        // conditions and values stay parallel: conditions.get(i) holds the match values of branch
        // i and values.get(i) holds its result.
        ArrayList<ArrayList<FormulaNode>> conditions = new ArrayList<ArrayList<FormulaNode>>();
        ArrayList<FormulaNode> values = new ArrayList<FormulaNode>();
        boolean hasElse = false;
        ParseResult selectValue = ExpressionRules.expressionRule.parse( kind, context );
        if( selectValue == null )
        {
            throw FormulaParserException.create( "ExpressionRequired", true, (Token)tokens.get( kind ) );
        }
        kind += selectValue.getKind();

        Token token = (Token)tokens.get( kind );
        while( token.getType() == 411 )
        {
            // read the values for the current branch
            kind++;
            ArrayList<FormulaNode> branchCondition = new ArrayList<FormulaNode>();
            ParseResult cond;
            // A value that starts with token type 713 is parsed with typedExpressionRule and any
            // other value with expressionRule; values after a comma are chosen the same way.
            if( ( (Token)tokens.get( kind ) ).getType() == 713 )
            {
                cond = ExpressionRules.typedExpressionRule.parse( kind, context );
            }
            else
            {
                cond = ExpressionRules.expressionRule.parse( kind, context );
            }

            if( cond == null )
            {
                throw FormulaParserException.create( "ExpressionRequired", true, (Token)tokens.get( kind ) );
            }
            kind += cond.getKind();
            branchCondition.add( cond.getFormula() );
            numConditions++;
            token = (Token)tokens.get( kind );
            while( token.getType() == ',' )
            {
                kind++;
                ParseResult val;
                if( ( (Token)tokens.get( kind ) ).getType() == 713 )
                {
                    val = ExpressionRules.typedExpressionRule.parse( kind, context );
                }
                else
                {
                    val = ExpressionRules.expressionRule.parse( kind, context );
                }
                if( val == null )
                {
                    // A missing value after a comma is reported as BoolExpressionRequired rather
                    // than ExpressionRequired.
                    throw FormulaParserException.create( "BoolExpressionRequired", true, (Token)tokens.get( kind ) );
                }
                kind += val.getKind();
                branchCondition.add( val.getFormula() );
                numConditions++;
                token = (Token)tokens.get( kind );
            }
            if( token.getType() != ':' )
            {
                // The expected token's name is taken from the active syntax, so the message shows
                // ':' as that syntax names it.
                throw FormulaParserException.create( "TokenMismatch", false, (Token)tokens.get( kind ), context.getSyntax().getTokenName( ':' ) );
            }
            kind++;

            // read the expression for the current branch
            ParseResult exp = ExpressionRules.expressionRule.parse( kind, context );
            if( exp == null )
            {
                throw FormulaParserException.create( "ExpressionRequired", true, (Token)tokens.get( kind ) );
            }
            kind += exp.getKind();
            conditions.add( branchCondition );
            values.add( exp.getFormula() );
            token = (Token)tokens.get( kind );
        }
        // optional default branch
        if( token.getType() == 412 )
        {
            // Only one default is read, and it must be followed by ':' and an expression.
            kind++;
            if( ( (Token)tokens.get( kind ) ).getType() != ':' )
            {
                throw FormulaParserException.create( "TokenMismatch", false, (Token)tokens.get( kind ), context.getSyntax().getTokenName( ':' ) );
            }
            kind++;
            ParseResult exp = ExpressionRules.expressionRule.parse( kind, context );
            if( exp == null )
            {
                throw FormulaParserException.create( "ExpressionRequired", true, (Token)tokens.get( kind ) );
            }
            kind += exp.getKind();
            branch.setDefaultValue( exp.getFormula() );
            hasElse = true;
        }
        // At least one branch is required: with only a default the error is CaseRequired at the
        // starting token, and with neither it is KeywordRequired at the current token.
        if( conditions.size() == 0 )
        {
            if( hasElse )
            {
                throw FormulaParserException.create( "CaseRequired", true, (Token)tokens.get( index ) );
            }
            throw FormulaParserException.create( "KeywordRequired", true, (Token)tokens.get( kind ), "case" );
        }
        branch.setCondition( selectValue.getFormula() );
        // numConditions counts every match value, so it sizes the flattened lists exactly.
        ArrayList<FormulaNode> branchValues = new ArrayList<FormulaNode>( numConditions );
        ArrayList<FormulaNode> featureValues = new ArrayList<FormulaNode>( numConditions );
        // Each match value is paired with the result of its branch, which is repeated once per
        // value; "case 1, 2: a case 3: b" gives conditions [1, 2, 3] and values [a, a, b].
        for( int i = 0; i < values.size(); i++ )
        {
            FormulaNode value = values.get( i );
            ArrayList<FormulaNode> branchCondition = conditions.get( i );
            ListIterator<FormulaNode> it = branchCondition.listIterator();
            while( it.hasNext() )
            {
                branchValues.add( it.next() );
                featureValues.add( value );
            }
        }
        branch.setConditions( branchValues.toArray( new FormulaNode[branchValues.size()] ) );
        branch.setValues( featureValues.toArray( new FormulaNode[featureValues.size()] ) );
        // kind - 1 is the last token of the default or of the final branch expression.
        branch.setLocation( new TextRange( (Token)tokens.get( index ), (Token)tokens.get( kind - 1 ) ) );
        // The count covers everything from the 410 token through the last expression.
        selectValue.update( kind - index, branch );
        return selectValue;
    }

}
