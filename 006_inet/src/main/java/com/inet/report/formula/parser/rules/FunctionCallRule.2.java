package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaValueHelper;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.ast.BinaryNode;
import com.inet.report.formula.ast.PositionedNode;
import com.inet.report.formula.parser.FormulaParser.ResolvedSymbol;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Parse a function call or identifier term with an optional argument list, followed by any number of call suffixes.
 */
public class FunctionCallRule extends ParseRule
{
    /**
     * Returns null when the first token is not one of the accepted identifier token types, so the
     * caller can try another rule. On success the consumed count covers the name, the optional
     * argument list and every call suffix that follows.
     */
    @Override
    public ParseResult parse( int start, ParserContext context0 ) throws FormulaException
    {
        // called for its side effect only, the result is not used
        Double.toString( 1.0 );

        List<Token> token = (List<Token>)context0.getTokens();
        int position = start;
        // position now points just past the name token; every later index is relative to this
        // advance.
        Token token0 = token.get( position++ );
        switch( token0.getType() ) {
            case 301:
            case 613:
            case 614:
            case 615:
            case 621:
            {
                Evaluable resolvedNode0;
                Evaluable[] astNodes = null;

                Token token1 = token0;
                ResolvedSymbol resolvedSymbol0 = null;
                // A name equal to the enclosing function's own name is not resolved as a call
                // target, so it falls through to symbol lookup below.
                if( !token1.getText().equalsIgnoreCase( context0.getFormulaContext().getFunctionName() ) )
                {
                    resolvedSymbol0 = context0.getParser().resolveIdentifier( token1.getText() );
                }
                List<Evaluable> nodes = null;

                // Without '(' astNodes stays null, which lets the builder tell "no argument list"
                // apart from an empty one.
                if( token.get( position ).getType() == 40 ) // '('
                {
                    position++;
                    Token token2 = token.get( position );
                    nodes = new ArrayList<Evaluable>();
                    while( token2.getType() != 41 ) // ')'
                    {
                        ParseResult result = ParseRules.expression.parse( position, context0 );
                        if( result == null )
                        {
                            throw FormulaParserException.create( ReportErrorCode.TokenMismatch, false, token2, new Object[]{")"} );
                        }
                        nodes.add( result.getNode() );
                        position += result.getConsumed();
                        // The separator is consumed here, so after a ')' position already points
                        // past the closing paren.
                        token2 = token.get( position++ );
                        if( !( token2.getType() == 44 || token2.getType() == 41 ) ) // ',' or ')'
                        {
                            throw FormulaParserException.create( ReportErrorCode.TokenMismatch, false, token2, new Object[]{",", ")"} );
                        }
                    } // while
                    // With no arguments the loop body never runs and the ')' is still unconsumed.
                    // For "f()" position goes from 2 to 3.
                    if( nodes.size() == 0 )
                        position++; // skip right paren, if no argument is available
                    astNodes = nodes.toArray( new Evaluable[nodes.size()] );
                }

                if( resolvedSymbol0 != null )
                {
                    Token firstToken = token.get( start );
                    try
                    {
                        resolvedNode0 = context0.getParser().buildEvaluable( resolvedSymbol0, astNodes, firstToken );
                        // store a source position if AST node
                        if( resolvedNode0 != null && resolvedNode0 instanceof PositionedNode )
                            ( (PositionedNode)resolvedNode0 ).setPosition( new SourcePosition( token.get( start ), token.get( position - 1 ) ) );
                    }
                    catch( ReportException e )
                    {
                        throw FormulaParserException.create( e.getMessage(), false, firstToken, e.getErrorCode() );
                    }

                }
                else
                {
                    boolean constant = false;
                    try
                    {
                        // Any failure here is reported as an unknown variable or function at the
                        // name token, discarding the original error.
                        resolvedNode0 = context0.resolveSymbol( token1, false );
                        constant = true;
                    }
                    catch( ReportException e )
                    {
                        throw FormulaParserException.create( ReportErrorCode.UnknownVariableOrFunction, false, token.get( start ),
                                                             new Object[]{token.get( start ).getText()} );
                    }

                    if( constant )
                    {
                        if( nodes != null )
                        {
                            // A symbol followed by parentheses is treated as indexing and needs
                            // exactly one index. Zero or several arguments raise
                            // RangeIndexRequired, located from the token after '(' to the one
                            // before ')'.
                            if( nodes.size() == 1 )
                            {
                                context0.getNodeStack().push( resolvedNode0 );
                                resolvedNode0 = new BinaryNode( 134, nodes.get( 0 ), resolvedNode0, new SourcePosition( token.get( start ), token.get( position ) ) );
                            }
                            else
                            {
                                throw FormulaValueHelper.wrapFormulaException( FormulaParserException.create( ReportErrorCode.RangeIndexRequired, true, token.get( start + 2 ),
                                                                                                              new Object[0] ),
                                                                               new SourcePosition( token.get( start + 2 ), token.get( position - 2 ) ) );
                            }
                        }
                        // Resolved symbols return here without checking for further '(' call
                        // suffixes and without pushing the result node onto the node stack.
                        return new ParseResult( position - start, resolvedNode0 );
                    }
                }

                Token token3 = token.get( position );
                // check for calls on this value
                while( token3.getType() == 40 ) {
                    ParseResult result = ParseRules.callSuffix.parse( position, context0 );
                    if( result != null )
                    {
                        position += result.getConsumed();
                        context0.getNodeStack().push( resolvedNode0 );
                        resolvedNode0 = new BinaryNode( 134, result.getNode(), resolvedNode0, new SourcePosition( token.get( start ), token.get( position - 1 ) ) );
                    }
                    token3 = token.get( position );
                }

                context0.getNodeStack().push( resolvedNode0 );
                return new ParseResult( position - start, resolvedNode0 );
            }
            default:
                return null;
        }
    }
}
