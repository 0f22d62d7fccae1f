/*
 * Holds the parser rules as shared static instances and wires the operator rules into a precedence
 * chain. Each chained rule takes the previously declared rule as its operand rule. The last link,
 * membershipRule, is the lowest level, and AssignmentRule2 falls back to it. expressionRule
 * exposes rootRule as the public entry point. Because the same instances serve every parse, the
 * rules shown keep only constructor-set fields and read tokens from the ParseContext argument.
 */
package com.inet.report.formula.parser.rules;

/**
 * 
 * Expressions and syntactic rules
 * Operator rules go from highest precedence at top to lowest at bottom
 */
public abstract class ExpressionRules
{

    // root 
    final static ParseRule rootRule = new StatementRule();

    final static ParseRule literalRule = new ParenthesesRule2();

    final static ParseRule groupRule = new PrimaryRule();

    final static ParseRule assignmentRule = new AssignmentRule2();

    final static ParseRule declarationRule = new DeclarationRule();

    final static ParseRule callRule = new FunctionCallRule3();

    final static ParseRule blockRule = new IfRule();

    final static ParseRule loopRule = new LoopRule();
    final static ParseRule ifRule = new ForLoopRule2();

    final static ParseRule constantRule = new RelationalPrefixRule();
    final static ParseRule identifierRule = new SelectRule();
    final static ParseRule parenthesisRule = new ParenthesisRule();
    final static ParseRule stringRule = new ArrayLiteralRule();

    final static ParseRule indexRule = new ArrayIndexRule();

    final static ParseRule optionRule = new OptionRule();

    final static ParseRule declarationStatementRule = new ArgumentListRule( declarationRule, false );

    final static ParseRule returnRule = new IdentifierRule();
    final static ParseRule exitRule = new LiteralRule();

    final static ParseRule operandRule = new PrimaryRule2();

    /**
     * Static finals are initialized in textual order, so each chained rule must be declared after
     * the rule it wraps. A forward reference by simple name does not compile, and one written as
     * ExpressionRules.name would see null.
     */
    final static ParseRule powerRule = new BinaryOperatorRule( operandRule, new int[] { 94 } );

    /**
     * Exponentiation sits below the unary prefixes. For the tokens 45, a, 94, b, the prefix
     * therefore applies to the whole power a 94 b.
     */
    final static ParseRule unaryNegationRule = new UnaryOperatorRule( powerRule, 45 );
    final static ParseRule logicalNotRule = new UnaryOperatorRule( unaryNegationRule, 36 );

    /**
     * The prefix levels in the order 45, 36, 45 allow one 45, then one 36, then another 45 in
     * front of an operand.
     */
    final static ParseRule unaryMinusRule = new UnaryOperatorRule( logicalNotRule, 45 );

    final static ParseRule multiplicativeRule = new BinaryOperatorRule( unaryMinusRule, new int[] { 42, 47, 37 } );

    final static ParseRule integerDivisionRule = new BinaryOperatorRule( multiplicativeRule, new int[] { 92 } );

    final static ParseRule modulusRule = new BinaryOperatorRule( integerDivisionRule, new int[] { 712 } );

    final static ParseRule additiveRule = new BinaryOperatorRule( modulusRule, new int[] { 43, 45 } );

    final static ParseRule concatOperandRule = new OperatorRule();
    final static ParseRule concatRule = new BinaryOperatorRule( concatOperandRule, new int[] { 38 } );

    /**
     * 700 binds tighter than 701 because andRule is orRule's operand. So a 701 b 700 c groups as a
     * 701 (b 700 c).
     */
    final static ParseRule andRule = new BinaryOperatorRule( concatRule, new int[] { 700 } );
    final static ParseRule orRule = new BinaryOperatorRule( andRule, new int[] { 701 } );
    /**
     * Comparisons wrap the 700 and 701 levels, so a 61 b 701 c compares a with (b 701 c).
     */
    final static ParseRule comparisonRule = new BinaryOperatorRule( orRule, new int[] { 61, 709, 60, 710, 62, 711 } );
    final static ParseRule xorRule = new BinaryOperatorRule( comparisonRule, new int[] { 714 } );
    /**
     * The 702 prefix sits between the 714 and 703 levels, so its operand is a full 714-level
     * expression.
     */
    final static ParseRule notPrefixRule = new UnaryOperatorRule( xorRule, 702 );
    final static ParseRule eqvRule = new BinaryOperatorRule( notPrefixRule, new int[] { 703 } );
    final static ParseRule impRule = new BinaryOperatorRule( eqvRule, new int[] { 704 } );
    final static ParseRule typeTestRule = new BinaryOperatorRule( impRule, new int[] { 705 } );
    final static ParseRule patternRule = new BinaryOperatorRule( typeTestRule, new int[] { 706 } );
    /**
     * AssignmentRule2 restarts here when a statement is not an assignment or exit form.
     */
    final static ParseRule membershipRule = new BinaryOperatorRule( patternRule, new int[] { 707 } );

    public final static ParseRule expressionRule=rootRule;
}
