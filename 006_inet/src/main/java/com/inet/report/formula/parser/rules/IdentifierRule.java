/*
 * Turns a name token into an evaluable node, optionally with a parenthesized argument list and
 * trailing index accesses, and reports how many tokens it used. A bare name is first looked up as
 * a variable through the parser context. When that lookup reports an unknown variable, or when
 * arguments follow the name, the formula parser resolves the name as a symbol and builds the node
 * from it and the parsed arguments. The finished node gets a source span, is registered with the
 * current scope and is then wrapped by any index expressions.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.ast.BinaryNode;
import com.inet.report.formula.ast.Node2;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.formula.parser.ResolvedSymbol;
import com.inet.report.i18n.ReportErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses an identifier:
 * <ul>
 * <li>Parse identifier token (type 301 or 621)</li>
 * <li>Check for function call (opening parenthesis)</li>
 * <li>If function call, parse arguments using expressionRule</li>
 * <li>Resolve variable or function using context</li>
 * <li>Register node in scope</li>
 * <li>Collect and apply index rules (for array indexing)</li>
 * </ul>
 */
public class IdentifierRule extends ParseRule {

    @Override
    public ParseResult parse( final int position, final ParserContext rctx ) throws FormulaException {
        List<Token> tokens = rctx.getTokens();

        // Parse identifier token
        int basePosition = position;
        Token token = tokens.get( basePosition++ );

        // Returning null instead of throwing lets PrimaryRule2 fall through to its next rule when
        // the token is not a name of either accepted type.
        if( token.getType() != 301 && token.getType() != 621 ) {
            return null;
        }

        Evaluable evaluable;
        Evaluable[] args = null;
        boolean isFunction = false;
        Token identifierToken = token;
        Evaluable objectNode = null;

        // Check for function call
        if( tokens.get( basePosition ).getType() == 40 ) {
            // Parse function arguments
            basePosition++;
            isFunction = true;
            Token firstToken = tokens.get( basePosition );
            ArrayList<Evaluable> list = new ArrayList<>();
            // Each pass parses one argument and then consumes the token after it, which must be
            // ',' or ')'. A ')' ends the loop, so for "f(a,b)" the two passes consume "a," and
            // "b)".
            while( firstToken.getType() != 41 ) { // 41: ')' expected
                ParseResult parameterResult = RuleRegistry.expressionRule.parse( basePosition, rctx );
                if( parameterResult != null ) {
                    list.add( parameterResult.getNode() );
                    basePosition += parameterResult.getConsumed();
                } else {
                    // EXCEPTION
                    throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, tokens.get( position ) );
                }

                firstToken = tokens.get( basePosition++ );
                if( !(firstToken.getType() == ',' || firstToken.getType() == ')') ) {
                    // EXCEPTION
                    throw FormulaParserException.create( ReportErrorCode.TokenMismatch, false, firstToken,
                        new Object[]{ ",\" or \")" } );
                }

            }
            // An empty list means the loop never ran and the ')' right after '(' is still
            // unconsumed, so it is skipped here; "f()" thus consumes three tokens.
            if( list.size() == 0 ) {
                basePosition++;
            }

            args = list.toArray( new Evaluable[list.size()] );

        }

        // Resolve variable or function using context
        if( !isFunction ) {
            // Only an unknown-variable error is swallowed, which leaves objectNode null so the
            // name is retried as a symbol below; any other error code is rethrown. Names followed
            // by '(' skip this lookup entirely.
            try {
                objectNode = rctx.resolveVariable( identifierToken, false );
            } catch( FormulaException e ) {
                if( e.getErrorCode() != ReportErrorCode.UnknownVariable.getErrorCodeNumber() ) { // if it is a function
                    // it will be handled
                    // below
                    throw e;
                }

            }

        }

        if( objectNode == null ) {
            ResolvedSymbol symbol = rctx.getFormulaParser().resolveIdentifier( identifierToken.getText() );
            if( symbol == null ) {
                // EXCEPTION
                if( isFunction ) {
                    // The message depends on whether an argument list was written: a call gets an
                    // unknown-function error, and a bare name gets an error covering both
                    // variables and functions.
                    throw FormulaParserException.create( ReportErrorCode.UnknownFunction, false, tokens.get( position ),
                        new Object[]{ identifierToken.getText() } );
                } else {
                    throw FormulaParserException.create( ReportErrorCode.UnknownVariableOrFunction, false,
                        tokens.get( position ), new Object[]{ identifierToken.getText() } );
                }

            }

            Token fctToken = tokens.get( position );
            // A FormulaException passes through unchanged, while any other ReportException is
            // wrapped together with the identifier token so that the error carries its location.
            try {
                objectNode = rctx.getFormulaParser().buildEvaluable( symbol, args, fctToken );
            } catch( FormulaException e ) {
                // EXCEPTION
                throw e;
            } catch( ReportException e ) {
                // EXCEPTION
                throw FormulaParserException.create( e, fctToken );
            }
        }
        evaluable = objectNode;

        // Set source position
        if( evaluable != null && evaluable instanceof Node2 ) {
            ((Node2)evaluable)
                .setPosition( new SourcePosition( tokens.get( position ), tokens.get( basePosition - 1 ) ) );
        }
        // The scope sees the name or call node itself, because the index wrappers are built only
        // after this.
        rctx.getScope().registerIdentifier( evaluable );

        // Collect indexes (for array indexing)
        Token currentToken = tokens.get( basePosition );
        // Entered only when the token right after the name or call is '['. Because currentToken is
        // not reread, the loop then ends only when indexRule returns null. For "a[1][2]" the node
        // for index 2 wraps the node for index 1, which wraps a.
        while( currentToken.getType() == '[' ) {
            ParseResult pr3 = RuleRegistry.indexRule.parse( basePosition, rctx );
            if( pr3 == null ) {
                break;
            }
            basePosition += pr3.getConsumed();
            evaluable = new BinaryNode( 134, pr3.getNode(), evaluable, new SourcePosition( tokens.get( position ), tokens.get( basePosition - 1 ) ) );
        }

        // Create result
        ParseResult pr = new ParseResult( basePosition - position, evaluable );
        return pr;
    }

}
