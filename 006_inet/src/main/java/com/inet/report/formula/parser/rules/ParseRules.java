/*
 * Holds one shared instance of each ParseRule in static fields, and the rule classes call each
 * other through them at parse time, for example ParseRules.fullExpressionRule. All fields except
 * defaultRule are package-private. The operator rules take the field declared just above them as a
 * constructor argument. Static initializers run top to bottom, so moving one of them above the
 * rule it wraps would pass null. The chain starts at identifierRule and ends at
 * fullExpressionRule, the rule that other rules call for a complete expression.
 */
package com.inet.report.formula.parser.rules;

/**
 * This class is a central list of parsing rules which are used by
 * the parser. Operator rules are chained so that each one delegates
 * to the rule of the next higher precedence.
 *
 */
public abstract class ParseRules {

    final static ParseRule baseRule = new FormulaRule();
    final static ParseRule expressionRule = new StatementBlockRule();
    final static ParseRule unaryRule = new StatementSequenceRule();
    final static ParseRule groupRule = new PrimaryRule();
    final static ParseRule constantRule = new AssignmentRule();
    final static ParseRule declarationRule = new VariableDeclarationRule( false );
    final static ParseRule qualifiedCallRule = new FunctionCallRule3();
    final static ParseRule memberAccessRule = new IfRule();
    final static ParseRule loopRule = new LoopRule2();
    final static ParseRule conditionRule = new ForLoopRule();
    final static ParseRule selectCaseRule = new SelectCaseRule();
    final static ParseRule invocationRule = new FunctionCallRule2();
    final static ParseRule argumentRule = new ParenthesizedRule();
    final static ParseRule stringRule = new ParenthesesRule();
    final static ParseRule nullRule = new OptionRule();

    /**
     * The inner VariableDeclarationRule runs in single-variable mode: it parses one name without a
     * leading keyword and returns right after it.
     */
    final static ParseRule singleDeclarationRule = new FunctionCallRule( new VariableDeclarationRule( true ), true );

    final static ParseRule listLiteralRule = new ListLiteralRule();
    final static ParseRule collectionLiteralRule = new CollectionLiteralRule();
    final static ParseRule identifierRule = new LiteralRule();
    /**
     * Each BinaryOperatorRule or PrefixOperatorRule gets the rule it wraps plus the token types it
     * handles. Where several types are listed, as in multiplyRule, they all belong to one level.
     */
    final static ParseRule powerRule = new BinaryOperatorRule( identifierRule, 94 );
    final static ParseRule modulusOperatorRule = new PrefixOperatorRule( powerRule, 36 );
    final static ParseRule subtractRule = new PrefixOperatorRule( modulusOperatorRule, 45 );
    final static ParseRule addRule = new PrefixOperatorRule( subtractRule, 43 );
    final static ParseRule multiplyRule = new BinaryOperatorRule( addRule, 42, 47, 37 );
    final static ParseRule integerDivideRule = new BinaryOperatorRule( multiplyRule, 92 );
    final static ParseRule modRule = new BinaryOperatorRule( integerDivideRule, 712 );
    final static ParseRule signRule = new BinaryOperatorRule( modRule, 43, 45 );
    /**
     * concatenationRule builds on valueRule, not on signRule. valueRule is created without a
     * wrapped rule, and SelectCaseRule uses it directly for each case value.
     */
    final static ParseRule valueRule = new ComparisonRule();
    final static ParseRule concatenationRule = new BinaryOperatorRule( valueRule, 38 );
    final static ParseRule logicalAndRule = new BinaryOperatorRule( concatenationRule, 700 );
    final static ParseRule logicalOrRule = new BinaryOperatorRule( logicalAndRule, 701 );
    final static ParseRule comparisonRule = new BinaryOperatorRule( logicalOrRule, 61, 709, 60, 710, 62, 711 );
    final static ParseRule likeRule = new BinaryOperatorRule( comparisonRule, 714 );
    final static ParseRule notRule = new PrefixOperatorRule( likeRule, 702 );
    final static ParseRule xorRule = new BinaryOperatorRule( notRule, 703 );
    final static ParseRule eqvRule = new BinaryOperatorRule( xorRule, 704 );
    final static ParseRule impRule = new BinaryOperatorRule( eqvRule, 705 );
    final static ParseRule isRule = new BinaryOperatorRule( impRule, 706 );
    final static ParseRule fullExpressionRule = new BinaryOperatorRule( isRule, 707 );

    /**
     * the default rule for the parser. This is just an alias for the
     * base rule.
     */
    public final static ParseRule defaultRule = baseRule;
}
