/*
 * Parses a type-40 token, one operand from RuleTable.notNullRule and a closing type-41 token. It
 * then folds any following RuleTable.argumentRule results into code-134 Operations. An immediately
 * closed pair yields a ConstantNode with a null value and type 2400 and a count of 2. Once the
 * opening token matches, a missing operand or closing token throws; a start other than type 40
 * returns null.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.ConstantNode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.LocatedFormula;
import com.inet.report.formula.Operation;
import com.inet.report.formula.TextRange;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * A parenthesized expression has the form ( &lt;notNullRule&gt; )
 * <p/>
 * It is RuleTable#parenthesizedRule
 */
public class ParenthesizedRule extends Rule
{
    /**
     * Parse arguments, returns the parse result.
     *
     * @param nTokenIdx the index of the starting token for this Rule
     * @param context the parse context
     * @return the ParseResult or <code>null</code>
     */
    @Override
    public ParseResult parse( int nTokenIdx, ParseContext context ) throws FormulaException
    {
        ParseResult parseResult;
        List<Token> arrTokens = context.getTokens();
        int nStartIdx = nTokenIdx;

        if( arrTokens.get( nTokenIdx ).getType() == 40 )
        {
            nTokenIdx++;

            if( arrTokens.get( nTokenIdx ).getType() == 41 )
            {
              // empty
              return new ParseResult( 2, new ConstantNode( null, 2400, arrTokens.get( nTokenIdx ).toRange() ) );
            }
            // Only one operand is accepted inside, so any token other than type 41 after it causes
            // a TokenMismatch naming ')'.
            parseResult = RuleTable.notNullRule.parse( nTokenIdx, context );
            if( parseResult != null )
            {
                nTokenIdx += parseResult.getKind();

                FormulaNode formulaNode = parseResult.getFormula();

                if( arrTokens.get( nTokenIdx ).getType() == 41 )
                {
                    nTokenIdx++;
                }
                else
                {
                    throw FormulaParserException.create("TokenMismatch", false, arrTokens.get(nTokenIdx), ")");
                }
                // The location is widened before any argument is applied, so it covers only the
                // parenthesized part including both parentheses.
                if( formulaNode != null && formulaNode instanceof LocatedFormula )
                {
                    ((LocatedFormula) formulaNode).setLocation( new TextRange( arrTokens.get( nStartIdx ), arrTokens.get( nTokenIdx - 1 ) ) );
                }
                ParseResult argumentResult = RuleTable.argumentRule.parse(nTokenIdx, context);
                while (argumentResult != null)
                {
                    Token pos1 = arrTokens.get( nTokenIdx);
                    // The argument becomes the left operand with the current node on the right,
                    // and the range ends at the argument's first token: for ( x ) at tokens 0 to 2
                    // and an argument at 3, it spans 0 to 3.
                    formulaNode = new Operation( 134, argumentResult.getFormula(), formulaNode, new TextRange(arrTokens.get(nStartIdx), pos1) );
                    
                    nTokenIdx += argumentResult.getKind();
                    
                    argumentResult = RuleTable.argumentRule.parse(nTokenIdx, context);
                }
                // The count runs from the opening token through the last argument.
                parseResult.update( nTokenIdx - nStartIdx, formulaNode );
            }
            else
            {
                throw FormulaParserException.create("ValueRequired", true, arrTokens.get(nTokenIdx));
            }
            return parseResult;
        }
        
        return null;
    }
    
}
