/*
 * Parses an entire formula: an optional function header, the statements, a closing 'end function'
 * when a header is present, and then the end-of-formula token. Whether a header is expected
 * depends only on whether the context's function definition has a name. With a header, the result
 * pairs the parameter declarations and the statement tree in an ArgumentList; without one, the
 * statements' result is returned as is.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaValueHelper;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.ast.ArgumentList;
import com.inet.report.formula.ast.ParameterDeclarations;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Parse rule for a complete formula that consists of statements and perhaps formula function definitions.
 */
public class FormulaRule extends ParseRule {

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int index, ParserContext context ) throws FormulaException {
        final List<Token> tokens = context.getTokens();
        ParameterDeclarations params = null;
        boolean hasFunctionName = context.getFunctionDefinition().getName() != null;
        if( hasFunctionName ) {
            // A named function definition must begin with the 'function' keyword, so its absence
            // is an error here rather than a null result.
            if( tokens.get( index ).getType() != 350 ) {
                throw FormulaParserException.create( ReportErrorCode.TokenMismatch, false, tokens.get( index ), "function" );
            }
            ParseResult result = ParseRules.functionHeader.parse( index, context );
            // The cast relies on functionHeader producing ParameterDeclarations.
            params = (ParameterDeclarations)result.getEvaluable();
            index += result.getConsumed();
        }

        ParseResult result2 = ParseRules.statements.parse( index, context );
        // When there are no statements, the whole formula yields null, before any trailing checks.
        if( result2 == null ) {
            return result2;
        }
        // The pair is built only when both the parameters and a statement tree exist; otherwise
        // the statements' result stays unwrapped.
        if( params != null && result2.getEvaluable() != null ) {
            ArgumentList temp = new ArgumentList();
            temp.add( params );
            temp.add( result2.getEvaluable() );
            result2 = new ParseResult( result2.getConsumed(), temp );
        }
        if( hasFunctionName ) {
            // the function definition ends with 'end function'
            Token token = tokens.get( index++ + result2.getConsumed() );
            if( token.getType() != 404 ) {
                throw FormulaParserException.create( ReportErrorCode.TokenMismatch, false, token, "end" );
            }
            token = tokens.get( index++ + result2.getConsumed() );
            if( token.getType() != 350 ) {
                throw FormulaParserException.create( ReportErrorCode.TokenMismatch, false, token, "function" );
            }
        }

        final Token token = tokens.get( index + result2.getConsumed() );
        // Any token left after the formula ends is an error, with a source span stretching from
        // that token to the last token in the list.
        if( token.getType() != 1000 ) {
            throw FormulaValueHelper.wrapFormulaException( FormulaParserException.create( ReportErrorCode.UnfinishedFormula, true, token ),
                    new SourcePosition( token, tokens.get( tokens.size() - 1 ) ) );
        }

        return result2;
    }

}
