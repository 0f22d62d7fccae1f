/*
 * Parses a statement that opens with token types 410 and 411 and reads a selector with
 * RuleTable.valueRule. Branches follow, each introduced by 411 and holding either comma-separated
 * match values or a default marked by 402, and the statement must close with the pair 404 410.
 * Line breaks between the parts are enforced by requireLinebreak, which returns the position to
 * continue from. Branches whose body gives a null formula are dropped, and if every body is null
 * the token count is reported with a null formula instead of a BranchFormula.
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
 * This rules parses the Select-Case statement.
 * <p>
 * Example: "select 2 case 1: 5;case 2: 3;case else: 0;end select"
 */
public class SelectCaseRule extends Rule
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

        // The post-increment consumes the 411 token; on a mismatch kind is stepped back so that
        // the error points at the offending token.
        if( ( (Token)tokens.get( kind++ ) ).getType() != 411 )
        {
            kind--;
            throw FormulaParserException.create( "KeywordRequired", true, (Token)tokens.get( kind ), "case" );
        }

        // ignoreBranch stays true until some branch or default body gives a non-null formula, and
        // it decides whether a BranchFormula or null is returned.
        boolean ignoreBranch = true;
        BranchFormula branch = new BranchFormula( 1 );
        // numConditions also counts the values of branches dropped later, so it only sizes the
        // lists and decides whether flattening runs.
        int numConditions = 0;
        ArrayList<ArrayList<FormulaNode>> conditions = new ArrayList<ArrayList<FormulaNode>>();
        ArrayList<FormulaNode> values = new ArrayList<FormulaNode>();
        ParseResult selectValue = RuleTable.valueRule.parse( kind, context );
        if( selectValue == null )
        {
            throw FormulaParserException.create( "ValueRequired", true, (Token)tokens.get( kind ) );
        }
        kind += selectValue.getKind();
        kind = requireLinebreak( kind, context );

        Token token = (Token)tokens.get( kind );
        boolean hasElse = false;
        while( token.getType() == 411 )
        {
            kind++;
            if( ( (Token)tokens.get( kind ) ).getType() == 402 )
            {
                // A second default branch is rejected, while ordinary branches may repeat.
                if( hasElse )
                {
                    throw FormulaParserException.create( "CaseElseOnlyOnce", false, (Token)tokens.get( kind ) );
                }
                kind++; // set to begin of expression for the else case
                kind = requireLinebreak( kind, context );
                // Bodies are parsed with RuleTable.unaryRule. A non-null ParseResult with a null
                // formula still consumes its tokens but sets no default.
                ParseResult exp = RuleTable.unaryRule.parse( kind, context );
                if( exp == null )
                {
                    throw FormulaParserException.create( "ExpressionRequired", true, (Token)tokens.get( kind ) );
                }
                kind += exp.getKind();
                if( exp.getFormula() != null )
                {
                    ignoreBranch = false;
                    branch.setDefaultValue( exp.getFormula() );
                }
                hasElse = true;
            }
            else
            {
                // read the values for the current branch
                ArrayList<FormulaNode> branchCondition = new ArrayList<FormulaNode>();
                ParseResult val = RuleTable.caseValueRule.parse( kind, context );
                if( val == null )
                {
                    throw FormulaParserException.create( "ValueRequired", true, (Token)tokens.get( kind ) );
                }
                kind += val.getKind();
                branchCondition.add( val.getFormula() );
                numConditions++;
                token = (Token)tokens.get( kind );
                while( token.getType() == ',' )
                {
                    kind++;
                    ParseResult val2 = RuleTable.caseValueRule.parse( kind, context );
                    if( val2 == null )
                    {
                        throw FormulaParserException.create( "BoolExpressionRequired", false, (Token)tokens.get( kind ) );
                    }
                    kind += val2.getKind();
                    branchCondition.add( val2.getFormula() );
                    numConditions++;
                    token = (Token)tokens.get( kind );
                }
                // Either ';' or ':' may separate the value list from the body, and
                // requireLinebreak then moves kind to where the body starts.
                if( token.getType() != ';' && token.getType() != ':' )
                {
                    throw FormulaParserException.create( "LinebreakRequired", true, (Token)tokens.get( kind ) );
                }
                kind = requireLinebreak( kind, context );

                // read the expression for the current branch
                ParseResult exp = RuleTable.unaryRule.parse( kind, context );
                if( exp == null )
                {
                    throw FormulaParserException.create( "ExpressionRequired", true, (Token)tokens.get( kind ) );
                }
                kind += exp.getKind();
                // When the body has a null formula the branch's values are dropped with it, so
                // conditions and values stay parallel.
                if( exp != null && exp.getFormula() != null )
                {
                    ignoreBranch = false;
                    conditions.add( branchCondition );
                    values.add( exp.getFormula() );
                }
            }
            token = (Token)tokens.get( kind );
        }
        // The token just before the current one must be ';' or ':', so the last branch must be
        // ended before the closing keywords; the error is reported at the current token.
        token = (Token)tokens.get( kind - 1 );
        if( token.getType() != ';' && token.getType() != ':' )
        {
            throw FormulaParserException.create( "LinebreakRequired", true, (Token)tokens.get( kind ) );
        }
        // The closing pair is checked one token at a time, and each mismatch steps kind back so
        // that the error names the unexpected token.
        token = (Token)tokens.get( kind++ );
        if( token.getType() != 404 )
        {
            kind--;
            throw FormulaParserException.create( "KeywordRequired", true, (Token)tokens.get( kind ), "end select" );
        }
        token = (Token)tokens.get( kind++ );
        if( token.getType() != 410 )
        {
            kind--;
            throw FormulaParserException.create( "KeywordRequired", true, (Token)tokens.get( kind ), "end select" );
        }
        branch.setCondition( selectValue.getFormula() );
        if( numConditions > 0 )
        {
            ArrayList<FormulaNode> branchValues = new ArrayList<FormulaNode>( numConditions );
            ArrayList<FormulaNode> featureValues = new ArrayList<FormulaNode>( numConditions );
            // For the class comment's example, branches [1] and [2] with bodies 5 and 3 flatten to
            // conditions [1, 2] and values [5, 3], and 0 becomes the default.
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
        }
        if( ignoreBranch )
        {
            // With no usable body the full token count is still reported, so the consumed tokens
            // are accounted for, but no formula is produced.
            selectValue.update( kind - index, null );
            return selectValue;
        }
        else
        {
            // The location runs from the opening 410 token through the closing 410 token.
            branch.setLocation( new TextRange( (Token)tokens.get( index ), (Token)tokens.get( kind - 1 ) ) );
            selectValue.update( kind - index, branch );
            return selectValue;
        }
    }

}
