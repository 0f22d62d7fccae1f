/*
 * Parses a for-next loop into a ForLoopNode. The parts must come in this order: the loop variable,
 * a start value from RuleTable.valueRule after the "=" token, an end value and an optional step
 * from RuleTable.comparisonRule, a line break, a body from RuleTable.unaryRule, and the next
 * keyword with an optional repeat of the variable. Once the for keyword is seen, any missing part
 * throws a FormulaParserException placed on the token found instead. Any other first token gives
 * null. The body's ParseResult is returned, updated with the whole loop's token count and node.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.ConstantNode;
import com.inet.report.formula.ForLoopNode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.TextRange;
import com.inet.report.formula.Variable;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * Rule for the BASIC for-next loop:
 * 
 * <pre>
 *  for X=0 to 10
 *   ...
 *  next|X
 * </pre>
 */
public class ForLoopRule extends Rule
{

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int offset, ParseContext context ) throws FormulaException
    {
        List<Token> tokens = context.getTokens();
        int pos = offset;

        Token tDur = tokens.get( pos++ );
        // 420 is the "for" keyword
        if( tDur.getType() == 420 )
        {
            tDur = tokens.get( pos++ );
            // The loop variable must be a token of type 301, or IdentifierRequired is thrown.
            if( tDur.getType() != 301 )
            {
                throw FormulaParserException.create( "IdentifierRequired", true, tDur );
            }
            Variable var = null;
            // The resolved Variable is kept, so the optional name after next can be compared with
            // it.
            var = context.resolveVariable( tDur, false );

            tDur = tokens.get( pos++ );
            if( tDur.getType() != 61 )
            {
                throw FormulaParserException.create( "TokenMismatch", false, tDur, new Object[] { "=" } );
            }

            //try to parse start formula
            ParseResult prFrom = RuleTable.valueRule.parse( pos, context );
            if( prFrom == null )
            {
                throw FormulaParserException.create( "ValueRequired", true, tokens.get( pos ) );
            }
            // Each sub-result's getKind() count moves pos past the tokens it consumed.
            pos += prFrom.getKind();

            //try to parse to formula
            tDur = tokens.get( pos++ );
            // A token of type 500 must follow the start value, and the error names "to" as
            // expected.
            if( tDur.getType() != 500 )
            {
                throw FormulaParserException.create( "KeywordRequired", true, tDur, new Object[] { "to" } );
            }
            ParseResult prTo = RuleTable.comparisonRule.parse( pos, context );
            if( prTo == null )
            {
                throw FormulaParserException.create( "ValueRequired", true, tokens.get( pos ) );
            }
            pos += prTo.getKind();

            //check if next token is step and following value
            ParseResult prStep = null;
            // This token is only peeked at: pos moves on only when it is the step token, type 421.
            tDur = tokens.get( pos );
            if( tDur.getType() == 421 )
            {
                pos++;
                prStep = RuleTable.comparisonRule.parse( pos, context );
                if( prStep == null )
                {
                    throw FormulaParserException.create( "ValueRequired", true, tokens.get( pos ) );
                }
                pos += prStep.getKind();
            }
            // requireLinebreak returns the position after the required line break, and the body
            // starts there.
            pos = requireLinebreak( pos, context );

            //parse for body
            ParseResult prBody = RuleTable.unaryRule.parse( pos, context );

            if( prBody == null )
            {
                // The error is placed on tDur, the token read just after the end value.
                throw FormulaParserException.create( "ExpressionRequired", true, tDur );
            }

            pos += prBody.getKind();

            //try to parse next token
            tDur = tokens.get( pos++ );
            if( tDur.getType() != 424 )
            {
                // pos is stepped back, so the error is placed on the token standing where next was
                // expected.
                pos--;
                throw FormulaParserException.create( "KeywordRequired", true, tokens.get( pos ), new Object[] { "next" } );
            }

            //Optionally try to parse the same variable again
            tDur = tokens.get( pos );
            if( tDur.getType() == 301 )
            {
                Variable var2 = null;
                var2 = context.resolveVariable( tDur, false );
                // The comparison is by identity: both names must resolve to the same Variable
                // object, else LoopVarNotEqual is thrown.
                if( var != var2 )
                {
                    throw FormulaParserException.create( "LoopVarNotEqual", false, tDur, new Object[] { tDur.getText() } );
                }
                pos++;
            }

            Token forToken = tokens.get( offset );
            ForLoopNode node = new ForLoopNode( 2, forToken.toRange() );
            node.setVariable( var );
            node.setFrom( prFrom.getFormula() );
            node.setTo( prTo.getFormula() );
            // An empty body is replaced by a ConstantNode on the for token's range, so the node
            // always has a body.
            if( prBody.getFormula() != null )
            {
                node.setBody( prBody.getFormula() );
            }
            else
            {
                node.setBody( new ConstantNode( 2400, forToken.toRange() ) );
            }
            node.setVariable( var );
            if( prStep != null )
            {
                node.setStep( prStep.getFormula() );
            }
            else
            {
                // With no step clause, the step defaults to the Integer 1.
                node.setStep( new ConstantNode( new Integer( 1 ), 6, forToken.toRange() ) );
            }
            // The location spans from the for token to the last consumed token, which is the next
            // keyword or the repeated variable.
            node.setLocation( new TextRange( tokens.get( offset ), tokens.get( pos - 1 ) ) );

            // Count example: a loop that starts at offset 10 and whose last token is at 24 leaves
            // pos at 25, so 15 tokens are reported.
            prBody.update( pos - offset, node );
            return prBody;
        }
        return null;
    }

}
