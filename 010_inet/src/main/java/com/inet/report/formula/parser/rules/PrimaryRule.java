/*
 * Chooses a statement rule from the type of the leading token and returns that rule's result. Exit
 * statements are handled here directly as two-token ExitLoop nodes. Returning null for any other
 * leading token lets the caller try other rules.
 */
package com.inet.report.formula.parser.rules;

import com.inet.lib.i18n.Msg;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.ExitLoop;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Rule, which dispatches a statement to the rule of its leading token.
 */
public class PrimaryRule extends ParseRule {

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int startIndex, ParseContext parseContext ) throws FormulaException {
        List<Token> tokens = parseContext.getTokens();
        switch (tokens.get( startIndex ).getType()) {
            case 301:
            case 715:
                return ParseRules.assignmentRule.parse( startIndex, parseContext );
            case 400: // if
                return ParseRules.ifRule.parse( startIndex, parseContext );
            case 410:
                return ParseRules.selectRule.parse( startIndex, parseContext );
            case 420: // for
                return ParseRules.forRule.parse( startIndex, parseContext );
            case 422: // do
            case 430:
                return ParseRules.loopRule.parse( startIndex, parseContext );
            case 423: // exit
                // The token after exit decides the target, and each case either returns or throws,
                // so control never falls into the declaration cases below.
                switch (tokens.get( startIndex + 1 ).getType()) {
                    case 350: { // function
                        // Leaving a function is allowed only when the formula has a function name;
                        // otherwise the feature is reported as forbidden, naming the token and the
                        // text looked up under FormulaDefault.
                        if( parseContext.getFormula().getFunctionName() != null ) {
                            // The length 2 counts exit and its target; the ExitLoop flag is true
                            // only for the function target and false for both loop targets.
                            return new ParseResult( 2, new ExitLoop( tokens.get( startIndex ).getPosition(), true ) );
                        }
                        Token token = tokens.get( startIndex + 1 );
                        throw FormulaParserException.create( ErrorCode.FeatureForbidden, token.getPosition(), token.getContent(), Msg.getMsg( "FormulaDefault" ) );
                    }
                    // Both loop targets, for and do, build the same ExitLoop with false.
                    case 420: {
                        return new ParseResult( 2, new ExitLoop( tokens.get( startIndex ).getPosition(), false ) );
                    }
                    case 422: {
                        return new ParseResult( 2, new ExitLoop( tokens.get( startIndex ).getPosition(), false ) );
                    }
                    default: {
                        // The expected-keyword list offers function only when the formula has a
                        // function name, matching the check above.
                        throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tokens
                                .get( startIndex + 1 ), new Object[] {
                                "for / do" + ( parseContext.getFormula().getFunctionName() != null ? " / function" : "" ) } );
                    }
                }
            case 600:
            case 601:
            case 602:
            case 603:
                return ParseRules.declarationRule.parse( startIndex, parseContext );
            case 720:
                return ParseRules.commandRule.parse( startIndex, parseContext );
            case 730:
                return ParseRules.directiveRule.parse( startIndex, parseContext );
            default:
                return null;
        }

    }
}
