/*
 * Parses a complete formula body as a line sequence and requires that it reaches the
 * end-of-formula token. When the formula has a function name, the body must be preceded by a
 * function declaration, which is parsed by the function rule, and followed by an "end function"
 * pair. In that case the declaration and the body are joined into one Sequence. The returned match
 * length counts only the body; the declaration and closing tokens are tracked in curIndex instead,
 * and curIndex is used for the end-of-formula check.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaUtils;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.Sequence;
import com.inet.report.formula.ast.UserFunctionDeclaration;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * A rule to parse a whole formula, optionally wrapped in a function declaration
 * 
 */
public class BSRuleFormula extends RuleBase {

    @Override
    public ParserReturnValue getParsedValue( int index, ParserContext context ) throws FormulaException {
        List<Token> tokenList = context.getTokenList();
        int curIndex = index;
        Token curToken;
        UserFunctionDeclaration decl = null;
        // The formula object decides whether a declaration is expected; the tokens themselves are
        // not inspected for this.
        boolean hasDecl = context.getFormula().getFunctionName() != null;
        if( hasDecl ) {
            curToken = tokenList.get( curIndex );
            if( curToken.getType() != 350 ) {
                throw FormulaParserException.create( ErrorCode.TokenMismatch, false, tokenList.get( curIndex ), "function" );
            }
            ParserReturnValue retval = BasicRuleSet.RULE_FUNCTION.getParsedValue( curIndex, context );
            // The cast relies on RULE_FUNCTION returning a UserFunctionDeclaration, and on it not
            // returning null after the keyword check above.
            decl = (UserFunctionDeclaration)retval.getEvaluable();
            curIndex += retval.getMatchLength();
        }
        ParserReturnValue curValue = BasicRuleSet.RULE_LINESEQUENCE.getParsedValue( curIndex, context );
        if( curValue != null ) {
            // If the body has no evaluable, the declaration is not combined with it and the body
            // result is returned unchanged.
            if( decl != null && curValue.getEvaluable() != null ) {
                Sequence list = new Sequence();
                list.append( decl );
                list.append(curValue.getEvaluable());
                // The new return value keeps only the body's match length.
                curValue = new ParserReturnValue( curValue.getMatchLength(), list );
            }
        }
        if( hasDecl ) {
            // the declaration must be closed with "end function"
            if( curValue != null ) {
                // The closing tokens are located relative to curIndex plus the body length; each
                // curIndex++ moves past one of them.
                curToken = tokenList.get( curIndex + curValue.getMatchLength() );
                if( curToken.getType() != 404 ) {
                    throw FormulaParserException.create( ErrorCode.TokenMismatch, false, tokenList.get( curIndex + curValue.getMatchLength() ), "end" );
                }
                curIndex++;

                curToken = tokenList.get( curIndex + curValue.getMatchLength() );
                if( curToken.getType() != 350 ) {
                    throw FormulaParserException.create( ErrorCode.TokenMismatch, false, tokenList.get( curIndex + curValue.getMatchLength() ), "function" );
                }
                curIndex++;
            }
        }

        // A missing body returns null only when no declaration is expected; with a declaration
        // this point is also reached, since the closing checks are skipped.
        if( curValue == null ) {
            return null;
        }

        // but there may be only part of the formula parsed
        // so the next token must be an EOF

        curToken = tokenList.get( curIndex + curValue.getMatchLength() );
        if( curToken.getType() != 1000 ) {
            // Leftover tokens mean only part of the formula was parsed, and the error spans from
            // the first unparsed token to the last token in the list.
            throw FormulaUtils.createFormulaException(
                FormulaParserException.create( ErrorCode.UnfinishedFormula, true, curToken ),
                new Position( curToken, tokenList.get( tokenList.size() - 1 ) ) );
        }
        return curValue;
    }

}
