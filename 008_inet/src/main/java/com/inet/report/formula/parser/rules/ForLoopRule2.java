/*
 * Parses a counted loop from a fixed token sequence. It reads a type-420 token, an identifier
 * resolved to a Variable through the context, a type-708 token and a start expression. Then come a
 * type-500 token, an end expression, an optional type-421 token with a step expression, a type-422
 * token and a body. The start comes from ExpressionRules.comparisonRule, while the end, step and
 * body come from ExpressionRules.powerRule, each advancing tIdx by its token count. Once the
 * leading token matches, any missing part throws instead of returning null, and the parts are
 * stored in a ForLoopNode.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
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
 * A for loop expression has
 * <p>for &lt;var&gt; &lt;assign&gt; &lt;expression&gt; to &lt;expression&gt; do &lt;expression&gt;</p>
 * <p>or</p>
 * <p>for &lt;var&gt; &lt;assign&gt; &lt;expression&gt; to &lt;expression&gt; step &lt;expression&gt; do &lt;expression&gt;</p>
 */
public class ForLoopRule2 extends Rule
{
    /**
     * Parse 'for' loop expressions
     *
     * @param nTokenIdx the index of the starting token for this Rule
     * @param context the parse context
     * @return the ParseResult or <code>null</code>
     * @throws FormulaException some exception
     */
    @Override
    public ParseResult parse(int nTokenIdx, ParseContext context) throws FormulaException
    {
        List<Token> arrTokens = context.getTokens();

        // tIdx moves past each consumed token, while nTokenIdx stays on the leading token for the
        // location and the final count.
        int tIdx = nTokenIdx;

        // verify the for token
        if(arrTokens.get(tIdx++).getType() == 420)
        {
            Token identToken = arrTokens.get(tIdx++);
            // Any token type other than 301 is rejected as the loop variable.
            if(identToken.getType() != 301)
                throw FormulaParserException.create("IdentifierRequired",true, identToken);

            Variable variable = null;
            try {
                // A ReportException from resolving the variable is rethrown as a parser exception
                // at the identifier, keeping its message and error code.
                variable = context.resolveVariable(identToken, false);
            } catch (ReportException ex) {
                throw FormulaParserException.create(ex.getMessage(),false, identToken,ex.getErrorCode());
            }

            // Because of the post-increment, the token just checked is at tIdx - 1, which is why
            // the error reports that token.
            if(arrTokens.get(tIdx++).getType() != 708)
                throw FormulaParserException.create("TokenMismatch",false, arrTokens.get(tIdx - 1), context.getTokenizer().getTokenName(708));


            ParseResult startExprParseResult = ExpressionRules.comparisonRule.parse(tIdx, context);
            
            // A missing start expression throws at the token where it should begin.
            if(startExprParseResult == null)
                throw FormulaParserException.create("ExpressionRequired",true, arrTokens.get(tIdx));
            tIdx += startExprParseResult.getKind();

            // verify the to token
            Token toToken = arrTokens.get(tIdx++);
            if(toToken.getType() != 500)
                throw FormulaParserException.create("KeywordRequired",true, toToken, "to");

            // The start uses comparisonRule, but the end, step and body use powerRule, so the
            // bounds are parsed by different rules.
            ParseResult endExprParseResult = ExpressionRules.powerRule.parse(tIdx, context);
            if(endExprParseResult == null)
                throw FormulaParserException.create("ExpressionRequired",true, toToken);
            tIdx += endExprParseResult.getKind();

            // optional step
            Token stepToken = arrTokens.get(tIdx);
            ParseResult stepExprParseResult = null;
            // The step token is only peeked, and tIdx advances only on a match, so without a step
            // the same token is checked next as the type-422 token.
            if(stepToken.getType() == 421)
            {
                // parse the step expression
                tIdx++;
                stepExprParseResult = ExpressionRules.powerRule.parse(tIdx, context);
                if(stepExprParseResult == null)
                    throw FormulaParserException.create("ExpressionRequired",true, stepToken);
                tIdx += stepExprParseResult.getKind();
            }


            // verify the do token
            Token doToken = arrTokens.get(tIdx++);
            if(doToken.getType() != 422)
                throw FormulaParserException.create("KeywordRequired",true, doToken, "do");

            // parse the body expression
            ParseResult bodyExprParseResult = ExpressionRules.powerRule.parse(tIdx, context);
            if(bodyExprParseResult == null)
                throw FormulaParserException.create("ExpressionRequired",true, doToken);
            tIdx += bodyExprParseResult.getKind();

            // The location given to the constructor is the leading token only; it is widened to
            // the whole loop below.
            ForLoopNode forNode = new ForLoopNode( 2 , arrTokens.get(nTokenIdx).toRange());
            // populate forNode
            forNode.setVariable( variable );

            forNode.setStart(startExprParseResult.getFormula());
            forNode.setEnd(endExprParseResult.getFormula());
            forNode.setBody(bodyExprParseResult.getFormula());
            forNode.setVariable(variable);
            // tIdx - 1 is the body's last token, so the range spans from the leading token to the
            // end of the body.
            forNode.setLocation( new TextRange(arrTokens.get(nTokenIdx), arrTokens.get(tIdx-1)) );

            if (stepExprParseResult != null)
            {
                forNode.setStep(stepExprParseResult.getFormula());
            }
            else
            {
                // With no step given, a constant 1 with type argument 6 is used, located at the
                // leading token.
                forNode.setStep(new ConstantNode(1, 6, arrTokens.get(nTokenIdx).toRange()));
            }

            // The body's result object is reused, and its count becomes the whole loop: a leading
            // token at 10 and a final tIdx of 22 give 12.
            bodyExprParseResult.update( tIdx - nTokenIdx, forNode);
            return bodyExprParseResult;
        }
        // Returns null only when the first token is not type 420.
        return null;
    }
}
