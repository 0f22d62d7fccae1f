/*
 * Parses a declaration in this order: an optional token of type 600–602, a token of type 610–616,
 * optional modifiers 621 and 620, and an identifier. The variable is registered through
 * ParserContext.declareVariable. It may be followed by an initial value parsed by operandRule, or
 * by an index group parsed by indexRule, which may itself be assigned. The rule returns null only
 * when neither leading token is present; once one has matched, any missing part throws a
 * FormulaParserException.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.ast.AssignmentNode;
import com.inet.report.formula.ast.BinaryNode;
import com.inet.report.formula.ast.NamedVariable;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Parses a variable declaration with optional scope, type modifiers, index access and initial assignment.
 */
public class DeclarationRule extends ParseRule {

    @Override
    public ParseResult parse( int offset, ParserContext context ) throws FormulaException {
        int offset0 = offset;
        List<Token> tokens = context.getTokens();
        Token token = tokens.get( offset );
        Token typeToken = null;
        Token lengthToken = null;
        boolean readonly = false;
        boolean wide = false;
        // A token of type 600, 601 or 602 is optional. When present it is kept as typeToken and
        // the cursor moves past it.
        switch( token.getType() ) {
            case 600:
            case 601:
            case 602:
                typeToken = token;
                offset++;
                token = tokens.get( offset );
        }
        // A token of type 610 to 616 is what makes this a declaration. Its type is passed to
        // declareVariable as the second argument.
        switch( token.getType() ) {
            case 610:
            case 611:
            case 612:
            case 613:
            case 614:
            case 615:
            case 616:
                lengthToken = token;
                offset++;
                token = tokens.get( offset );
                break;
        }
        if( lengthToken != null ) {
            if( typeToken == null ) {
                // Without a leading type token, a token is built from the context's evaluation
                // mode so that typeToken.getType() can still be read below.
                typeToken = new Token( context.getEvaluationMode(), 0, 0, "", 0, 0 );
            }
            // Modifier 621 is accepted before or after 620, but only once because of the !wide
            // check. So 621 620, 620 621, 621 alone, 620 alone or neither all parse.
            if( token.getType() == 621 ) {
                wide = true;
                offset++;
                token = tokens.get( offset );
            }
            if( token.getType() == 620 ) {
                readonly = true;
                offset++;
                token = tokens.get( offset );
            }
            if( token.getType() == 621 && !wide ) {
                wide = true;
                offset++;
                token = tokens.get( offset );
            }
            // Only an identifier token (type 301) may follow the modifiers. Anything else raises
            // IdentifierRequired at that token.
            if( token.getType() == 301 ) {
                Token identifierToken = token;
                offset++;
                Token operator = tokens.get( offset );
                // The variable is declared before any value or index is parsed, so those later
                // parses run against a context that already holds it.
                NamedVariable variable = context.declareVariable( typeToken.getType(), lengthToken.getType(), wide, null, readonly, identifierToken, false, false );
                // Token 708 introduces an initial value. The value's count is relative to its own
                // start, so it is rebased onto offset0 before returning.
                if( operator.getType() == 708 ) {
                    offset++;
                    ParseResult valueResult = RuleRegistry.operandRule.parse( offset, context );
                    if( valueResult == null ) {
                        throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, operator );
                    }
                    // Here offset - 2 is the identifier, because offset has already passed both
                    // the identifier and the 708 token.
                    SourcePosition pos = new SourcePosition( tokens.get( offset - 2 ), tokens.get( offset + valueResult.getType() - 1 ) );
                    // Example: type token, length token, identifier and 708 occupy offset0 to
                    // offset0+3, and a three-token value starts at offset0+4. The count is then
                    // offset0+4+3-offset0 = 7.
                    valueResult.set( offset + valueResult.getType() - offset0, new AssignmentNode( variable, valueResult.getValue(), pos ) );
                    return valueResult;
                } else if( operator.getType() == 91 ) {
                    // The identifier sits one token before the [ and marks the start of an indexed
                    // assignment's position.
                    int identifierOffset = offset - 1;
                    ParseResult indexResult = RuleRegistry.indexRule.parse( offset, context );
                    if( indexResult != null ) {
                        offset += indexResult.getType(); // token after the index
                        Token assign = tokens.get( offset );
                        if( assign.getType() == 708 ) {
                            offset++;
                            ParseResult valueResult = RuleRegistry.operandRule.parse( offset, context );
                            if( valueResult != null ) {
                                offset += valueResult.getType();
                                // The assignment keeps the index separately from the variable. Its
                                // count covers everything from offset0 through the value.
                                valueResult.set( offset - offset0, new AssignmentNode( variable, valueResult.getValue(), indexResult.getValue(), new SourcePosition(
                                    tokens.get( identifierOffset ), tokens.get( offset - 1 ) ) ) );
                                return valueResult;
                            }
                            throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, operator );
                        }
                        // Without an assignment, the index access becomes a BinaryNode with opcode
                        // 134, with the index as first operand and the variable as second. Its
                        // position starts at offset0, so it includes the type tokens.
                        indexResult.set( offset - offset0, new BinaryNode( 134, indexResult.getValue(), variable, new SourcePosition(
                            tokens.get( offset0 ), tokens.get( offset - 1 ) ) ) );
                        return indexResult;
                    }
                    // A [ that indexRule cannot parse is reported as RangeIndexRequired at the [
                    // token.
                    throw FormulaParserException.create( ReportErrorCode.RangeIndexRequired, true, operator );

                }
                // A bare declaration consumes every token up to and including the identifier, and
                // offset already points past it.
                return new ParseResult( offset - offset0, variable );
            }
            throw FormulaParserException.create( ReportErrorCode.IdentifierRequired, true, token );
        }
        // A type token with no length token after it raises TypeDefinitionRequired instead of
        // returning null.
        if( typeToken != null ) {
            throw FormulaParserException.create( ReportErrorCode.TypeDefinitionRequired, true, token );
        }
        return null;
    }
}
