/*
 * Chooses the rule for a primary term from the type of the token at the given position and returns
 * that rule's result. Only type 423 looks at the next token. Unlisted types return null so the
 * calling rule can treat the position as not starting a primary term.
 */
package com.inet.report.formula.parser.rules;

import com.inet.lib.i18n.Msg;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.BooleanNode;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Parses all types of primary terms like literals, identifiers, function terms or control structure blocks
 */
public class PrimaryRule extends ParseRule
{

    @Override
    public ParseResult parse( int position, ParserContext context0 ) throws FormulaException
    {
        List<Token> token = context0.getTokens();
        switch( token.get( position ).getType() ) {
            case 301:
            case 715:
                return ParseRules.functionCall.parse( position, context0 );
            case 400:
                return ParseRules.ifStatement.parse( position, context0 );
            case 410:
                return ParseRules.selectStatement.parse( position, context0 );
            case 420:
                return ParseRules.forLoop.parse( position, context0 );
            case 422:
            case 430:
                return ParseRules.doLoop.parse( position, context0 );
            // Type 423 and the token after it are consumed together as a BooleanNode: true for a
            // following type 350, false for types 420 and 422.
            case 423:
            {
                switch( token.get( position + 1 ).getType() ) {
                    case 350:
                    {
                        // Type 350 after 423 is allowed only while the formula context has a
                        // function name; otherwise FeatureForbidden is raised with that token's
                        // text and the FormulaDefault message.
                        if( context0.getFormulaContext().getFunctionName() != null )
                        {
                            return new ParseResult( 2, new BooleanNode( token.get( position ).getPosition(), true ) );
                        }
                        Token p = token.get( position + 1 );
                        throw FormulaParserException.create( ReportErrorCode.FeatureForbidden, p.getPosition(), p.getText(), Msg.getMsg( "FormulaDefault" ) );
                    }
                    case 420:
                        return new ParseResult( 2, new BooleanNode( token.get( position ).getPosition(), false ) );
                    case 422:
                        return new ParseResult( 2, new BooleanNode( token.get( position ).getPosition(), false ) );
                    default:
                        // The KeywordRequired message lists "for / do" and adds " / function" only
                        // when a function name is set, matching the cases accepted above.
                        throw FormulaParserException.create( ReportErrorCode.KeywordRequired, true, token.get( position + 1 ),
                                                             new Object[]{"for / do"
                                                                          + ( context0.getFormulaContext().getFunctionName() != null ? " / function" : "" )} );
                }
            }
            case 600:
            case 601:
            case 602:
            case 603:
                return ParseRules.literal.parse( position, context0 );
            case 720:
                return ParseRules.arrayLiteral.parse( position, context0 );
            case 730:
                return ParseRules.identifier.parse( position, context0 );
            default:
                return null;
        }
    }

}
