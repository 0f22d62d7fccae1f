/*
 * Holds one shared instance of every rule in a static field, so rules reach each other by name at
 * parse time. This allows recursion such as operandRule calling itself. The operator rules form a
 * chain in which each wraps the rule declared just above it, from atomRule up to fallbackRule, so
 * later fields bind more loosely. Static initialisers run in textual order, so a rule passed to a
 * constructor must be declared earlier or it would be null.
 */
package com.inet.report.formula.parser.rules;

/**
 * Holder for all formula rules.
 */
public abstract class RuleRegistry {

    /**
     * The same instance is also exposed as rootRule, the entry point of the grammar.
     */
    static final ParseRule statementRule = new SequenceRule();

    static final ParseRule parenthesizedRule = new ParenthesisRule();

    static final ParseRule primaryExpressionRule = new PrimaryExpressionRule();

    /**
     * Used by statements and control structures for each sub-expression; it never returns null.
     */
    static final ParseRule operandRule = new OperandRule();

    static final ParseRule declarationRule = new DeclarationRule();

    static final ParseRule lambdaRule = new LambdaRule();

    static final ParseRule ifRule = new IfRule2();

    static final ParseRule loopRule = new LoopRule();

    static final ParseRule forRule = new ForRule();

    static final ParseRule caseValueRule = new ComparisonPrefixRule();

    static final ParseRule selectRule = new SelectRule();

    static final ParseRule identifierRule = new IdentifierRule();

    static final ParseRule bracketArrayRule = new BracketArrayRule();

    /**
     * Shared by every rule that accepts index groups after a value, literal or declared variable.
     */
    static final ParseRule indexRule = new RangeIndexRule();

    static final ParseRule optionRule = new OptionRule();

    /**
     * Receives the already built declarationRule instance, which is why declarationRule must be
     * declared above it.
     */
    static final ParseRule optionalDeclarationRule = new FunctionCallRule( declarationRule, false );

    static final ParseRule blockRule = new IdentifierChainRule();

    static final ParseRule arrayLiteralRule = new ArrayLiteralRule();

    /**
     * The innermost operand of the operator chain.
     */
    static final ParseRule atomRule = new PrimaryRule2();

    // operator rules, from the highest to the lowest precedence
    static final ParseRule powerRule = new BinaryOperatorRule( atomRule, new int[] { 94 } );

    /**
     * Each PrefixOperatorRule takes one operator token type and wraps the rule declared above it.
     */
    static final ParseRule unaryMinusRule = new PrefixOperatorRule( powerRule, 45 );

    static final ParseRule prefixRule = new PrefixOperatorRule( unaryMinusRule, 36 );

    static final ParseRule subtractRule = new PrefixOperatorRule( prefixRule, 45 );

    static final ParseRule addRule = new PrefixOperatorRule( subtractRule, 43 );

    static final ParseRule multiplicativeRule = new BinaryOperatorRule( addRule, new int[] { 42, 47, 37 } );

    static final ParseRule integerDivideRule = new BinaryOperatorRule( multiplicativeRule, new int[] { 92 } );

    static final ParseRule modRule = new BinaryOperatorRule( integerDivideRule, new int[] { 712 } );

    static final ParseRule additiveRule = new BinaryOperatorRule( modRule, new int[] { 43, 45 } );

    static final ParseRule shiftRule = new BinaryOperatorRule2();

    static final ParseRule concatRule = new BinaryOperatorRule( shiftRule, new int[] { 38 } );

    static final ParseRule andRule2 = new BinaryOperatorRule( concatRule, new int[] { 700 } );

    static final ParseRule orRule3 = new BinaryOperatorRule( andRule2, new int[] { 701 } );

    static final ParseRule comparisonRule3 = new BinaryOperatorRule( orRule3, new int[] { 61, 709, 60, 710, 62, 711 } );

    static final ParseRule andRule3 = new BinaryOperatorRule( comparisonRule3, new int[] { 714 } );

    static final ParseRule logicalRule2 = new PrefixOperatorRule( andRule3, 702 );

    static final ParseRule equalityRule3 = new BinaryOperatorRule( logicalRule2, new int[] { 703 } );

    static final ParseRule relationalRule3 = new BinaryOperatorRule( equalityRule3, new int[] { 704 } );

    static final ParseRule ifElseRule3 = new BinaryOperatorRule( relationalRule3, new int[] { 705 } );

    static final ParseRule assignmentRule3 = new BinaryOperatorRule( ifElseRule3, new int[] { 706 } );

    /**
     * The loosest-binding operator rule. OperandRule falls back to it for any ordinary expression.
     */
    static final ParseRule fallbackRule = new BinaryOperatorRule( assignmentRule3, new int[] { 707 } );

    /**
     * Public alias of statementRule and the only field visible outside this package.
     */
    public static final ParseRule rootRule = statementRule;
}
