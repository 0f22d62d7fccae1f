/*
 * Turns a reference token (type 300) into a Field node and reports it to the parser profile. It
 * then absorbs every range-index suffix that follows. Any other token type at tknIndex returns
 * null without consuming anything.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.Field;
import com.inet.report.formula.ast.Operation;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * Rule for a evaluable that is a reference to a field or array.
 */
public class BSRuleReference extends RuleBase {

    /**
     * {@inheritDoc}
     */
    @Override
    public ParserReturnValue getParsedValue( int tknIndex, ParserContext _pc ) throws FormulaException {

        List<Token> tokens = _pc.getTokenList();
        Token tkn = tokens.get( tknIndex );

        switch( tkn.getType() ) {
            case 300: { // Reference
                Field ref = new Field( tkn.getContent(), tkn.getPosition() );
                _pc.getProfile().allowesFieldRef( ref );
                ParserReturnValue pv = new ParserReturnValue( 1, ref );
                ParserReturnValue rangeIndex = null;
                int index = tknIndex + 1;
                // Each suffix wraps the current node as the second operand of a type-134
                // Operation, with the index first. With tknIndex 5 and suffixes of 3 and 2 tokens,
                // the match length grows 1, 4, 6 and the outer position spans tokens 5 to 10.
                while( ( rangeIndex = BasicRuleSet.RULE_RANGEINDEX.getParsedValue( index, _pc ) ) != null ) {
                    index += rangeIndex.getMatchLength();
                    pv.modify( index - tknIndex, new Operation( 134, rangeIndex.getEvaluable(), pv.getEvaluable(), new Position( tokens.get( tknIndex ), tokens.get( - 1 + index ) ) ) );
                }
                return pv;
            }
        }
        return null;
    }
}
