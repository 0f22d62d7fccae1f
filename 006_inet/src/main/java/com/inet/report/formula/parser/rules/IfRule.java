/*
 * Parses an if construct that starts with a type 400 token and returns null for any other start.
 * Each loop pass reads one condition through ParseRules.expression and requires then. It then
 * reads the branch either as a multiline block, when a type 59 token follows then, or as an inline
 * statement. An elseif sets single, so the loop reads another condition and branch, while else or
 * end stops it. A chain without elseif yields an IF ConditionalNode with condition, then and
 * optional else values; a chain with elseif collects all conditions and then-values into a MULTIIF
 * node with an optional otherwise value.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.ConditionalNode;
import com.inet.report.formula.ast.Constant;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Parse an if statement in single line or multi line form, including elseif and else branches.
 */
public class IfRule extends ParseRule
{
    @Override
    public ParseResult parse( int start, ParserContext context0 ) throws FormulaException
    {
        List<Token> token = context0.getTokens();
        int position = start;
        // token0 starts as the opening if token and supplies the position of placeholder
        // constants; the multiline else path later reassigns it to the if after end.
        Token token0 = token.get( position++ );

        ConditionalNode node = null;
        List<Evaluable> nodes2 = null;
        List<Evaluable> thenValues = null;

        if( token0.getType() == 400 ) // if
        {
            ParseResult elseValue = null;
            // single stays true while an elseif has been read and another condition must follow,
            // and it drives the do-while loop.
            boolean single = false;
            do
            {
                ParseResult result = ParseRules.expression.parse( position, context0 );
                if( result == null )
                {
                    throw FormulaParserException.create( ReportErrorCode.BoolExpressionRequired, false, token.get( position ), new Object[0] );
                }
                int thenPosition = position + result.getConsumed();
                // thenPosition is advanced past the checked token even when the check fails, so
                // the error steps back to report the token that is not then.
                if( token.get( thenPosition++ ).getType() != 401 ) // then
                {
                    throw FormulaParserException.create( ReportErrorCode.KeywordRequired, true, token.get( --thenPosition ), new Object[]{"then"} );
                }
                ParseResult thenValue;
                // A type 59 token right after then selects the multiline form; skipLineBreaks
                // moves past it before the block is parsed, and the block must be closed by else,
                // elseif or end if.
                if( token.get( thenPosition ).getType() == 59 )
                {
                    int blockStart = skipLineBreaks( thenPosition, context0 );
                    thenValue = ParseRules.multilineBlock.parse( blockStart, context0 );
                    if( thenValue == null )
                        throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, token.get( blockStart ), new Object[0] );
                    position = blockStart + thenValue.getConsumed();
                    // The keyword after the block is consumed before the switch, so each case
                    // starts at the token after it, and the default case steps back to report the
                    // unexpected token.
                    switch( token.get( position++ ).getType() )
                    {
                        case 402: // else
                        {
                            if( token.get( position ).getType() == 59 )
                                position = skipLineBreaks( position, context0 );
                            single = false;
                            // In the multiline form the else branch is also a block and must be
                            // followed by end and then if; single is cleared so the loop stops.
                            elseValue = ParseRules.multilineBlock.parse( position, context0 );
                            if( elseValue == null )
                            {
                                throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, token.get( position ), new Object[0] );
                            }
                            position += elseValue.getConsumed();
                            Token token1 = token.get( position++ );
                            if( token1.getType() != 404 )
                            {
                                throw FormulaParserException.create( ReportErrorCode.KeywordRequired, true, token1, new Object[]{"end"} );
                            }
                            token0 = token.get( position++ );
                            if( token0.getType() != 400 )
                            {
                                throw FormulaParserException.create( ReportErrorCode.KeywordRequired, true, token0, new Object[]{"if"} );
                            }
                            break;
                        }
                        case 403: // elseif
                            single = true;
                            break;
                        case 404: // end
                            // A lone end must be followed by if, and both tokens are consumed so
                            // position ends after the closing if.
                            if( token.get( position++ ).getType() != 400 )
                            {
                                throw FormulaParserException.create( ReportErrorCode.KeywordRequired, true, token.get( --position ), new Object[]{"if"} );
                            }
                            single = false;
                            break;
                        default:
                            throw FormulaParserException.create( ReportErrorCode.KeywordRequired, true, token.get( --position ), new Object[]{"end if", "else", "elseif"} );
                    }
                }
                else
                {
                    // Without a type 59 token the branch is an inline statement; a result that
                    // consumes zero tokens counts as missing, just like null.
                    thenValue = ParseRules.inlineStatement.parse( thenPosition, context0 );
                    if( thenValue == null || thenValue.getConsumed() == 0 )
                    {
                        throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, token.get( thenPosition ), new Object[0] );
                    }
                    position = thenPosition + thenValue.getConsumed();
                    // The token after an inline branch is consumed only when it is else or elseif;
                    // any other token ends the construct and stays unconsumed. For "if a then b
                    // else c" starting at 0, then is checked at 2, b ends at 4, else moves to 5
                    // and c ends at 6, so six tokens are consumed.
                    switch( token.get( position ).getType() )
                    {
                        case 402:
                            position++;
                            elseValue = ParseRules.inlineStatement.parse( position, context0 );
                            if( elseValue == null || elseValue.getConsumed() == 0 )
                            {
                                throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, token.get( position ), new Object[0] );
                            }
                            position += elseValue.getConsumed();
                            break;
                        case 403:
                            position++;
                            single = true;
                            break;
                        default:
                            single = false;
                            break;
                    }
                }
                // The plain IF node is built only when no elseif has been seen on this pass or an
                // earlier one.
                if( !single && nodes2 == null )
                {
                    node = new ConditionalNode( ConditionalNode.Kind.IF );
                    node.setCondition( result.getNode() );
                    // A branch whose node is null, such as an empty block, is replaced by a
                    // Constant of type 2400 at token0's position.
                    if( thenValue.getNode() != null )
                    {
                        node.setThenValue( thenValue.getNode() );
                    }
                    else
                        node.setThenValue( new Constant( 2400, token0.getPosition() ) );
                    if( elseValue != null )
                    {
                        node.setElseValue( elseValue.getNode() );
                    }
                }
                else
                {
                    // The MULTIIF node and both lists are created on the first pass that reaches
                    // this path, the pass ending in the first elseif; later passes append, so
                    // conditions and then-values stay paired by index.
                    if( node == null || nodes2 == null || thenValues == null )
                    {
                        node = new ConditionalNode( ConditionalNode.Kind.MULTIIF );
                        nodes2 = new ArrayList<Evaluable>();
                        thenValues = new ArrayList<Evaluable>();
                    }
                    nodes2.add( result.getNode() );

                    if( thenValue.getNode() != null )
                        thenValues.add( thenValue.getNode() );
                    else
                        thenValues.add( new Constant( 2400, token0.getPosition() ) );

                    // An inline else does not reset single, so after an elseif chain it is cleared
                    // here to end the loop, and the else branch becomes the otherwise value.
                    if( elseValue != null )
                    {
                        single = false;
                        if( elseValue.getNode() != null )
                            node.setOtherwiseValue( elseValue.getNode() );
                        else
                            node.setOtherwiseValue( new Constant( 2400, token0.getPosition() ) );
                    }
                }
            }
            while( single );
            // The lists are copied into arrays only after the loop, so the MULTIIF node receives
            // every pass's condition and branch at once.
            if( nodes2 != null && thenValues != null )
            {
                node.setThenValues( thenValues.toArray( new Evaluable[thenValues.size()] ) );
                node.setConditions( nodes2.toArray( new Evaluable[nodes2.size()] ) );
            }
            // The span runs from the start token to the last consumed token, and the consumed
            // count is position minus start.
            node.setPosition( new SourcePosition( token.get( start ), token.get( position - 1 ) ) );

            return new ParseResult( position - start, node );
        }
        else
            return null;
    }
}
