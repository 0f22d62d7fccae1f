/*
 * Looks at the type of the token at pos, passes parsing to the matching rule in ParseRules and
 * returns that rule's result unchanged; token types not listed return null. The only tokens parsed
 * directly here are the two-token forms that start with type 423, which become KeywordNode results
 * of length 2. Whether the form ending in type 350 is allowed depends on whether the eval context
 * has a current function.
 */
package com.inet.report.formula.parser.rules;

import com.inet.lib.i18n.Msg;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.KeywordNode;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

/**
 * Selects the rule for a statement by the type of its first token.
 */
public class ExpressionDispatchRule extends ParseRule {

    @Override
    public ParseResult parse( int pos, ParseContext ctx ) throws FormulaException {
        switch( ctx.getTokens().get( pos ).getType() ) {
            case 301:
            case 715:
                // Types 301 and 715 are both handled by identifierRule.
                return ParseRules.identifierRule.parse( pos, ctx );
            case 400:
                return ParseRules.ifRule.parse( pos, ctx );
            case 410:
                return ParseRules.selectRule.parse( pos, ctx );
            case 420:
                return ParseRules.forRule.parse( pos, ctx );
            case 422:
            case 430:
                // Types 422 and 430 are both handled by whileRule.
                return ParseRules.whileRule.parse( pos, ctx );
            case 423:
                // exit for / do / function
                switch( ctx.getTokens().get( pos + 1 ).getType() ) {
                    // Type 350 after 423 is accepted only when getCurrentFunction is non-null, and
                    // its KeywordNode flag is true, while types 420 and 422 give false. Outside a
                    // function, FeatureForbidden is raised at the second token with its text and
                    // the "FormulaDefault" message.
                    case 350:
                        if( ctx.getEvalContext().getCurrentFunction() != null ) {
                            return new ParseResult( 2, new KeywordNode( ctx.getTokens().get( pos ).getLocation(), true ) );
                        }
                        Token errorToken = ctx.getTokens().get( pos + 1 );
                        throw ParseErrors.error( ReportErrorCode.FeatureForbidden, errorToken.getLocation(), errorToken.getText(),
                                Msg.getMsg( "FormulaDefault" ) );
                    case 420:
                        return new ParseResult( 2, new KeywordNode( ctx.getTokens().get( pos ).getLocation(), false ) );
                    case 422:
                        return new ParseResult( 2, new KeywordNode( ctx.getTokens().get( pos ).getLocation(), false ) );
                    default:
                        // The list of expected keywords adds "function" only when a current
                        // function exists, which matches the forms this switch accepts.
                        throw ParseErrors.error( ReportErrorCode.KeywordRequired, true, ctx.getTokens().get( pos + 1 ),
                                "for / do" + (ctx.getEvalContext().getCurrentFunction() != null ? " / function" : "") );
                }
            case 600:
            case 601:
            case 602:
            case 603:
                // The four types 600 to 603 all go to literalRule.
                return ParseRules.literalRule.parse( pos, ctx );
            case 720:
                return ParseRules.functionCallRule.parse( pos, ctx );
            case 730:
                return ParseRules.declarationRule.parse( pos, ctx );
            default:
                return null;
        }
    }
}
