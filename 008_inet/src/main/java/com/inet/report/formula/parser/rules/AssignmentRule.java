/*
 * Parses a statement of the form target = value, with an optional leading keyword token, into an
 * AssignmentNode whose target is a Variable, plus an index when the target is subscripted.
 * RuleTable.literalRule reads the target and RuleTable.valueRule reads the value. Without the
 * keyword, a target that has no '=' after it is returned unchanged, so callers also get plain
 * expression statements from this rule.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.AssignmentNode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.Operation;
import com.inet.report.formula.TextRange;
import com.inet.report.formula.Variable;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * This rule is called inside statements to build automatic assignments.
 * <p>
 * Example: "a = 5 + localVar"
 */
public class AssignmentRule extends Rule
{
    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("rawtypes")
    public ParseResult parse( int index, ParseContext context ) throws FormulaException
    {
        List tokens = context.getTokens();
        int kind = index;
        Token firstToken = (Token)tokens.get( kind );
        boolean hasLet = false;
        // optional leading keyword, after it an assignment is mandatory
        if( firstToken.getType() == 715 )
        {
            // Once the keyword has been seen, every later failure throws instead of returning null
            // or the bare target.
            hasLet = true;
            kind++;
            firstToken = (Token)tokens.get( kind );
        }

        // The leading token must be an identifier
        if( firstToken.getType() != 301 )
        {
            // This check throws even when there is no keyword, so any statement that reaches this
            // rule must start with token type 301.
            throw FormulaParserException.create( "IdentifierRequired", true, firstToken );
        }

        // Try to parse the target of the assignment
        ParseResult targetResult = RuleTable.literalRule.parse( kind, context );
        if( targetResult == null )
        {
            if( hasLet )
            {
                throw FormulaParserException.create( "IdentifierRequired", true, firstToken );
            }
            return null;
        }
        kind += targetResult.getKind();
        Token equal = (Token)tokens.get( kind );
        if( equal.getType() != '=' )
        {
            if( hasLet )
            {
                throw FormulaParserException.create( "TokenMismatch", false, equal, "=" );
            }
            // No keyword was consumed on this path, so the target's own count is already measured
            // from index.
            return targetResult;
        }
        kind++;

        // Resolve the assignment-target
        Variable target = null;
        FormulaNode arrayIndex = null;
        FormulaNode old = targetResult.getFormula();
        // A subscript operation holds the index as its left operand and the array as its right, in
        // the way the array-literal and function-call rules build it.
        if( old instanceof Operation )
        {
            Operation op = (Operation)old;
            // subscript operation: assignment to an array element
            if( op.getOperator() == 134 )
            {
                if( !( op.getRight() instanceof Variable ) )
                {
                    // The error is reported at the statement's first token, not at the subscripted
                    // expression.
                    throw FormulaParserException.create( "IdentifierRequired", true, (Token)tokens.get( index ) );
                }
                target = (Variable)op.getRight();
                arrayIndex = op.getLeft();
            }
        }
        else if( old instanceof Variable )
        {
            target = (Variable)old;
        }

        // Resolve the expression for the assignment
        ParseResult valueResult = RuleTable.valueRule.parse( kind, context );
        if( valueResult == null )
        {
            throw FormulaParserException.create( "ValueRequired", true, (Token)tokens.get( kind ) );
        }
        kind += valueResult.getKind();
        AssignmentNode assignment;
        if( arrayIndex != null )
        {
            assignment = new AssignmentNode( target, valueResult.getFormula(), arrayIndex, new TextRange( (Token)tokens.get( index ), (Token)tokens.get( kind ) ) );
        }
        else
        {
            assignment = new AssignmentNode( target, valueResult.getFormula(), new TextRange( (Token)tokens.get( index ), (Token)tokens.get( kind ) ) );
        }
        // The location runs from the first token, which is the keyword when present, to the last
        // token of the value.
        assignment.setLocation( new TextRange( (Token)tokens.get( index ), (Token)tokens.get( kind - 1 ) ) );
        // The count covers keyword, target, '=' and value, so "a = 5" with one-token target and
        // value reports 3.
        valueResult.update( kind - index, assignment );
        return valueResult;
    }

}
