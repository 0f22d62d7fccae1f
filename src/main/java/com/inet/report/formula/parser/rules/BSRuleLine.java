/*
 * Dispatches one statement line to the rule chosen by the type of its first token, and returns
 * null when no statement form starts with that token, which tells the line-sequence rules that the
 * sequence has ended. Exit forms are built here directly from two tokens, while every other form
 * is handed to a BasicRuleSet rule at the same start index.
 */
package com.inet.report.formula.parser.rules;

import com.inet.lib.i18n.Msg;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.ExitLoop;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

/**
 * LINE= LINEOPTION / REDIM / VARDECL / IFSTATEMENT / FORSTATEMENT / WHILESTATEMENT / SWITCHCASE / ASSIGN / EXIT
 *
 */
public class BSRuleLine extends RuleBase
{
    /**
     * {@inheritDoc}
     */
    @Override
    public ParserReturnValue getParsedValue( int startIndex, ParserContext parserContext ) throws FormulaException
    {
        // LINEOPTION...
        switch( parserContext.getTokenList().get( startIndex ).getType() )
        {
            // Every delegating branch parses from the same startIndex, so the chosen rule sees the
            // leading token itself.
            case 730:
                return BasicRuleSet.RULE_OPTION.getParsedValue( startIndex, parserContext );


            // ASSIGN
            case 301:
            case 715:
                return BasicRuleSet.RULE_ASSIGN.getParsedValue( startIndex, parserContext );

           case 400:
                return BasicRuleSet.RULE_IFSTATEMENT.getParsedValue( startIndex, parserContext );

            case 420:
                return BasicRuleSet.RULE_FORSTATEMENT.getParsedValue( startIndex, parserContext );

            case 422:
            case 430:
                return BasicRuleSet.RULE_WHILESTATEMENT.getParsedValue( startIndex, parserContext );

            case 423:
                // After token type 423 the next token picks the exit form, and each accepted form
                // consumes exactly two tokens.
                switch( parserContext.getTokenList().get( startIndex + 1 ).getType() )
                {
                    case 422:
                        // Token types 422 and 420 both build an ExitLoop with false.
                        return new ParserReturnValue( 2, new ExitLoop( parserContext.getTokenList().get( startIndex ).getPosition(), false ) );
                    case 420:
                        return new ParserReturnValue( 2, new ExitLoop( parserContext.getTokenList().get( startIndex ).getPosition(), false ) );
                    case 350:
                        // Type 350 is accepted only when the formula being parsed has a function
                        // name, and then builds an ExitLoop with true; otherwise FeatureForbidden
                        // is thrown for that token.
                        if( parserContext.getFormula().getFunctionName() != null )
                        {
                            return new ParserReturnValue( 2, new ExitLoop( parserContext.getTokenList().get( startIndex ).getPosition(), true ) );
                        }
                        Token token = parserContext.getTokenList().get( startIndex + 1 );
                        throw FormulaParserException.create( ErrorCode.FeatureForbidden, token.getPosition(), token.getContent(), Msg.getMsg( "FormulaDefault" ) );
                    default:
                        // The expected-keyword text adds "function" only when a function name is
                        // set, in line with the case above.
                        throw FormulaParserException.create( ErrorCode.KeywordRequired, true, parserContext.getTokenList().get( startIndex + 1 ),
                                                             "for / do" + ( parserContext.getFormula().getFunctionName() != null ? " / function" : "" ) );
                }

            case 410:
                return BasicRuleSet.RULE_SWITCHCASE.getParsedValue( startIndex, parserContext );

            case 720:
                return BasicRuleSet.RULE_REDIM.getParsedValue( startIndex, parserContext );

            case 600:
            case 601:
            case 602:
            case 603:
                return BasicRuleSet.RULE_VARDECL.getParsedValue( startIndex, parserContext );
            default:
                // Returning null here ends the enclosing line sequence instead of raising an
                // error.
                return null;
        }
    }
}
