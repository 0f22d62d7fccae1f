/*
 * Parses an if statement in one of two layouts, chosen by the token after "then". When a type 59
 * token follows, a line break is required, the branch is parsed with RuleTable.unaryRule, and it
 * must be closed by "elseif", "else ... end if" or "end if". Otherwise the branch is a single
 * factorRule value, optionally followed by "else" and a value, or by "elseif". Each "elseif"
 * repeats the loop for another condition. Without any elseif the result is a BranchFormula(0) with
 * condition, then and else parts; with an elseif the result is a BranchFormula(2) holding
 * condition and value arrays and an optional default. A first token other than "if" returns null.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.BranchFormula;
import com.inet.report.formula.ConstantNode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.TextRange;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.ArrayList;
import java.util.List;

/**
 * Parse if..then[..elseif..then] else..[end if] operation
 */
public class IfElseRule extends Rule
{

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int pos, ParseContext ctx ) throws FormulaException
    {
        List<Token> tokens = ctx.getTokens();
        // j is the running cursor; pos stays at the "if" token for the final location and length.
        int j = pos;
        Token tmp = tokens.get( j++ );
        BranchFormula formula = null;
        List<FormulaNode> cond = null;
        List<FormulaNode> vals = null;
        // "if"
        if( tmp.getType() != 400 )
        {
            return null;
        }
        boolean elseIf = false;
        Token cur = null;
        ParseResult val = null;
        ParseResult valueResult = null;
        // Each pass parses one condition and value pair, and elseIf decides whether another pair
        // follows.
        do
        {
            ParseResult condition = RuleTable.expressionRule.parse( j, ctx );
            if( condition == null )
            {
                throw FormulaParserException.create( "BoolExpressionRequired", false, tokens.get( j ) );
            }
            j = j + condition.getKind();

            // "then"
            if( tokens.get( j++ ).getType() != 401 )
            {
                // Steps back so the error points at the token that should have been "then".
                j--;
                throw FormulaParserException.create( "KeywordRequired", true, tokens.get( j ), "then" );
            }

            cur = tokens.get( j );
            if( cur.getType() == 59 )
            {
                // The cursor continues from the position requireLinebreak returns.
                j = requireLinebreak( j, ctx );

                valueResult = RuleTable.unaryRule.parse( j, ctx );
                if( valueResult == null )
                {
                    throw FormulaParserException.create( "ExpressionRequired", true, tokens.get( j ) );
                }
                j += valueResult.getKind();
                // The closing keyword is consumed by this read, so each case starts at the token
                // after it.
                switch( tokens.get( j++ ).getType() )
                {
                    case 403:
                        // else if case
                        elseIf = true;
                        // The elseif token is already consumed, so the next pass starts directly
                        // at its condition.
                        break;
                    case 402:
                        // else
                        if( tokens.get( j ).getType() == 59 )
                        {
                            // A type 59 token after "else" gets the same line break handling as
                            // one after "then".
                            j = requireLinebreak( j, ctx );
                        }
                        elseIf = false;
                        val = RuleTable.unaryRule.parse( j, ctx );
                        if( val == null )
                        {
                            throw FormulaParserException.create( "ExpressionRequired", true, tokens.get( j ) );
                        }
                        j = j + val.getKind();
                        cur = tokens.get( j++ );
                        if( cur.getType() != 404 )
                        {
                            throw FormulaParserException.create( "KeywordRequired", true, cur, "end" );
                        }
                        // An else branch in the block form must end with "end if"; tmp then holds
                        // that closing "if" token, and placeholder constants later take their
                        // range from it.
                        tmp = tokens.get( j++ );
                        if( tmp.getType() != 400 )
                        {
                            throw FormulaParserException.create( "KeywordRequired", true, tmp, "if" );
                        }
                        break;
                    case 404:
                        // end if
                        if( tokens.get( j++ ).getType() == 400 )
                        {
                            elseIf = false;
                        }
                        else
                        {
                            j--;
                            throw FormulaParserException.create( "KeywordRequired", true, tokens.get( j ), "if" );
                        }
                        break;
                    default:
                        // Steps back so the error is reported at the unexpected token.
                        j--;
                        throw FormulaParserException.create( "KeywordRequired", true, tokens.get( j ), "end if", "else", "elseif" );
                }
            }
            else
            {
                // The single-line form rejects a zero-length value as well as a null one.
                valueResult = RuleTable.factorRule.parse( j, ctx );
                if( valueResult == null || valueResult.getKind() == 0 )
                {
                    throw FormulaParserException.create( "ExpressionRequired", true, tokens.get( j ) );
                }
                j = j + valueResult.getKind();

                cur = tokens.get( j );
                switch( cur.getType() )
                {
                    // Unlike the block form, this case leaves elseIf unchanged; when the else
                    // follows an elseif, the merge step below clears it because val is now set.
                    case 402:
                        // else
                        j++;
                        val = RuleTable.factorRule.parse( j, ctx );
                        if( val == null || val.getKind() == 0 )
                        {
                            throw FormulaParserException.create( "ExpressionRequired", true, tokens.get( j ) );
                        }
                        j = j + val.getKind();
                        break;
                    case 403:
                        // else if
                        j++;
                        elseIf = true;
                        break;
                    // Any other token is not consumed, so the statement ends right after the
                    // value.
                    default:
                        elseIf = false;
                        break;
                }
            }

            // if any of the else's is here merge values and conditions
            if( elseIf || cond != null )
            {
                // there are consecutive if..else(if)
                if( formula == null )
                {
                    // Runs when this pass ends in elseif or an earlier pass already created the
                    // lists; the lists are created on the first such pass, and later passes only
                    // append to them.
                    formula = new BranchFormula( 2 );
                    cond = new ArrayList<FormulaNode>();
                    vals = new ArrayList<FormulaNode>();
                }
                cond.add( condition.getFormula() );
                if( valueResult.getFormula() != null )
                {
                    vals.add( valueResult.getFormula() );
                }
                else
                {
                    // A branch without a formula gets a placeholder constant of type 2400, so
                    // values stay aligned with conditions by index.
                    vals.add( new ConstantNode( 2400, tmp.toRange() ) );
                }
                // val is set only by an else, which closes the statement, so its formula becomes
                // the default and the loop ends.
                if( val != null )
                {
                    elseIf = false;
                    if( val.getFormula() != null )
                    {
                        formula.setDefaultValue( val.getFormula() );
                    }
                    else
                    {
                        formula.setDefaultValue( new ConstantNode( 2400, tmp.toRange() ) );
                    }
                }
            }
            else
            {
                // simple if then else or if then without else
                formula = new BranchFormula( 0 );
                formula.setCondition( condition.getFormula() );
                if( valueResult.getFormula() != null )
                {
                    formula.setThenPart( valueResult.getFormula() );
                }
                else
                {
                    formula.setThenPart( new ConstantNode( 2400, tmp.toRange() ) );
                }
                if( val != null )
                {
                    // The else part is stored as parsed, without the placeholder substitution used
                    // for the then part.
                    formula.setElsePart( val.getFormula() );
                }
            }
        }
        while( elseIf );

        // store arrays correctly
        if( cond != null )
        {
            // The lists become arrays only after the last pass; "if a then x elseif b then y else
            // z" yields conditions [a, b], values [x, y] and default z.
            formula.setValues( vals.toArray( new FormulaNode[vals.size()] ) );
            formula.setConditions( cond.toArray( new FormulaNode[cond.size()] ) );
        }
        // j - 1 is the last consumed token, so both the location and the length j - pos cover the
        // whole statement, including any "end if".
        formula.setLocation( new TextRange( tokens.get( pos ), tokens.get( j - 1 ) ) );
        return new ParseResult( j - pos, formula );
    }

}
