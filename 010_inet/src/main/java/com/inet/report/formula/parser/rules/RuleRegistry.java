/*
 * Creates one shared instance of each grammar rule as a static field; rules reach one another
 * through these fields at parse time. Construction builds two stacks, one from groupRule up to
 * signedRule and one from expressionRule up to isRule. In each stack, every ChainRule or
 * PrefixRule receives the rule declared just above it plus the token types it handles. Parsing
 * begins at entryRule, which is startRule.
 */
package com.inet.report.formula.parser.rules;

/**
 * Shared instances of the parse rules.
 */
public abstract class RuleRegistry {

    /**
     * Static fields initialise in declaration order, so a rule passed to a constructor below must
     * be declared before the field that uses it. References made only inside parse methods carry
     * no such ordering.
     */
    static final ParseRule                        startRule             = new CaseListRule();

    /** Parses parenthesis. */
    static final ParseRule                        parenRule             = new ParenthesizedRule2();

    /**
     * Parses postfix.
     */
    static final ParseRule                        postfixRule           = new PostfixRule();

    /**
     * OperandRule ends by calling isRule, the outermost layer of the second stack, so operand
     * parsing passes through every layer of that stack.
     */
    static final ParseRule                        operandRule           = new OperandRule();

    /** Parses identifier. */
    static final ParseRule                        identifierRule        = new TypedIdentifierRule();

    /**
     * Field names and the rule classes they hold follow no single pattern. PostfixRule reaches
     * IndexedReferenceRule through this field for token 720, IfRule through literalRule for 400,
     * and ForRule through booleanLiteralRule for 420.
     */
    static final ParseRule                        keywordLiteralRule    = new IndexedReferenceRule();

    static final ParseRule                        literalRule           = new IfRule();

    /** Parses loop. */
    static final ParseRule                        loopRule              = new LoopRule();

    static final ParseRule                        booleanLiteralRule    = new ForRule();

    /**
     * SelectRule uses this instance for any test that starts with token 713.
     */
    static final ParseRule                        listItemRule          = new RelationalPrefixRule();

    /** Parses select. */
    static final ParseRule                        selectRule            = new SelectRule();

    static final ParseRule                        subscriptRule         = new IdentifierRule();

    static final ParseRule                        blockRule             = new ArrayLiteralRule();

    /** Parses index fpr reference. */
    static final ParseRule                        indexRule             = new RangeIndexRule();

    /**
     * PostfixRule sends token type 730 to this OptionRule instance.
     */
    static final ParseRule                        rangeRule             = new OptionRule();

    /**
     * Built with identifierRule as a constructor argument, so identifierRule must stay declared
     * above it.
     */
    static final ParseRule                        unaryRule             = new FunctionRule(identifierRule, false);

    static final ParseRule                        argumentRule          = new IdentifierChainRule();

    static final ParseRule                        listRule              = new ListRule();

    /**
     * groupRule is the innermost layer of the first stack, and powerRule is built directly on it.
     */
    static final ParseRule                        groupRule             = new PrimaryRule2();

    /**
     * Parses powerexpr.
     */
    static final ParseRule                        powerRule             = new ChainRule(groupRule, new int[]
                                                                                          {
        94
                                                                                          });

    /**
     * Four PrefixRule layers follow in a row. The 45 layer wraps powerRule, the 36 layer wraps
     * that, a second 45 layer wraps that, and the 43 layer wraps the result.
     */
    static final ParseRule                        subtractRule          = new PrefixRule(powerRule, 45);

    static final ParseRule                        dollarRule            = new PrefixRule(subtractRule, 36);

    static final ParseRule                        minusChainRule        = new PrefixRule(dollarRule, 45);

    static final ParseRule                        addRule               = new PrefixRule(minusChainRule, 43);

    /**
     * Three token types share this single layer, so they sit at the same level of the stack.
     */
    static final ParseRule                        multiplyRule          = new ChainRule(addRule, new int[]
                                                                                          {
        42, 47, 37
                                                                                          });

    static final ParseRule                        integerDivideRule     = new ChainRule(multiplyRule, new int[]
                                                                                          {
        92
                                                                                          });

    static final ParseRule                        modRule               = new ChainRule(integerDivideRule, new int[]
                                                                                          {
        712
                                                                                          });

    /**
     * Outermost layer of the first stack. Types 43 and 45 appear here as chain operators as well
     * as in the prefix layers.
     */
    static final ParseRule                        signedRule            = new ChainRule(modRule, new int[]
                                                                                          {
        43, 45
                                                                                          });

    /**
     * Innermost layer of the second stack; each ChainRule field after it wraps the one declared
     * just above.
     */
    static final ParseRule                        expressionRule        = new OperatorChainRule();

    static final ParseRule                        concatenationRule     = new ChainRule(expressionRule, new int[]
                                                                                          {
        38
                                                                                          });

    static final ParseRule                        andRule               = new ChainRule(concatenationRule, new int[]
                                                                                          {
        700
                                                                                          });

    static final ParseRule                        orRule                = new ChainRule(andRule, new int[]
                                                                                          {
        701
                                                                                          });

    /**
     * Six token types share this one layer.
     */
    static final ParseRule                        comparisonRule        = new ChainRule(orRule, new int[]
                                                                                          {
        61,
        709,
        60,
        710,
        62,
        711
                                                                                          });

    static final ParseRule                        rangeOperatorRule     = new ChainRule(comparisonRule, new int[]
                                                                                          {
        714
                                                                                          });

    /**
     * A PrefixRule (702) sits between chain layers in this stack, whereas the first stack keeps
     * its prefix layers together.
     */
    static final ParseRule                        conditionRule         = new PrefixRule(rangeOperatorRule, 702);

    static final ParseRule                        xorRule               = new ChainRule(conditionRule, new int[]
                                                                                          {
        703
                                                                                          });

    static final ParseRule                        eqvRule               = new ChainRule(xorRule, new int[]
                                                                                          {
        704
                                                                                          });

    static final ParseRule                        impRule               = new ChainRule(eqvRule, new int[]
                                                                                          {
        705
                                                                                          });

    static final ParseRule                        notRule               = new ChainRule(impRule, new int[]
                                                                                          {
        706
                                                                                          });

    /**
     * Outermost layer of the second stack and the one OperandRule calls.
     */
    static final ParseRule                        isRule                = new ChainRule(notRule, new int[]
                                                                                          {
        707
                                                                                          });

    /**
     * Bundle Rule has an entry rule.
     */
    public static final ParseRule                 entryRule             = startRule;

}
