/*
 * Parses a whole formula and checks that nothing follows it. When the settings name a current
 * function, the code must start with a function header, parsed by `functionHeaderRule`, and must
 * end with `end function`. In that case the header's parameter list is placed before the body in a
 * `SequenceNode`. In every case the token after the parsed code must be the end-of-input token. If
 * the expression rule finds nothing, the method returns null and skips these trailing checks.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaBase;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.ast.ParameterList;
import com.inet.report.formula.ast.SequenceNode;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseContext2;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Parses a complete formula. If a current function name is set, the code must be enclosed in a function declaration
 * ending with "end function".
 *
 */
public class FunctionBlockRule extends ParseRule
{

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int index, ParseContext context ) throws FormulaException
    {
        List<ParseContext2> tokens = context.getTokens();
        ParameterList parameters = null;
        // Only a non-null current function name switches the parser into function mode; its value
        // is not used here otherwise.
        boolean isFunction = context.getSettings().getCurrentFunctionName() != null;
        if( isFunction )
        {
            // the code should be enclosed in a function declaration
            ParseContext2 t = tokens.get( index );
            if( t.getType() != 350 )
            {
                throw ParseErrors.create( ReportErrorCode.TokenMismatch, false, tokens.get( index ), new Object[] { "function" } );
            }
            ParseResult funcDecl = ParseRules2.functionHeaderRule.parse( index, context );
            parameters = (ParameterList)funcDecl.getNode();
            // `index` moves past the header, so the body is parsed from the first token after it.
            index += funcDecl.getTokenCount();
        }
        // now parse the source code itself
        ParseResult fkt = ParseRules2.expressionRule.parse( index, context );
        if( fkt != null )
        {
            if( parameters != null && fkt.getNode() != null)
            {
                // The token count stays that of the body alone, because the header's tokens are
                // already counted by the advanced `index`.
                SequenceNode temp = new SequenceNode();
                temp.append( parameters );
                temp.append( fkt.getNode() );
                fkt = new ParseResult( fkt.getTokenCount(), temp );
            }
            if( isFunction )
            {
                // `index++ + count` reads the token right after the body, then moves one further.
                // For example, with index 5 and count 7, `end` is read at 12 and `function` at 13,
                // and the final check reads 14.
                ParseContext2 t = tokens.get( index++ + fkt.getTokenCount() );
                if( t.getType() != 404 )
                {
                    throw ParseErrors.create( ReportErrorCode.TokenMismatch, false, t, new Object[] { "end" } );
                }
                t = tokens.get( index++ + fkt.getTokenCount() );
                if( t.getType() != 350 )
                {
                    throw ParseErrors.create( ReportErrorCode.TokenMismatch, false, t, new Object[] { "function" } );
                }
            }
            // after parsing, no more tokens are expected
            ParseContext2 token = tokens.get( index + fkt.getTokenCount() );
            if( token.getType() != 1000 )
            {
                // The error range runs from the first unexpected token to the list's last token,
                // covering all of the leftover input.
                throw FormulaBase.wrap( ParseErrors.create( ReportErrorCode.UnfinishedFormula, true, token, new Object[0] ), new SourceLocation( token,
                    tokens.get( tokens.size() - 1 ) ) );
            }
        }
        // The result can be null when the body rule matched nothing; the caller receives it
        // unchanged.
        return fkt;
    }

}
