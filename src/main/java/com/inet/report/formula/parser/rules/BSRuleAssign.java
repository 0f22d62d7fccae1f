/*
 * Parses an assignment made of an optional local marker, an identifier call, "=" and a value, and
 * builds an Assignment node from it. The identifier-call rule parses the target. That target is
 * either a plain variable, or an array access (operation 134) whose right operand is the variable
 * and whose left operand is the index. If no "=" follows, the plain identifier-call result is
 * returned instead. That fallback applies only when there was no local marker and the target is
 * not a variable write; otherwise the rule raises a mismatch error.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.Assignment;
import com.inet.report.formula.ast.IVariable;
import com.inet.report.formula.ast.Operation;
import com.inet.report.formula.ast.Variable;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * A rule to assign a variable
 * 
 */
public class BSRuleAssign extends RuleBase {

    @Override
    public ParserReturnValue getParsedValue( int index, ParserContext context ) throws FormulaException {
        List<Token> tokenList = context.getTokenList();
        int curIndex = index;
        Token curToken = tokenList.get( curIndex );
        boolean localAssign = false;

        // optional local assign
        if( curToken.getType() == 715 ) {
            // we have a local assign
            localAssign = true;

            // get following token
            curIndex += 1;
            curToken = tokenList.get( curIndex );
        }

        // a simple assignment always begins with a identifier
        if( curToken.getType() != 301 ) {
            // Any token other than an identifier fails here with an error, not a null, so callers
            // must only enter this rule where an assignment or identifier call is expected.
            throw FormulaParserException.create( ErrorCode.IdentifierRequired, true, curToken );
        }

        // a identifier is followed by a array index
        ParserReturnValue curValue = BasicRuleSet.RULE_IDENTCALL.getParsedValue( curIndex, context );
        if( curValue == null ) {
            if( localAssign ) {
                // the "local" keyword was wrong, so it is an error
                throw FormulaParserException.create( ErrorCode.IdentifierRequired, true, curToken );
            }
            // Returning null lets the calling rule try alternatives; this is possible only without
            // the local marker.
            return null;
        }
        curIndex += curValue.getMatchLength();

        // then follows an "="
        curToken = tokenList.get( curIndex );
        if( curToken.getType() != 61 ) {
            // A local target or a variable write such as x or x(1) must be followed by "=", while
            // something like a function call may stand alone as an expression.
            if( localAssign || isVariableWrite( curValue.getEvaluable() ) ) {
                // the "local" keyword was wrong or we try to write to a variable, so bad luck
                throw FormulaParserException.create( ErrorCode.TokenMismatch, false, curToken, "=" );
            } else {
                // in this case we just have an identifier call and not an assign
                return curValue;
            }
        }
        curIndex += 1;

        IVariable var = null;
        Evaluable arraypos = null;
        Evaluable evalVar = curValue.getEvaluable();
        // The array element to write is taken from the access node: its right operand is the base
        // variable, and its left operand is the index expression.
        if( evalVar instanceof Operation ) {
            Operation operation = (Operation)evalVar;
            // array access
            if( operation.getOperation() == 134 ) {
                if( operation.getRightOperand() instanceof Variable ) {
                    var = (Variable)operation.getRightOperand();
                } else {
                    // An array access on anything other than a Variable, such as a function
                    // result, cannot be assigned, and the error points at the start of the
                    // statement.
                    throw FormulaParserException.create( ErrorCode.IdentifierRequired, true, tokenList.get( index ) );
                }
                arraypos = operation.getLeftOperand();
            }
        } else if( evalVar instanceof IVariable ) {
            var = (IVariable)evalVar;
        }

        // "=" is followed by the value
        curValue = BasicRuleSet.RULE_HASVALUE.getParsedValue( curIndex, context );
        if( curValue == null ) {
            throw FormulaParserException.create( ErrorCode.ValueRequired, true, tokenList.get( curIndex ) );
        }
        curIndex += curValue.getMatchLength();
        Assignment eval;
        if( arraypos != null ) {
            eval = new Assignment( var, curValue.getEvaluable(), arraypos, new Position( tokenList.get( index ), tokenList.get( curIndex ) ) );
        } else {
            eval = new Assignment( var, curValue.getEvaluable(), new Position( tokenList.get( index ), tokenList.get( curIndex ) ) );
        }
        // The position is narrowed to end at the last consumed token, curIndex - 1, since curIndex
        // already points past the value.
        eval.setPosition( new Position( tokenList.get( index ), tokenList.get( curIndex - 1 ) ) );
        // The value's return object is reused with the total length. For "local x = 5", curIndex
        // goes from index to index + 1 (local), index + 2 ("=" after a one-token identifier),
        // index + 3 and index + 4 (value), giving a length of 4.
        curValue.modify( curIndex - index, eval );
        return curValue;
    }

    /**
     * Returns true for a variable or a chain of array accesses whose innermost right operand is a
     * variable. For x(1)(2), two nested 134 operations lead down to x, so the result is true.
     */
    private boolean isVariableWrite( Evaluable evaluable ) {
        if( evaluable instanceof IVariable ) {
            return true;
        }
        if( evaluable instanceof Operation && ( (Operation)evaluable ).getOperation() == 134 ) {
            return isVariableWrite( ( (Operation)evaluable ).getRightOperand() );
        }
        return false;
    }

}
