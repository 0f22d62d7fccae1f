/*
 * Parses a variable declaration. The form is an optional scope token (600 to 602), a required type
 * token (610 to 616), the modifiers 621 and 620, and an identifier of type 301. The identifier may
 * be followed by a 708 initializer or by an index that starts with token type 91. The variable is
 * registered through declareVariableWithFlags before any initializer or index is parsed. The
 * result is the Variable itself, an Assignment, or an Operation combining the index with the
 * variable.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Assignment;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.Operation;
import com.inet.report.formula.SourceSpan;
import com.inet.report.formula.Variable;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * 
 * Parser for variable declarations
 */
public class DeclarationRule extends ParseRule
{


    @Override
    public ParseResult parse( int index, ParseContext context ) throws FormulaException
    {
        List<ParserToken> tokens = context.getTokens();
        ParserToken scope = null;
        ParserToken token = tokens.get( index );
        int tokenType = token.getType();
        // pos walks forward over the optional tokens, while index stays at the start so that every
        // returned length is pos - index.
        int pos = index;

        // read variable scope
        switch( tokenType )
        {
            case 600:
            case 601:
            case 602:
                scope = token;
                pos++;
                token = tokens.get( pos );
                tokenType = token.getType();
                break;
        }

        // read variable type
        ParserToken type = null;
        switch( tokenType )
        {
            case 610:
            case 611:
            case 612:
            case 613:
            case 614:
            case 615:
            case 616:
                type = token;
                pos++;
                token = tokens.get( pos );
                break;
        }

        // throw error when scope was set but not type

        if( type == null )
        {
            // A scope without a type throws TypeDefinitionRequired. No scope and no type returns
            // null and consumes nothing.
            if( scope != null )
            {
                throw FormulaParserException.create( ErrorCode.TypeDefinitionRequired, true, token );
            }

            return null;
        }

        // var scope must be always set
        if( scope == null )
        {
            // The synthetic token carries the current scope depth as its type, because only
            // scope.getType() is passed on to declareVariableWithFlags.
            scope = new ParserToken( context.getScopeDepth(), 0, 0, "", 0, 0 );
        }

        // variable modifiers
        boolean ref = false;
        boolean redim = false;

        // 621 is accepted either before or after 620, but only once, because the later check is
        // skipped when ref is already set.
        if( token.getType() == 621 )
        {
            ref = true;
            pos++;
            token = tokens.get( pos );
        }

        if( token.getType() == 620 )
        {
            redim = true;
            pos++;
            token = tokens.get( pos );
        }

        if( token.getType() == 621 && !ref )
        {
            ref = true;
            pos++;
            token = tokens.get( pos );
        }

        if( token.getType() != 301 )
        {
            throw FormulaParserException.create( ErrorCode.IdentifierRequired, true, token );
        }

        ParserToken nameToken = token;
        pos++;
        token = tokens.get( pos );

        int tokenType2 = token.getType();
        Variable var = null;

        // The declaration call has already run by the time any later step throws
        // ExpressionRequired or RangeIndexRequired.
        var = context.declareVariableWithFlags( scope.getType(), type.getType(), ref, null, redim, nameToken, false, false );

        // declaration with value assignment
        // var [modifiers] x = [expression]
        // var [modifiers] x[n] = [expression]
        if( tokenType2 == 708 )
        {
            // x = value > Assignment
            pos++;
            ParseResult valueResult = ExpressionRules.assignmentRule.parse( pos, context );

            if( valueResult != null )
            {
                // pos is the first value token, so pos - 2 is the name, and the span starts at the
                // name rather than at the scope or type. Example: scope at 0, type at 1, name at
                // 2, 708 at 3 and a one-token value at 4 give a span of 2 to 4 and a length of 4 +
                // 1 - 0 = 5.
                SourceSpan position = new SourceSpan( tokens.get( pos - 2 ), tokens.get( pos + valueResult.getPosition() - 1 ) );
                valueResult.update( pos + valueResult.getPosition() - index, new Assignment( var, valueResult.getFormula(), position ) );
                return valueResult;
            }

            throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, token );
        }
        else if( tokenType2 == 91 )
        {
            // array?
            int bracketOpen = pos - 1;

            // pos is on the 91 token here, so bracketOpen, one before it, is the name token where
            // the assignment span begins.
            ParseResult indexResult = ExpressionRules.indexRule.parse( pos, context );

            if( indexResult != null )
            {
                pos += indexResult.getPosition();

                ParserToken token3 = tokens.get( pos );
                int tokenType3 = token3.getType();

                // With no 708 after the index, the result is an Operation with code 134 over the
                // index formula and the variable. Its span runs from the start token through the
                // index.
                if( tokenType3 == 708 )
                {
                    // operation : x[x] = value > Assignment
                    pos++;

                    ParseResult valueResult = ExpressionRules.assignmentRule.parse( pos, context );

                    if( valueResult != null )
                    {
                        pos += valueResult.getPosition();
                        SourceSpan position = new SourceSpan( tokens.get( bracketOpen ), tokens.get( pos - 1 ) );
                        Assignment assignment = new Assignment( var, valueResult.getFormula(), indexResult.getFormula(), position );
                        valueResult.update( pos - index, assignment );
                        return valueResult;
                    }

                    throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, token );
                }
                else
                {
                    // declaration and index access without further action
                    indexResult.update( pos - index, new Operation( 134, indexResult.getFormula(), var, new SourceSpan( tokens.get( index ), tokens.get( pos - 1 ) ) ) );
                    return indexResult;
                }
            }

            // Reached only when the index rule returns null.
            throw FormulaParserException.create( ErrorCode.RangeIndexRequired, true, token );
        }

        // declaration without value
        return new ParseResult( pos - index, var );
    }

}
