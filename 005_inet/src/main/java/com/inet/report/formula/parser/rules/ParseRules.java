/*
 * Holds one shared instance of every parse rule; rules reach each other through these static
 * fields at parse time. The operator rules form precedence chains in which each
 * BinaryOperatorRule2 or PrefixOperatorRule wraps the rule declared just before it, so a field
 * further down binds more loosely and pairRule, the loosest, is what AssignRule falls back to for
 * plain expressions.
 */
package com.inet.report.formula.parser.rules;

public abstract class ParseRules {

    static final ParseRule primaryRule = new PrimaryRule();

    static final ParseRule signRule = new SignRule();

    static final ParseRule callRule = new PostfixRule();

    /**
     * expressionRule is an AssignRule, so every rule parsing a sub-expression through it also
     * accepts assignments and loop-control keywords there.
     */
    static final ParseRule expressionRule = new AssignRule();

    static final ParseRule declarationRule = new DeclarationRule();

    static final ParseRule ifRule = new ElementAccessRule();

    static final ParseRule funcRule = new FuncRule();

    static final ParseRule loopRule = new LoopRule();

    static final ParseRule notRule = new NotRule();

    static final ParseRule stringRule = new ComparisonOperatorRule();

    static final ParseRule boolRule = new SelectExpressionRule();

    static final ParseRule negateRule = new NegateRule();

    static final ParseRule lookupRule = new ArrayRule();

    static final ParseRule indexRule = new ArrayIndexRule();

    static final ParseRule optionRule = new OptionRule();

    static final ParseRule optionalDeclRule = new FunctionDeclarationRule( declarationRule, false );

    static final ParseRule selectRule = new IdentifierRule();

    static final ParseRule tupleRule = new ConstantRule();

    static final ParseRule literalRule = new LiteralRule();

    /**
     * A wrapper must be declared after the rule it wraps, because static fields are initialised
     * top to bottom.
     */
    static final ParseRule powerRule = new BinaryOperatorRule2( literalRule, new int[]{ 94 } );

    static final ParseRule unaryMinusRule = new PrefixOperatorRule( powerRule, 45 );

    static final ParseRule dollarRule = new PrefixOperatorRule( unaryMinusRule, 36 );

    /**
     * Types 43 and 45 appear here as prefixes and in signedSumRule as binary operators: a leading
     * one is taken by these prefix rules, one after an operand by signedSumRule's loop.
     */
    static final ParseRule prefixMinusRule = new PrefixOperatorRule( dollarRule, 45 );

    static final ParseRule additionRule = new PrefixOperatorRule( prefixMinusRule, 43 );

    static final ParseRule multiplicationRule = new BinaryOperatorRule2( additionRule, new int[]{ 42, 47, 37 } );

    static final ParseRule backslashRule = new BinaryOperatorRule2( multiplicationRule, new int[]{ 92 } );

    static final ParseRule modRule = new BinaryOperatorRule2( backslashRule, new int[]{ 712 } );

    static final ParseRule signedSumRule = new BinaryOperatorRule2( modRule, new int[]{ 43, 45 } );

    /**
     * parenRule is built without an operand, so the chain from concatRule upward starts at it
     * rather than at signedSumRule.
     */
    static final ParseRule parenRule = new BinaryOperatorRule();

    static final ParseRule concatRule = new BinaryOperatorRule2( parenRule, new int[]{ 38 } );

    static final ParseRule andRule = new BinaryOperatorRule2( concatRule, new int[]{ 700 } );

    static final ParseRule orRule = new BinaryOperatorRule2( andRule, new int[]{ 701 } );

    static final ParseRule comparisonRule =
        new BinaryOperatorRule2( orRule, new int[]{ 61, 709, 60, 710, 62,
            711 } );

    static final ParseRule inRule = new BinaryOperatorRule2( comparisonRule, new int[]{ 714 } );

    /**
     * isRule takes 702 as a prefix before its operand, not between two operands.
     */
    static final ParseRule isRule = new PrefixOperatorRule( inRule, 702 );

    static final ParseRule likeRule = new BinaryOperatorRule2( isRule, new int[]{ 703 } );

    static final ParseRule betweenRule = new BinaryOperatorRule2( likeRule, new int[]{ 704 } );

    static final ParseRule rangeRule = new BinaryOperatorRule2( betweenRule, new int[]{ 705 } );

    static final ParseRule pipeRule = new BinaryOperatorRule2( rangeRule, new int[]{ 706 } );

    static final ParseRule pairRule = new BinaryOperatorRule2( pipeRule, new int[]{ 707 } );

    public static final ParseRule defaultRule = primaryRule;
}
