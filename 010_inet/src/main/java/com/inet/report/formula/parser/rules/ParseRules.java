/*
 * Holds one shared instance of each parse rule as package-level static finals that the individual
 * rules reach through ParseRules, so every rule calls the same instances. Java initializes these
 * fields in textual order. Each operator rule takes the rule declared just above it as a
 * constructor argument, so a rule must stay below anything it wraps.
 */
package com.inet.report.formula.parser.rules;

/**
 * Central registry of {@link ParseRule} singletons and their wiring.
 * The operator rules are chained: each one is built on the rule declared before it.
 */
public abstract class ParseRules
{
    static final ParseRule defaultRule = new FormulaRule();

    /**
     * Statement-list rule that DoLoopRule and SelectCaseRule use to parse loop bodies and case
     * branches.
     */
    static final ParseRule blockRule = new StatementListRule();

    static final ParseRule exitRule = new ShortStatementListRule();

    static final ParseRule forRule = new PrimaryRule();

    static final ParseRule gotoRule = new AssignmentRule();

    /**
     * Built with false, so it only matches after a declaration keyword and accepts a
     * comma-separated list of names.
     */
    static final ParseRule identifierRule = new VariableDeclarationRule( false );

    static final ParseRule callRule = new PrefixedCallRule();

    static final ParseRule sequenceRule = new IfBlockRule();

    static final ParseRule loopRule = new DoLoopRule();

    static final ParseRule ifRule = new ForRule2();

    static final ParseRule selectRule = new SelectCaseRule();

    static final ParseRule assignmentRule = new FunctionCallRule();

    /**
     * Suffix rule that BuiltinChainRule and IdentifierChainRule2 apply repeatedly after their
     * first token.
     */
    static final ParseRule subscriptRule = new ParenthesizedRule();

    static final ParseRule unaryRule = new ParenthesisRule();

    static final ParseRule nullRule = new OptionRule();

    /**
     * The inner rule is built with true, so it parses a single name without a leading keyword.
     */
    static final ParseRule declarationRule = new FunctionRule( new VariableDeclarationRule( true ), true );

    static final ParseRule identifierChainRule = new IdentifierChainRule2();

    static final ParseRule builtinChainRule = new BuiltinChainRule();


    // -----------------------------------------------------------------------
    // Operand rule and the operator chain built on it
    // -----------------------------------------------------------------------

    static final ParseRule operandRule = new PrimaryRule3();

    /**
     * Innermost link of the first chain; each following rule up to signRule wraps the one before
     * it, using the listed token types.
     */
    static final ParseRule powerRule = new ChainRule( operandRule, new int[]{94} );

    static final ParseRule stringRule = new PrefixRule( powerRule, 36 );

    static final ParseRule subtractRule = new PrefixRule( stringRule, 45 );

    static final ParseRule addRule = new PrefixRule( subtractRule, 43 );

    static final ParseRule multiplyRule = new ChainRule( addRule, new int[]{42, 47, 37} );

    static final ParseRule integerDivideRule = new ChainRule( multiplyRule, new int[]{92} );

    static final ParseRule modulusRule = new ChainRule( integerDivideRule, new int[]{712} );

    static final ParseRule signRule = new ChainRule( modulusRule, new int[]{43, 45} );

    /**
     * A second chain starts here from relationalOperandRule rather than from signRule;
     * SelectCaseRule also calls it directly to parse each case value.
     */
    static final ParseRule relationalOperandRule = new ComparisonRule();

    static final ParseRule andRule = new ChainRule( relationalOperandRule, new int[]{38} );

    static final ParseRule orRule = new ChainRule( andRule, new int[]{700} );

    static final ParseRule xorRule = new ChainRule( orRule, new int[]{701} );

    static final ParseRule comparisonRule = new ChainRule( xorRule, new int[]{61, 709, 60, 710, 62, 711} );

    static final ParseRule likeRule = new ChainRule( comparisonRule, new int[]{714} );

    static final ParseRule isRule = new PrefixRule( likeRule, 702 );

    static final ParseRule eqvRule = new ChainRule( isRule, new int[]{703} );

    static final ParseRule impRule = new ChainRule( eqvRule, new int[]{704} );

    static final ParseRule andAlsoRule = new ChainRule( impRule, new int[]{705} );

    static final ParseRule orElseRule = new ChainRule( andAlsoRule, new int[]{706} );

    /**
     * Outermost rule of the chain, used by DoLoopRule, PrefixedCallRule, SelectCaseRule and
     * VariableDeclarationRule wherever a full expression is required.
     */
    static final ParseRule expressionRule = new ChainRule( orElseRule, new int[]{707} );

    /** Public alias for the root rule used to parse entire formula strings. */
    public static final ParseRule defaultRuleAlias = defaultRule;
}
