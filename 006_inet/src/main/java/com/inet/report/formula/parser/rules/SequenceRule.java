package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.ArgumentList;
import com.inet.report.formula.ast.Constant;
import com.inet.report.formula.ast.ParameterDeclarations;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.FormulaValueHelper;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Parses a sequence of statements:
 * <ul>
 * <li>Handle empty sequences: skip semicolons and check for EOF</li>
 * <li>Return a constant for empty sequences</li>
 * <li>Handle parameter declarations: check for token 350</li>
 * <li>Parse sequence with optional separator (semicolon)</li>
 * <li>Handle parameter declarations combined with expressions</li>
 * <li>Validate result and throw exception for unfinished formulas</li>
 * </ul>
 */
public class SequenceRule extends ParseRule {

    @Override
    public ParseResult parse( final int position, final ParserContext rctx ) throws FormulaException {
        List<Token> tokens = rctx.getTokens();

        // Handle empty sequences
        int basePosition = position;
        Token first;

        // Check for leading semicolons
        while( tokens.get( basePosition ).getType() == ';' ) {
            basePosition++;
        }

        first = tokens.get( basePosition );

        // If EOF, return constant
        if( first.getType() == 1000 ) {
            // A formula that is empty or only semicolons consumes zero tokens and yields a
            // constant.
            return new ParseResult( 0, new Constant( 2500, tokens.get( basePosition ).getPosition() ) );
        }

        // Handle parameter declarations
        ParameterDeclarations parameters = null;
        if( tokens.get( basePosition ).getType() == 350 ) {
            // Assumes parameterDeclarationRule never returns null once token 350 was seen; a null
            // result would throw here.
            ParseResult parameterResult = RuleRegistry.parameterDeclarationRule.parse( basePosition, rctx );
            parameters = (ParameterDeclarations)parameterResult.getNode();
            basePosition += parameterResult.getConsumed();
        }

        // Parse expression
        ParseResult mainExpressionResult = RuleRegistry.expressionRule.parse( basePosition, rctx );
        if( mainExpressionResult != null ) {
            basePosition += mainExpressionResult.getConsumed();
            ParseResult rightResult;
            Evaluable node = null;

            // Handle sequence separator
            while( tokens.get( basePosition ).getType() == ';' ) {
                basePosition++;

                // Skip empty statements
                if( tokens.get( basePosition ).getType() == 1000 || tokens.get( basePosition ).getType() == ';' ) {
                    continue;
                }

                // Get right expression
                rightResult = RuleRegistry.expressionRule.parse( basePosition, rctx );
                if( rightResult != null ) {
                    // Build result node
                    if( node == null ) {
                        node = new ArgumentList();
                        if( parameters != null ) {
                            ((ArgumentList)node).add( parameters );
                        }

                        ((ArgumentList)node).add( mainExpressionResult.getNode() );
                    }

                    ((ArgumentList)node).add( rightResult.getNode() );
                    basePosition += rightResult.getConsumed();
                } else {
                    break;
                }

            }

            // Create result node
            if( parameters != null && node == null ) {
                node = new ArgumentList();
                ((ArgumentList)node).add( parameters );
                ((ArgumentList)node).add( mainExpressionResult.getNode() );
            }

            if( node != null ) {
                // Without a list, the consumed count from the main expression already ends where
                // the sequence ends.
                mainExpressionResult.update( basePosition - position, node );
            }
            // else use the main expression result directly
        } else if( parameters != null ) {
            // If we have parameters but no expression, this is an error
            throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, tokens.get( basePosition ) );
        }

        // Validate result
        first = tokens.get( basePosition );
        // Any token left before end of input means the formula was not fully parsed; the error
        // spans to the last token.
        if( first.getType() != 1000 && first.getType() != 1000 ) {
            // EXCEPTION
            throw FormulaValueHelper
                .wrapFormulaException( FormulaParserException.create( ReportErrorCode.UnfinishedFormula, true, first ),
                    new SourcePosition( first, tokens.get( tokens.size() - 1 ) ) );
        }

        // May be null when no expression was found and there were no parameters.
        return mainExpressionResult;
    }

}
