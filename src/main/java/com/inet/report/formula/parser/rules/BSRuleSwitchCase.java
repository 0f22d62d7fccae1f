/*
 * Parses a select-case statement into a SELECT Branch: after 'select' 'case' it reads the selector
 * value, then loops over 'case' clauses. Each clause is either a list of values separated by
 * type-44 tokens, followed by a line break and a line sequence, or a single 'case else' body.
 * Values and bodies are gathered in parallel lists and flattened at the end, so every value maps
 * to its clause's body. The statement must close with 'end select'. If every body is empty the
 * tokens are still consumed but the evaluable is null; a start other than 'select' yields null.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.Branch;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Rule for a switch case statement.
 */
public class BSRuleSwitchCase extends RuleBase {

    /**
     * {@inheritDoc}
     */
    @Override
    public ParserReturnValue getParsedValue( int tknIndex, ParserContext _pc ) throws FormulaException {

        List<Token> tokens = _pc.getTokenList();
        Token token;
        ParserReturnValue pv = null;
        int starttknIndex = tknIndex;
        token = tokens.get( tknIndex );
        // Stays true until some case or case-else body yields a non-null evaluable; it decides at
        // the end whether the Branch is returned at all.
        boolean nobody = true;

        // 'select'
        if( token.getType() == 410 ) {
            // 'select' must be followed directly by 'case', and a mismatch is reported at that
            // following token.
            tknIndex++;

            // 'case'
            token = tokens.get( tknIndex++ );
            if( token.getType() != 411 ) {
                throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tokens.get( - 1 + tknIndex ), "case" ); //$NON-NLS-1$
            }

            Branch selBranch = new Branch( Branch.Type.SELECT );

            // Value of 'select case'
            pv = BasicRuleSet.RULE_HASVALUE.getParsedValue( tknIndex, _pc );
            // A missing selector is an error; pv keeps the selector's result and is reused as the
            // return value, with its length and evaluable replaced through modify.
            if( pv == null ) {
                throw FormulaParserException.create( ErrorCode.ValueRequired, true, tokens.get( tknIndex ) );
            }
            tknIndex += pv.getMatchLength();
            // Counts single case values, not clauses, including values of clauses whose body turns
            // out empty; it only sizes the flattened lists.
            int cases = 0; // number of case values

            // resolve 'case' items
            tknIndex = skipSemiTokens( tknIndex, _pc );
            boolean defaultf = false;
            // After the skipped separators, a token other than 'case' means no clause is parsed
            // and the line-break check after the loop applies at once.
            token = tokens.get( tknIndex );

            // Kept in step: caseValues.get(i) holds the values whose body is caseBlock.get(i);
            // clauses with an empty body go into neither.
            List<List<Evaluable>> caseValues = new ArrayList<List<Evaluable>>();
            List<Evaluable> caseBlock = new ArrayList<Evaluable>();

            // 'case'
            while( token.getType() == 411 ) {
                int startCaseIndex;
                ParserReturnValue casePv;
                tknIndex++;
                token = tokens.get( tknIndex );

                // 'case else'
                if( token.getType() == 402 ) {
                    // A second 'case else' is rejected; the else clause's place among the value
                    // clauses is not checked.
                    if( defaultf ) {
                        throw FormulaParserException.create( ErrorCode.CaseElseOnlyOnce, false, tokens.get( tknIndex ) );
                    }
                    defaultf = true;

                    tknIndex++;

                    // get body
                    startCaseIndex = skipSemiTokens( tknIndex, _pc );
                    // A null line-sequence result is an error, while a result with a null
                    // evaluable is an empty body that is dropped.
                    casePv = BasicRuleSet.RULE_LINESEQUENCE.getParsedValue( startCaseIndex, _pc );
                    if( casePv == null ) {
                        throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( startCaseIndex ) );
                    }
                    tknIndex = startCaseIndex + casePv.getMatchLength();
                    if( casePv.getEvaluable() != null ) {
                        selBranch.setDefaultBlock( casePv.getEvaluable() );
                        nobody = false;
                    }
                } else {
                    List<Evaluable> values = new ArrayList<Evaluable>();
                    Evaluable evaluable = null;
                    // The first value of a clause is required; a missing one is reported as
                    // ValueRequired at the token after 'case'.
                    casePv = BasicRuleSet.RULE_RANGE.getParsedValue( tknIndex, _pc );

                    if( casePv != null ) {
                        evaluable = casePv.getEvaluable();
                        tknIndex += casePv.getMatchLength();
                    } else {
                        throw FormulaParserException.create( ErrorCode.ValueRequired, true, tokens.get( tknIndex ) );

                    }
                    values.add( evaluable );
                    cases++;
                    token = tokens.get( tknIndex );
                    // Each type-44 token must be followed by one more value; a separator with
                    // nothing parseable after it reports BoolExpressionRequired.
                    while( token.getType() == 44 ) {
                        tknIndex++;

                        casePv = BasicRuleSet.RULE_RANGE.getParsedValue( tknIndex, _pc );
                        evaluable = null;
                        if( casePv != null ) {
                            evaluable = casePv.getEvaluable();
                            tknIndex += casePv.getMatchLength();
                        } else {
                            throw FormulaParserException.create( ErrorCode.BoolExpressionRequired, false, tokens.get( tknIndex ) );
                        }
                        values.add( evaluable );
                        cases++;
                        token = tokens.get( tknIndex );
                    }
                    // The value list must end with a type-59 or type-58 token, reported as a
                    // missing line break, before the body is parsed.
                    if( token.getType() != 59 && token.getType() != 58 ) {
                        throw FormulaParserException.create( ErrorCode.LinebreakRequired, true, tokens.get( tknIndex ) );
                    }
                    startCaseIndex = skipSemiTokens( tknIndex, _pc );
                    casePv = BasicRuleSet.RULE_LINESEQUENCE.getParsedValue( startCaseIndex, _pc );
                    if( casePv == null ) {
                        throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( startCaseIndex ) );
                    }
                    tknIndex = startCaseIndex + casePv.getMatchLength();
                    // Only clauses with a real body are recorded; otherwise their values are
                    // discarded, though they were already counted in cases.
                    if( casePv.getEvaluable() != null ) {
                        nobody = false;
                        caseValues.add( values );
                        caseBlock.add( casePv.getEvaluable() );
                    }
                }
                token = tokens.get( tknIndex );
            }

            // Looks back at the token just before the current position, normally the last token of
            // the final clause body; it must be one of the line-break types.
            token = tokens.get( tknIndex - 1 );

            // check for 'line break'
            if( token.getType() != 59 && token.getType() != 58 ) {
                throw FormulaParserException.create( ErrorCode.LinebreakRequired, true, tokens.get( tknIndex ) );
            }
            // 'end' must be followed by 'select'; the second token is only read when the first is
            // 'end', and either failure points at the last token read.
            token = tokens.get( tknIndex++ );

            // check for 'end select'
            if( token.getType() != 404 || tokens.get( tknIndex++ ).getType() != 410 ) {
                throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tokens.get( tknIndex - 1 ), "end select"); //$NON-NLS-1$
            }
            selBranch.setCondition( pv.getEvaluable() );
            // Flattens the clauses into parallel arrays: 'case 1, 2' with body A and 'case 3' with
            // body B give cases [1, 2, 3] and blocks [A, A, B].
            if( cases > 0 ) {
                List<Evaluable> cases1 = new ArrayList<Evaluable>( cases );
                List<Evaluable> casesBlock = new ArrayList<Evaluable>( cases );
                for( int i = 0; i < caseBlock.size(); i++ ) {
                    Evaluable statements = caseBlock.get( i );
                    List<Evaluable> values = caseValues.get( i );
                    for( Evaluable eval : values ) {
                        cases1.add( eval );
                        casesBlock.add( statements );
                    }
                }
                selBranch.setCases( cases1.toArray( new Evaluable[cases1.size()] ) );
                selBranch.setBlocks( casesBlock.toArray( new Evaluable[casesBlock.size()] ) );
            }
            // Without any body the statement is consumed with a null evaluable; otherwise the
            // Branch spans from 'select' to the closing 'select' of 'end select'.
            if( nobody ) {
                pv.modify( tknIndex - starttknIndex, null );
            } else {
                selBranch.setPosition( new Position( tokens.get( starttknIndex ), tokens.get( tknIndex - 1 ) ) );
                pv.modify( tknIndex - starttknIndex, selBranch );
            }
        }

        return pv;
    }
}
