package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.ast.Assignable;
import com.inet.report.formula.ast.ParameterList;
import com.inet.report.formula.ast.VariableAssignment;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseContext2;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Parses the header of a function declaration: the keyword, an optional name, the parameter list and an optional
 * return type.
 */
public class FunctionDeclarationRule extends ParseRule
{

    private final ParseRule valueRule;

    private final boolean namedArgs;

    /**
     * @param valueRule the rule for a single parameter of the parameter list
     * @param namedArgs whether a function name, default values for parameters and a return type are accepted
     */
    public FunctionDeclarationRule( ParseRule valueRule, boolean namedArgs )
    {
        this.valueRule = valueRule;
        this.namedArgs = namedArgs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int index, ParseContext context ) throws FormulaException
    {
        // Each token is read before its type is checked, so the list must end in an end marker to
        // keep these reads within bounds.
        ParseContext2 t;
        List<ParseContext2> tokens = context.getTokens();
        int pos = index;
        // 'function'
        if( tokens.get( pos++ ).getType() != 350 )
        {
            return null;
        }

        t = tokens.get( pos++ );
        // With named arguments the token after the keyword is either "(" or a function name;
        // without them it must be "(" at once.
        if( namedArgs && t.getType() != 40 )
        {
            // function name
            if( t.getType() != 301 )
            {
                throw ParseErrors.create( ReportErrorCode.TokenMismatch, false, t, new Object[] { context.getSettings().getCurrentFunctionName() } );
            }
            t = tokens.get( pos++ );
        }

        if( t.getType() != 40 )
        {
            throw ParseErrors.create( ReportErrorCode.TokenMismatch, false, t, new Object[] { context.getTypeName().getTokenName( 40 ) } );
        }
        // now parse the parameter list
        boolean optional = false;
        ParameterList list = new ParameterList( null );
        // Read without advancing: an empty list leaves pos on ")", which is stepped over further
        // down.
        t = tokens.get( pos );
        if( t.getType() != 41 )
        {
            // 'optional'
            if( t.getType() == 351 )
            {
                optional = true;
                // Once one parameter is optional, every later one must be optional too; the check
                // below enforces this.
                t = tokens.get( ++pos );
            }
            ParseResult expression = valueRule.parse( pos, context );
            if( expression == null )
            {
                throw ParseErrors.create( ReportErrorCode.ExpressionRequired, true, t, new Object[0] );
            }
            // could be followed by assignment (default value)
            if( namedArgs )
            {
                // The default value is looked for right after the parameter's own tokens, and a
                // found assignment widens the token count used next.
                expression = parseAssignment( expression, pos + expression.getTokenCount(), context );
            }
            pos += expression.getTokenCount();
            list.addParameter( expression.getNode(), optional );
            t = tokens.get( pos );
            // Parameters are separated by "," and the loop ends only on ")"; any other token is an
            // error.
            while( t.getType() != 41 )
            {
                if( t.getType() != 44 )
                {
                    throw ParseErrors.create( ReportErrorCode.TokenMismatch, false, t, new Object[] { context.getTypeName().getTokenName( 44 ) } );
                }
                t = tokens.get( ++pos );
                if( t.getType() == 351 )
                {
                    optional = true;
                    t = tokens.get( ++pos );
                }
                else if( optional )
                {
                    throw ParseErrors.create( ReportErrorCode.KeywordRequired, true, t, new Object[] { "optional" } );
                }
                expression = valueRule.parse( pos, context );
                if( expression == null )
                {
                    throw ParseErrors.create( ReportErrorCode.ExpressionRequired, true, t, new Object[0] );
                }
                // could be followed by assignment (default value)
                if( namedArgs )
                {
                    expression = parseAssignment( expression, pos + expression.getTokenCount(), context );
                }
                pos += expression.getTokenCount();
                list.addParameter( expression.getNode(), optional );
                t = tokens.get( pos );
            }
        }

        // Steps over the closing ")" in both the empty and the non-empty case.
        pos++;
        if( namedArgs )
        {
            // optional return type
            t = tokens.get( pos );
            if( t.getType() == 604 )
            {
                t = tokens.get( ++pos );
                switch( t.getType() )
                {
                    case 610:
                    case 611:
                    case 612:
                    case 613:
                    case 614:
                    case 615:
                    case 616:
                        // Only these seven type tokens are accepted as a return type; the limit
                        // stores the matching type id.
                        list.setLimit( context.typeIdFor( t.getType() ) );
                        pos++;
                        break;
                    default:
                        throw ParseErrors.create( ReportErrorCode.TypeDefinitionRequired, true, t, new Object[0] );
                }
            }
        }

        // The range ends at the token after the header, not at its last token.
        list.setRange( new SourceLocation( tokens.get( index ), tokens.get( pos ) ) );
        // The token count covers everything from the keyword up to the end of the header.
        return new ParseResult( pos - index, list );
    }

    /**
     * Check if the next token is an assignment, giving the parameter a default value. If so, the parameter and its
     * value are combined to an assignment.
     * 
     * @param param expression for the parameter
     * @param startPos next token
     * @param context parser data
     * @return new expression or <code>param</code>
     * @throws FormulaException if no value follows the assignment
     */
    private ParseResult parseAssignment( ParseResult param, int startPos, ParseContext context ) throws FormulaException
    {
        List<ParseContext2> tokens = context.getTokens();
        ParseContext2 t = tokens.get( startPos );
        // With no "=" the parameter comes back unchanged, so no default value is set.
        if( t.getType() != 61 )
        {
            return param;
        }
        startPos++;

        ParseResult value = ParseRules2.comparisonRule.parse( startPos, context );
        if( value == null )
        {
            throw ParseErrors.create( ReportErrorCode.ValueRequired, true, tokens.get( startPos ), new Object[0] );
        }
        // The range starts at the parameter's first token (startPos was already moved past "=")
        // and ends at the token after the value.
        SourceLocation range = new SourceLocation( tokens.get( startPos - param.getTokenCount() - 1 ), tokens.get( startPos + value.getTokenCount() ) );
        VariableAssignment assignment = new VariableAssignment( (Assignable)param.getNode(), value.getNode(), range );
        // The extra token is the "=" sign.
        return new ParseResult( param.getTokenCount() + value.getTokenCount() + 1, assignment );
    }
}
