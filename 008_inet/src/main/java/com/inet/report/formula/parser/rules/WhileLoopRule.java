/*
 * Parses do-loop and while-wend loops into a ForLoopNode, whose kind records where the condition
 * stands and whether it is while or until. A leading do token, type 422, leads to one of two
 * forms. If a type 430 or 431 token follows, the condition is at the top; otherwise the body comes
 * first and the condition follows the loop keyword. A leading type 430 token gives the while-wend
 * form. Every form parses its condition with RuleTable.comparisonRule and its body with
 * RuleTable.unaryRule, with requireLinebreak between them. An empty body leaves a null formula in
 * the result but still consumes every token of the loop, and any other first token yields null.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.ForLoopNode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.TextRange;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * <p>
 * Rule for the BASIC while-wend loop and the do-loop with a while or until condition at the top or at the bottom:
 * <ul>
 * <li>while 1 = 1
 * <li>... statements ...
 * <li>wend
 * </ul>
 */
public class WhileLoopRule extends Rule
{

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int offset, ParseContext context ) throws FormulaException
    {
        List<Token> tokens = context.getTokens();
        int pos = offset;

        Token first = tokens.get( pos++ );
        int type = first.getType();
        switch( type )
        {
            // Each inner case returns or throws, so this case never falls through into the
            // while-wend case.
            case 422:
                // do ... loop
                ForLoopNode node = new ForLoopNode( 0, first.toRange() );
                Token tDur;
                switch( ( tDur = tokens.get( pos ) ).getType() )
                {
                    case 430:
                    case 431:
                        // condition at the top: do while|until condition ... loop
                        pos++;
                        // Kind 0 marks a top while and 1 a top until, while the bottom forms use 2
                        // and 3.
                        if( tDur.getType() == 430 )
                        {
                            node.setKind( 0 );
                        }
                        else
                        {
                            node.setKind( 1 );
                        }
                        // The condition is parsed right after the while or until token, before the
                        // required line break.
                        ParseResult condition = RuleTable.comparisonRule.parse( pos, context );
                        if( condition == null )
                        {
                            throw FormulaParserException.create( "BoolExpressionRequired", false, tokens.get( pos ) );
                        }
                        pos += condition.getKind();
                        pos = requireLinebreak( pos, context );

                        ParseResult body = RuleTable.unaryRule.parse( pos, context );
                        if( body == null )
                        {
                            throw FormulaParserException.create( "ExpressionRequired", true, tokens.get( pos ) );
                        }
                        pos += body.getKind();

                        // The body must be closed by a type 432 token. pos steps back on failure,
                        // so the error is placed on the token found instead.
                        if( tokens.get( pos++ ).getType() != 432 )
                        {
                            pos--;
                            throw FormulaParserException.create( "KeywordRequired", true, tokens.get( pos ), new Object[] { "loop" } );
                        }

                        // Only a non-empty body gets the node. With an empty one, the loop is
                        // dropped from the tree, but its tokens are still counted.
                        if( body.getFormula() != null ) // body is not empty
                        {
                            node.setBody( body.getFormula() );
                            node.setCondition( condition.getFormula() );
                            node.setLocation( new TextRange( tokens.get( offset ), tokens.get( pos - 1 ) ) );
                            // The condition's ParseResult is reused as the return value, its count
                            // now spanning from do to loop.
                            condition.update( pos - offset, node );
                        }
                        else
                        {
                            condition.update( pos - offset, null );
                        }
                        return condition;
                    default:
                        // condition at the bottom: do ... loop while|until condition
                        pos = requireLinebreak( pos, context );

                        body = RuleTable.unaryRule.parse( pos, context );
                        if( body == null )
                        {
                            throw FormulaParserException.create( "ExpressionRequired", true, tokens.get( pos ) );
                        }
                        pos += body.getKind();

                        if( tokens.get( pos++ ).getType() != 432 )
                        {
                            pos--;
                            throw FormulaParserException.create( "KeywordRequired", true, tokens.get( pos ), new Object[] { "loop" } );
                        }

                        // After loop, a type 430 or 431 token must follow to select kind 2 or 3.
                        // pos is moved back before throwing, so the error points at the token
                        // actually found.
                        int conditionType = tokens.get( pos++ ).getType();
                        if( conditionType != 430 && conditionType != 431 )
                        {
                            pos--;
                            throw FormulaParserException.create( "KeywordRequired", true, tokens.get( pos ), new Object[] { "while / until" } );
                        }
                        if( conditionType == 430 )
                        {
                            node.setKind( 2 );
                        }
                        else
                        {
                            node.setKind( 3 );
                        }

                        ParseResult prCond = RuleTable.comparisonRule.parse( pos, context );
                        if( prCond == null )
                        {
                            throw FormulaParserException.create( "BoolExpressionRequired", false, tokens.get( pos ) );
                        }
                        // pos is now past the condition, the last part of this form, so the count
                        // from offset covers the whole loop.
                        pos += prCond.getKind();

                        if( body.getFormula() != null ) // body is not empty
                        {
                            node.setBody( body.getFormula() );
                            node.setCondition( prCond.getFormula() );
                            prCond.update( pos - offset, node );
                            node.setLocation( new TextRange( tokens.get( offset ), tokens.get( pos - 1 ) ) );
                        }
                        else
                        {
                            prCond.update( pos - offset, null );
                        }
                        return prCond;
                }

            case 430:
                // while ... wend
                ForLoopNode node2 = new ForLoopNode( 0, first.toRange() );
                // pos is already past the while token, so the condition starts right after it.
                ParseResult prCond = RuleTable.comparisonRule.parse( pos, context );
                if( prCond == null )
                {
                    throw FormulaParserException.create( "BoolExpressionRequired", false, tokens.get( pos ) );
                }
                pos += prCond.getKind();

                pos = requireLinebreak( pos, context );

                ParseResult body = RuleTable.unaryRule.parse( pos, context );
                if( body == null )
                {
                    throw FormulaParserException.create( "ExpressionRequired", true, tokens.get( pos ) );
                }
                pos += body.getKind();

                if( tokens.get( pos++ ).getType() != 433 )
                {
                    pos--;
                    throw FormulaParserException.create( "KeywordRequired", true, tokens.get( pos ), new Object[] { "wend" } );
                }

                if( body.getFormula() != null ) // body is not empty
                {
                    node2.setKind( 0 );
                    node2.setBody( body.getFormula() );
                    node2.setCondition( prCond.getFormula() );
                    prCond.update( pos - offset, node2 );
                    node2.setLocation( new TextRange( tokens.get( offset ), tokens.get( pos - 1 ) ) );
                }
                else
                {
                    prCond.update( pos - offset, null );
                }
                return prCond;
            default:
                // Any other first token is not a loop this rule handles, and null lets the caller
                // try other rules.
                return null;
        }
    }

}
