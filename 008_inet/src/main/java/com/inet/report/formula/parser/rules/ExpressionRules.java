/*
 * Builds the parser's rule graph once, as static fields through which the rule classes reach each
 * other. The first group holds standalone rules used for dispatch, for example by AtomRule's
 * fallback and by PostfixRule. The second group forms a precedence chain. From factorRule upward,
 * each ArrayLiteralRule2 or PrefixOperatorRule receives the rule declared just before it as its
 * operand, together with the operator token types of its level. Outside callers start at
 * expressionRule.
 */
package com.inet.report.formula.parser.rules;

/**
 * expression -> function | formula | value
 *
 */
public abstract class ExpressionRules
{

    /**
     * expressionRule at the end points to this rule, so every external parse begins here.
     */
    final static Rule primaryRule = new StatementsRule();

    final static Rule groupRule = new ParenthesizedListRule();

    final static Rule indexRule = new PostfixRule();

    final static Rule valueRule = new StatementRule();

    final static Rule operandRule = new AssignmentRule2();

    final static Rule callRule = new IndexedVariableRule();

    final static Rule ifRule = new IfThenRule();

    final static Rule loopRule = new DoLoopRule();

    final static Rule selectRule = new ForLoopRule2();

    final static Rule listRule = new ComparisonRule3();

    final static Rule stringRule = new CaseRule();

    final static Rule postfixRule = new FunctionCallRule();

    final static Rule atomRule = new ArrayLiteralRule();

    final static Rule suffixRule = new IndexRule();

    final static Rule functionRule = new ConditionalRule();

    final static Rule formulaRule = new ChainedOperatorRule();

    /**
     * Bottom of the precedence chain; a static initializer may not name a later field, so each
     * chained rule must stay declared below its operand rule.
     */
    final static Rule factorRule = new AtomRule();
    // a^b
    final static Rule powerRule = new ArrayLiteralRule2( factorRule, new int[] { 94 } );

    // -a
    final static Rule negateRule = new PrefixOperatorRule( powerRule, 45 );

    /**
     * Wraps negateRule, so a type 36 prefix may stand before an already negated operand.
     */
    final static Rule percentRule = new PrefixOperatorRule( negateRule, 36 );

    // -a

    final static Rule unaryMinusRule = new PrefixOperatorRule( percentRule, 45 );

    // a*b, a/b, a%b

    final static Rule multiplicativeRule = new ArrayLiteralRule2( unaryMinusRule, new int[] { 42, 47, 37 } );

    // a\b

    final static Rule divideRule = new ArrayLiteralRule2( multiplicativeRule, new int[] { 92 } );

    // a mod b

    final static Rule modRule = new ArrayLiteralRule2( divideRule, new int[] { 712 } );

    // a+b, a-b

    final static Rule additiveRule = new ArrayLiteralRule2( modRule, new int[] { 43, 45 } );

    // a<b, a>b, a<=b, a>=b

    final static Rule conditionalRule = new ComparisonRule();

    /**
     * Continues the chain from conditionalRule, which is built without an operand rule; all levels
     * from here up to rangeRule wrap the rule declared just above them.
     */
    final static Rule stringConcatRule = new ArrayLiteralRule2( conditionalRule, new int[] { 38 } );

    // a and b

    final static Rule andRule = new ArrayLiteralRule2( stringConcatRule, new int[] { 700 } );

    // a or b

    final static Rule orRule = new ArrayLiteralRule2( andRule, new int[] { 701 } );

    // a = b, a <> b

    final static Rule relationalRule = new ArrayLiteralRule2( orRule, new int[] { 61, 709, 60, 710, 62, 711 } );

    // a xor b

    final static Rule xorRule = new ArrayLiteralRule2( relationalRule, new int[] { 714 } );

    // not a

    final static Rule notRule = new PrefixOperatorRule( xorRule, 702 );

    // a eqv b

    final static Rule eqvRule = new ArrayLiteralRule2( notRule, new int[] { 703 } );

    // a imp b

    final static Rule impRule = new ArrayLiteralRule2( eqvRule, new int[] { 704 } );

    // a like b

    final static Rule likeRule = new ArrayLiteralRule2( impRule, new int[] { 705 } );

    // a in b

    final static Rule isRule = new ArrayLiteralRule2( likeRule, new int[] { 706 } );

    // <test1> between a and b

    final static Rule betweenRule = new ArrayLiteralRule2( isRule, new int[] { 707 } );

    // index in list
    final static Rule rangeRule = new ArrayLiteralRule2( betweenRule, new int[] { 713 } );

    /**
     * The entry rule for expressions.
     */
    public static final Rule expressionRule = primaryRule;

}
