/*
 * Parses variable declarations and registers each declared name through
 * ParserContext.declareVariable. Outside single mode a list starts with a keyword token of type
 * 600 to 603, with 603 treated as 602, and holds one or more entries separated by token type 44.
 * Each entry is an identifier, an optional parenthesized part with an optional value, an optional
 * type after token 604 and an optional 620 marker. A list yields a ConstantNode of kind 2400 over
 * its whole range, while single mode parses one entry starting at i and returns its
 * AssignableNode.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.ExpressionNode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.TokenRange;
import com.inet.report.formula.ast.AssignableNode;
import com.inet.report.formula.ast.ConstantNode;
import com.inet.report.formula.parser.KeywordTable;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

public class DeclareRule extends ParseRule
{

    /**
     * if true then the instance are parsed in single assign mode. This mode is use to parse a single Assignable expression.
     */
    private final boolean singleMode;

    /**
     * parse in single mode or as part of a "Dim" or "Define" expression
     * 
     * @param singleMode true: single expression mode.
     */
    public DeclareRule( boolean singleMode )
    {
        this.singleMode = singleMode;
    }

    @Override
    public ParseResult parse( int i, ParserContext cntxt ) throws FormulaException
    {
        List<Token> th = cntxt.getTokens();
        int pos = i;
        // The post-increment matters in single mode: there the token at i is the identifier itself
        // and pos already points past it, which is why the read at the top of the loop is skipped.
        Token t = th.get( pos++ );
        int type = t.getType();
        Token qualifiedName = null;
        int kind;
        if( !this.singleMode )
        {
            switch( type )
            {
                case 600:
                case 601:
                case 602:
                case 603:
                    kind = type;
                    // The loop reads this token again before checking it, so the value set here is
                    // replaced.
                    t = th.get( pos );
                    if( kind == 603 )
                    {
                        kind = 602;
                    }
                    break;
                default:
                    return null;
            }
        }
        else
        {// single mode always declares with kind 602
            kind = 602;
        }

        do
        {
            Token typ = null;
            boolean hasInitializer = false;
            ExpressionNode value = null;
            boolean unboundedArray = false;
            if( !this.singleMode )
            {
                t = th.get( pos++ );
            }
            // The declared name must be token type 301, and a name whose text is found in
            // KeywordTable is rejected right after.
            if( t.getType() != 301 )
            {// Token is not an identifier, not a valid assignable definition
                throw ParseErrors.create( ReportErrorCode.IdentifierRequired, true, t, new Object[0] );
            }
            qualifiedName = t;
            String tp = qualifiedName.getText();
            if( KeywordTable.indexOf( tp ) >= 0 )
            {// is a keyword
                throw ParseErrors.create( ReportErrorCode.ReservedWordForbidden, false, t, new Object[] { tp } );
            }
            t = th.get( pos );
            if( t.getType() == 40 )
            {// handle array
                // Any parenthesized part marks the entry as having an initializer, even an empty
                // one where value stays null.
                hasInitializer = true;
                pos++;
                Token ft = th.get( pos );
                if( ft.getType() == 41 )
                {
                    pos++;
                }
                else
                {
                    // The value inside the parentheses is parsed by ParseRules2.comparisonRule and
                    // must be followed by token type 41.
                    ParseResult ca = ParseRules2.comparisonRule.parse( pos, cntxt );
                    if( ca == null )
                    {
                        throw ParseErrors.create( ReportErrorCode.ValueRequired, true, ft, new Object[0] );
                    }
                    pos += ca.getTokenCount();
                    value = ca.getNode();
                    ft = th.get( pos++ );
                    if( ft.getType() != 41 )
                    {
                        throw ParseErrors.create( ReportErrorCode.TokenMismatch, false, ft, new Object[] { ")" } );
                    }
                }
                t = th.get( pos );
            }
            if( t.getType() == 604 )
            {
                pos++;
                Token ft = th.get( pos );
                // Only token types 610 to 616 are accepted as the type. declareVariable receives
                // that token's type, or -1 when there is none.
                switch( ft.getType() )
                {
                    case 610:
                    case 611:
                    case 612:
                    case 613:
                    case 614:
                    case 615:
                    case 616:
                        typ = ft;
                        pos++;

                        break;
                    default:
                        throw ParseErrors.create( ReportErrorCode.TypeDefinitionRequired, true, ft, new Object[0] );
                }
                t = th.get( pos );
            }
            if( t.getType() == 620 )
            {
                unboundedArray = true;
                // This advances past the 620 token and reads the token after it.
                t = th.get( ++pos );
            }
            // A 620 marker needs an explicit type, so the check runs only after both optional
            // parts have been read.
            if( unboundedArray && typ == null )
            {
                throw ParseErrors.create( ReportErrorCode.RangeWithoutType, false, t, new Object[0] );
            }

            AssignableNode af = cntxt.declareVariable( kind, typ != null ? typ.getType() : -1, hasInitializer, value, unboundedArray, qualifiedName, true, false );
            if( this.singleMode )
            {
                return new ParseResult( pos - i, af );
            }

            // The loop condition still sees this 44 token in t, so another entry follows. Without
            // it pos stays on t, which is left unconsumed. Example: 600, x, 604, 610, 44, y and
            // then some other token consume 6 tokens, declaring x with type 610 and y with -1.
            if( t.getType() == 44 )
            {
                pos++;
            }

        } while( t.getType() == 44 );

        // th.get( pos - 1 ) is the last consumed token, so the range ends at the final entry.
        return new ParseResult( pos - i, new ConstantNode( 2400, new TokenRange( th.get( i ), th.get( pos - 1 ) ) ) );
    }

}
