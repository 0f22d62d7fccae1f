/*
 * Parses the two loop forms that start with token type 422 ("do") or 430 ("while"). Each form is
 * keyword, expression, the other keyword, expression. Both build a ForLoopNode from the two
 * expressions, located from the first keyword to the last consumed token. The ParseResult of one
 * sub-expression is reused as the returned result, with its kind reset to the total token count.
 * Any other first token returns null without consuming input.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.ForLoopNode;
import com.inet.report.formula.TextRange;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * Rule for the do loop
 */
public class DoLoopRule extends Rule
{

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int pos, ParseContext ctx ) throws FormulaException
    {
        List<Token> input = ctx.getTokens();
        ParseResult condition;
        ParseResult result;
        // start keeps the first keyword's position, so the total length pos - start and the
        // location can be computed after pos has moved on.
        int start = pos;
        Token cur = input.get( pos );
        int kind = cur.getType();
        // do ... while ...
        if( kind == 422 )
        {
            pos++;
            condition = ExpressionRules.valueRule.parse( pos, ctx );
            if( condition == null )
            {
                throw FormulaParserException.create( "ExpressionRequired", true, input.get( pos ) );
            }
            // pos now points just past the first expression, where the second keyword must stand.
            pos += condition.getKind();

            if( input.get( pos ).getType() != 430 )
            {
                throw FormulaParserException.create( "KeywordRequired", true, input.get( pos ), "while" );
            }
            pos += 1;

            result = ExpressionRules.valueRule.parse( pos, ctx );
            if( result == null )
            {
                throw FormulaParserException.create( "ExpressionRequired", true, input.get( pos ) );
            }
            pos += result.getKind();

            // The two forms pass different constructor arguments and variants; here they are 0 and
            // 2, and in the while form they are 1 and 0.
            ForLoopNode formula = new ForLoopNode( 0, cur.toRange() );
            formula.setVariant( 2 );
            // the part after "while" is the condition, the part before is the body
            formula.setCondition( result.getFormula() );
            formula.setBody( condition.getFormula() );
            formula.setLocation( new TextRange( input.get( start ), input.get( pos - 1 ) ) );

            // Example: "do x while y" with one-token expressions gives pos - start = 4, so the
            // result covers all four tokens.
            result.update( pos - start, formula );
            return result;
        }

        // while ... do ...
        if( kind == 430 )
        {
            pos++;
            condition = ExpressionRules.valueRule.parse( pos, ctx );
            if( condition == null )
            {
                throw FormulaParserException.create( "ExpressionRequired", true, input.get( pos ) );
            }
            pos += condition.getKind();

            if( input.get( pos ).getType() != 422 )
            {
                throw FormulaParserException.create( "KeywordRequired", true, input.get( pos ), "do" );
            }
            pos += 1;

            result = ExpressionRules.valueRule.parse( pos, ctx );
            if( result == null )
            {
                throw FormulaParserException.create( "ExpressionRequired", true, input.get( pos ) );
            }
            pos += result.getKind();

            ForLoopNode formula = new ForLoopNode( 1, cur.toRange() );
            formula.setVariant( 0 );
            formula.setCondition( condition.getFormula() );
            formula.setBody( result.getFormula() );

            // Unlike the do form, this form reuses the condition's result, and the location is set
            // after the update.
            condition.update( pos - start, formula );
            formula.setLocation( new TextRange( input.get( start ), input.get( pos - 1 ) ) );
            return condition;
        }

        return null;
    }

}
