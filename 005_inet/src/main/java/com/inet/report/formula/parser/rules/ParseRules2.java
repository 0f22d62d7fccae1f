/*
 * Holds one shared instance of each parse rule as a static field, which the rule classes read as
 * ParseRules2 members to parse nested constructs. The operator rules are built as two chains, in
 * which each PrefixOperatorRule or BinaryOperatorRule2 gets the rule declared just before it as
 * its operand rule, together with the token types it handles. One chain runs from primaryRule up
 * to signedSumRule, and the other from valueRule up to comparisonRule. expressionEntry is the
 * public way in.
 */
package com.inet.report.formula.parser.rules;

public abstract class ParseRules2 {

	/**
	 * Static fields are initialized in the order they are written, so a rule can be passed to a
	 * constructor here only after its own field has been assigned; a field read before its
	 * declaration would still be null.
	 */
	static final ParseRule rootRule = new FunctionBlockRule();
	static final ParseRule expressionRule = new StatementListRule();
	static final ParseRule blockRule = new BlockRule();
	static final ParseRule dispatchRule = new ExpressionDispatchRule();

	static final ParseRule assignmentRule = new AssignmentRule();
	static final ParseRule declareRule = new DeclareRule(false);
	static final ParseRule functionCallRule = new FunctionCallRule();
	static final ParseRule ifRule = new IfExpressionRule();
	static final ParseRule loopRule = new LoopRule2();
	static final ParseRule forRule = new ForLoopRule();
	static final ParseRule selectCaseRule = new SelectCaseRule();
	static final ParseRule identifierRule = new IdentifierRule2();
	static final ParseRule operatorRule = new ParenthesizedRule();
	static final ParseRule exponentRule = new ParenthesesRule();

	static final ParseRule optionRule = new OptionRule();

	/**
	 * Uses its own DeclareRule in single mode, separate from declareRule, which parses whole
	 * declaration lists.
	 */
	static final ParseRule optionalDeclRule = new FunctionDeclarationRule(new DeclareRule(true), true);

	static final ParseRule identifierChainRule = new IdentifierChainRule();
	static final ParseRule andRule = new AndRule();

	static final ParseRule primaryRule = new PrimaryRule();
	// the priority rules are chained, one rule for every level
	static final ParseRule powerRule = new BinaryOperatorRule2(primaryRule, new int[]
			{ 94 });
	static final ParseRule dollarRule = new PrefixOperatorRule(powerRule, 36);
	static final ParseRule prefixMinusRule = new PrefixOperatorRule(dollarRule, 45);
	static final ParseRule prefixPlusRule = new PrefixOperatorRule(prefixMinusRule, 43);
	static final ParseRule multiplicationRule = new BinaryOperatorRule2(prefixPlusRule, new int[]
			{ 42, 47, 37
	});
	static final ParseRule backslashRule = new BinaryOperatorRule2(multiplicationRule, new int[]
			{ 92 });
	static final ParseRule modRule = new BinaryOperatorRule2(backslashRule, new int[]
			{ 712 });
	static final ParseRule signedSumRule = new BinaryOperatorRule2(modRule, new int[]
			{ 43, 45 });
	/**
	 * concatRule builds on this rule and not on signedSumRule, so the second chain starts here.
	 */
	static final ParseRule valueRule = new ComparisonRule();
	static final ParseRule concatRule = new BinaryOperatorRule2(valueRule, new int[]
			{ 38 });
	static final ParseRule logicalAndRule = new BinaryOperatorRule2(concatRule, new int[]
			{ 700
	});
	static final ParseRule logicalOrRule = new BinaryOperatorRule2(logicalAndRule, new int[]
			{ 701
	});
	static final ParseRule relationalRule = new BinaryOperatorRule2(logicalOrRule, new int[]
			{ 61, 709, 60, 710, 62, 711
	});
	static final ParseRule inRule = new BinaryOperatorRule2(relationalRule, new int[]
			{ 714 });

	@SuppressWarnings("javadoc")
	static final ParseRule isRule = new PrefixOperatorRule(inRule, 702);

	@SuppressWarnings("javadoc")
	static final ParseRule likeRule = new BinaryOperatorRule2(isRule, new int[]

	{ 703
	});

	@SuppressWarnings("javadoc")
	static final ParseRule betweenRule = new BinaryOperatorRule2(likeRule, new int[]

	{ 704
	});

	@SuppressWarnings("javadoc")
	static final ParseRule rangeRule = new BinaryOperatorRule2(betweenRule, new int[]

	{ 705
	});

	static final ParseRule pipeRule = new BinaryOperatorRule2(rangeRule, new int[]

	{ 706
	});

	static final ParseRule comparisonRule = new BinaryOperatorRule2(pipeRule, new int[]

	{ 707
	});

	/**
	 * The only public field; it refers to the same instance as rootRule.
	 */
	public static final ParseRule expressionEntry = rootRule;

}
