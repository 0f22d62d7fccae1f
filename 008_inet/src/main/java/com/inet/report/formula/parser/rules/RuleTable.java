/*
 * Holds the parser's rule objects as package-visible static fields, with primary as the only
 * public one. From rootRule up to notNullRule, each BinaryOperatorRule or SingleOperatorRule is
 * built around a field declared above it, plus its operator token types, forming a chain topped by
 * notNullRule. Static final fields are initialised in textual order, so moving a declaration below
 * the field that wraps it would pass null. Rules that reach other rules only inside parse, such as
 * ComparisonRule2 using sumOperatorRule and notNullRule, look them up at parse time, so those
 * cycles do not depend on this order.
 */
package com.inet.report.formula.parser.rules;

/**
 * The RuleTable collects all production rules for the formula parser.<br>
 * Each operator rule is built on top of the rule with the next higher precedence.
 */
public abstract class RuleTable
{
    final static Rule primaryRule               = new PrimaryStartRule();
    final static Rule unaryRule                 = new StatementBlockRule();
    final static Rule factorRule                = new InlineStatementBlockRule();
    final static Rule powerRule                 = new PrimaryRule();
    final static Rule multiplicativeRule        = new AssignmentRule();
    final static Rule additiveRule              = new DeclarationRule();
    final static Rule unaryMinusRule            = new ExpressionStatementRule();
    final static Rule notRule                   = new NotRule();
    final static Rule andRule                   = new WhileLoopRule();
    final static Rule orRule                    = new ForLoopRule();
    final static Rule sumRule                   = new SelectCaseRule();
    final static Rule literalRule               = new FunctionCallRule2();
    final static Rule argumentRule              = new ParenthesizedRule2();
    final static Rule parenthesizedRule         = new ParenthesizedRule();
    final static Rule statementRule             = new VariableRule();
    final static Rule concatenationRule         = new ConcatenationRule();
    final static Rule rootRule                  = new ValueRule();
    /**
     * The chain starts here on rootRule, and each later wrapper names the field declared just
     * before it as its inner rule.
     */
    final static Rule caretRule                 = new BinaryOperatorRule( rootRule, new int[]{ 94 } );
    final static Rule dollarRule                = new SingleOperatorRule( caretRule, 36 );
    final static Rule negationRule              = new SingleOperatorRule( dollarRule, 45 );
    final static Rule productRule               = new BinaryOperatorRule( negationRule, new int[]{ 42, 47, 37 } );
    final static Rule divisionRule              = new BinaryOperatorRule( productRule, new int[]{ 92 } );
    final static Rule squareRule                = new BinaryOperatorRule( divisionRule, new int[]{ 712 } );
    final static Rule sumOperatorRule = new BinaryOperatorRule( squareRule, new int[]{ 43, 45 } );
    /**
     * comparisonRule wraps nothing itself but is wrapped by ampersandRule, so ComparisonRule2 sits
     * between sumOperatorRule below and the rules above.
     */
    final static Rule comparisonRule     = new ComparisonRule2();
    final static Rule ampersandRule      = new BinaryOperatorRule(comparisonRule, new int[]{ 38 });
    final static Rule likeRule           = new BinaryOperatorRule(ampersandRule, new int[]{ 700 });
    final static Rule isRule             = new BinaryOperatorRule( likeRule, new int[]{ 701 } );
    final static Rule comparisonOperatorRule = new BinaryOperatorRule( isRule, new int[]{ 61, 709,
                        60, 710, 62, 711
                    } );
    final static Rule modRule = new BinaryOperatorRule(comparisonOperatorRule, new int[]{ 714 });
    final static Rule notLikeRule = new SingleOperatorRule(modRule, 702);  
    final static Rule inRule      = new BinaryOperatorRule(notLikeRule, new int[]{ 703 } );
    final static Rule betweenRule = new BinaryOperatorRule( inRule, new int[]{ 704 } );
    final static Rule isNullRule = new BinaryOperatorRule( betweenRule, new int[]{ 705 } );
    final static Rule isNotRule = new BinaryOperatorRule( isNullRule, new int[]{ 706 } );
    /**
     * notNullRule tops the chain, and ComparisonRule2 and ParenthesizedRule parse it as a full
     * operand.
     */
    final static Rule notNullRule = new BinaryOperatorRule( isNotRule, new int[]{ 707 } );
    /**
     * The only public field; it exposes the PrimaryStartRule instance held in primaryRule.
     */
    public  final static Rule primary = primaryRule;
  }
