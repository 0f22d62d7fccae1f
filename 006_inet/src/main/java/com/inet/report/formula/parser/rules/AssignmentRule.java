package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.AssignmentNode;
import com.inet.report.formula.ast.BinaryNode;
import com.inet.report.formula.ast.LocalVariable;
import com.inet.report.formula.ast.NamedVariable;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * A rule that should match an assignment or a local variable declaration. This rule does some pre-parse for the "="
 * token after the target. If no "=" follows, the parsed target is returned unchanged.
 */
public class AssignmentRule extends ParseRule {

    public AssignmentRule() {
        // default constructor
    }

    /**
     * Parses the tokens and matches the rule. If the rule matches then return the total result of this rule. If not
     * matches, then should return a null value.
     * 
     * @param startIndex the index of the first token to parse.
     * @param ctx the parser context to parse with.
     * @return the result or null.
     * @throws FormulaException error parsing the tokens.
     */
    @Override
    public ParseResult parse( int startIndex, ParserContext ctx ) throws FormulaException {
        // In this rule, getType() of a ParseResult is the number of tokens that result consumed.
        // Token indexes advance by that amount.
        List<Token> tokens = ctx.getTokens();
        int i = startIndex;
        Token token = tokens.get( i );
        boolean dim = false;
        // optional declaration prefix before the identifier
        if( token.getType() == 715 ) {
            i++;
            token = tokens.get( i );
            dim = true;
        }
        // Once the optional prefix has been consumed, the next token must be an identifier.
        // Otherwise parsing fails here instead of returning null.
        if( token.getType() != 301 ) {
            throw FormulaParserException.create( ReportErrorCode.IdentifierRequired, true, token );
        }
        // The target is parsed as a full invocation so that indexed targets such as a[1] are
        // covered.
        ParseResult target = ParseRules.invocationRule.parse( i, ctx );
        if( target == null ) {
            // After a prefix the rule is committed, so an unparsable target is an error. Without
            // the prefix, null lets another rule try.
            if( dim ) {
                throw FormulaParserException.create( ReportErrorCode.IdentifierRequired, true, token );
            }
            return null;
        }
        // Example: startIndex 10 and a target spanning "a [ 1 ]" (4 tokens) put i at 14, the token
        // expected to be "=".
        i += target.getType();
        token = tokens.get( i );

        if( token.getType() != '=' ) {
            // A prefixed or plain variable target must be followed by "=". Other targets, such as
            // calls, are returned as the plain expression.
            if( dim || isSimpleTarget( target.getValue() ) ) {
                throw FormulaParserException.create( ReportErrorCode.TokenMismatch, false, token, "=" );
            }
            return target;
        }
        i++;
        NamedVariable left = null;
        Evaluable index = null;

        Evaluable targetNode = target.getValue();
        // An operator-134 node is taken as variable-plus-index. Its left operand must be a
        // LocalVariable and its right operand is the index.
        if( targetNode instanceof BinaryNode b ) {
            // indexed target
            if( b.getOperator() == 134 ) {
                if( !(b.getLeft() instanceof LocalVariable) ) {
                    throw FormulaParserException.create( ReportErrorCode.IdentifierRequired, true, tokens.get( startIndex ) );
                }
                left = (LocalVariable)b.getLeft();
                index = b.getRight();
            }
        } else if( targetNode instanceof NamedVariable ) {
            left = (NamedVariable)targetNode;
        }

        ParseResult value = ParseRules.argumentRule.parse( i, ctx );
        if( value == null ) {
            throw FormulaParserException.create( ReportErrorCode.ValueRequired, true, tokens.get( i ) );
        }
        // Example: "=" at 14 and a value of 3 tokens from 15 give i = 18. That is one past the
        // value.
        i += value.getType();
        AssignmentNode assignment = null;
        if( index != null ) {
            assignment = new AssignmentNode( left, value.getValue(), index, new SourcePosition( tokens.get( startIndex ), tokens
                    .get( i ) ) );
        } else {
            assignment = new AssignmentNode( left, value.getValue(), new SourcePosition( tokens.get( startIndex ), tokens.get( i ) ) );
        }
        // This replaces the position passed to the constructor, so the span ends at the last
        // consumed token, i - 1.
        assignment.setPosition( new SourcePosition( tokens.get( startIndex ), tokens.get( i - 1 ) ) );
        // The value's ParseResult is reused to carry the whole assignment and its token count,
        // from startIndex up to i.
        value.set( i - startIndex, assignment );
        return value;
    }

    /**
     * Only variables are assignable.
     * 
     * @param value to test
     * @return true, if assignable.
     */
    private boolean isSimpleTarget( Evaluable value ) {
        // Recursion strips nested index nodes, so a[1][2] counts as simple when its innermost left
        // operand is a NamedVariable.
        if( value instanceof NamedVariable ) {
            return true;
        }
        if( value instanceof BinaryNode && ((BinaryNode)value).getOperator() == 134 ) {
            return isSimpleTarget( ((BinaryNode)value).getLeft() );
        }
        return false;
    }

}
