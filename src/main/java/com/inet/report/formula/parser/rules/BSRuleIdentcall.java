package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaUtils;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.EvaluableInternal;
import com.inet.report.formula.ast.Operation;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.FunctionFactory;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * A rule to evaluate if the context is a identifier call
 * 
 */
public class BSRuleIdentcall extends RuleBase {

    @Override
    public ParserReturnValue getParsedValue( int index, ParserContext context ) throws FormulaException {
        // This call has no effect on parsing.
        Double.toString( 1.0 );
        List<Token> tokenList = context.getTokenList();
        int curIndex = index;
        Token curToken = tokenList.get( curIndex++ );

        // an identifier call always begins with an identifier
        switch( curToken.getType() ) {
            case 301:
            case 613:
            case 614:
            case 615:
            case 621:
                break;
            default:
                // not an identifier call
                return null;
        }

        // maybe we have a functioncall
        FunctionFactory.FunctionReference funcref = null;
        Evaluable[] ex = null;

        String ident = curToken.getContent();
        // A name matching the formula's own function name is never looked up as a built-in
        // function, so it resolves as a variable.
        if( !ident.equalsIgnoreCase( context.getFormula().getFunctionName() ) ) {
            funcref = context.getFunctionFactory().getFunctionDescription( ident );
        }
        // a identifier may be followed by a parameter list or an array index
        ArrayList<Evaluable> list = null;
        if( tokenList.get( curIndex ).getType() == 40 ) {
            // increase where we look
            curIndex += 1;

            curToken = tokenList.get( curIndex );
            list = new ArrayList<Evaluable>();
            // Parameters are read until ")"; each must be followed by "," or ")", so a trailing
            // comma followed by ")" fails at the next value.
            while( curToken.getType() != 41 ) {
                ParserReturnValue curValue = BasicRuleSet.RULE_HASVALUE.getParsedValue( curIndex, context );
                if( curValue == null ) {
                    throw FormulaParserException.create( ErrorCode.TokenMismatch, false, curToken, ")" );
                }
                list.add( curValue.getEvaluable() );
                curIndex += curValue.getMatchLength();
                curToken = tokenList.get( curIndex++ );

                // we finish this rule either with a , or with )
                if( curToken.getType() != 44 && curToken.getType() != 41 ) {
                    throw FormulaParserException.create( ErrorCode.TokenMismatch, false, curToken, ",", ")" );
                }
            }

            // now we have all parameters here
            // check number of parameter (and type will be checked in the
            // function creation)
            if( list.size() == 0 ) {
                // without parameters the closing bracket has not been skipped yet
                curIndex += 1;
            }

            /* create all these evaluable */
            ex = list.toArray( new Evaluable[list.size()] );
        }

        Evaluable ret;

        if( funcref != null ) {
            // a known function leads to a function call
            Token startToken = tokenList.get( index );
            try {
                ret = context.getFunctionFactory().getFunction( funcref, ex, startToken );

                if( ret != null && ret instanceof EvaluableInternal ) {
                    ( (EvaluableInternal)ret ).setPosition( new Position( tokenList.get( index ), tokenList.get( curIndex - 1 ) ) );
                }
            } catch( ReportException e ) {
                throw FormulaParserException.create( e.getMessage(), false, startToken, e.getErrorCode() );
            }
        } else {
            // otherwise the identifier has to be a variable
            int tmpIndex = index;
            try {
                ret = context.getVariable( tokenList.get( tmpIndex ), false );
            } catch( ReportException e ) {
                // if we don't get get a variable, there seams to be another
                // problem
                throw FormulaParserException.create( ErrorCode.UnknownVariableOrFunction, false, tokenList.get( tmpIndex ), tokenList.get( tmpIndex )
                    .getContent() );
            }
            // variable found, there may be additional to variable
            // one level of array access was found
            if( list != null ) {
                // but more parameters possible results in an error
                if( list.size() == 1 ) {
                    // For variables only a single bracketed value is an array index; more than one
                    // value gives a range index error spanning the parameters.
                    context.getProfile().allowes( ret );

                    // array access
                    ret = new Operation( 134, list.get( 0 ), ret, new Position( tokenList.get( index ), tokenList.get( curIndex ) ) );
                } else {
                    throw FormulaUtils.createFormulaException(
                        FormulaParserException.create( ErrorCode.RangeIndexRequired, true, tokenList.get( index + 2 ) ), new Position(
                            tokenList.get( index + 2 ), tokenList.get( curIndex - 2 ) ) );
                }
            }
            // Variables return here, so further range indices after a variable are not parsed by
            // this rule.
            return new ParserReturnValue( curIndex - index, ret );
        }

        // now range indices can be given
        curToken = tokenList.get( curIndex );
        // Only function results can take chained range indices; a "(" that is not a range index
        // ends the loop and is left for the caller.
        while( curToken.getType() == 40 ) {
            ParserReturnValue curValue = BasicRuleSet.RULE_RANGEINDEX.getParsedValue( curIndex, context );
            if( curValue != null ) {
                curIndex += curValue.getMatchLength();
                // we need to have a base
                context.getProfile().allowes( ret );

                // the found function will be placed to the previously found
                // function
                ret = new Operation( 134, curValue.getEvaluable(), ret, new Position( tokenList.get( index ), tokenList.get( curIndex - 1 ) ) );
            } else {
                break;
            }

            curToken = tokenList.get( curIndex );
        }
        // finally we have to check if the function is allowed within this
        // element
        context.getProfile().allowes( ret );
        return new ParserReturnValue( curIndex - index, ret );
    }

}
