/*
 * Holds one static instance of each parse rule; the rule classes call each other through these
 * fields, and entryRule is the starting point. The operator rules form a precedence chain in which
 * each BinaryOperatorRule or UnaryOperatorRule wraps the field declared just before it. Operands
 * are therefore parsed by the tighter-binding level first, and the last field, assertRule, binds
 * loosest. Static fields are initialized in textual order, so a rule must be declared after any
 * rule it is built from; otherwise the qualified reference would give it null.
 */
package com.inet.report.formula.parser.rules;

/**
 * Provides references to the rules needed for parsing any kind of formula elements.
 */
public abstract class ParserRules {

    //BEGIN formulaRule

    // this rule is the starting "entry" rule for call from external
    static final ParseRule primaryRule = new FunctionDefinitionRule();

    /**
     * expressionRule parses statement lists and is used for loop bodies, case bodies and default
     * bodies.
     */
    static final ParseRule expressionRule = new StatementListRule();

    static final ParseRule blockRule = new StatementSequenceRule();

    static final ParseRule statementRule = new ExpressionDispatchRule();

    static final ParseRule assignmentRule = new AssignmentRule();

    static final ParseRule variableDeclarationRule = new VariableDeclarationRule( false );

    static final ParseRule controlFlowRule = new FunctionCallRule2();

    static final ParseRule ifRule = new MultiIfRule();

    static final ParseRule doLoopRule = new DoLoopRule();

    static final ParseRule forRule = new ForLoopRule();

    static final ParseRule selectCaseRule = new SelectCaseRule();

    static final ParseRule functionCallRule = new FunctionCallRule();

    /**
     * memberAccessRule is a ParenthesizedRule that ChainedAccessRule applies repeatedly after a
     * name.
     */
    static final ParseRule memberAccessRule = new ParenthesizedRule();

    static final ParseRule parenthesisRule = new ParenthesesRule();

    static final ParseRule literalRule = new OptionRule();

    /**
     * Wraps a VariableDeclarationRule in single mode, which reads no leading keyword, inside an
     * ArgumentListRule.
     */
    static final ParseRule singleDeclarationRule = new ArgumentListRule( new VariableDeclarationRule( true ), true );

    static final ParseRule labelRule = new VariableRule();

    public static final ParseRule chainedAccessRule = new ChainedAccessRule();

    static final ParseRule unaryOperandRule = new ValueRule();

    //operand ("^" operand)*
    static final ParseRule powerRule = new BinaryOperatorRule( ParserRules.unaryOperandRule, new int[]{ 94 } );

    /**
     * Built on powerRule, so the operand after a type 36 prefix may itself contain power
     * operations.
     */
    static final ParseRule prefixRule = new UnaryOperatorRule( ParserRules.powerRule, 36 );

    //["-"] operand
    static final ParseRule negationRule = new UnaryOperatorRule( ParserRules.prefixRule, 45 );

    //operand  ("*" | "/" | "%") operand
    static final ParseRule multiplicativeRule = new BinaryOperatorRule( ParserRules.negationRule, new int[]{ 42, 47, 37 } );

    //operand ("\" operand)*
    static final ParseRule integerDivisionRule = new BinaryOperatorRule( ParserRules.multiplicativeRule, new int[]{ 92 } );

    //operand ("mod" operand)*
    static final ParseRule modRule = new BinaryOperatorRule( ParserRules.integerDivisionRule, new int[]{ 712 } );

    //operand ("+" | "-") operand
    static final ParseRule additiveRule = new BinaryOperatorRule( ParserRules.modRule, new int[]{ 43, 45 } );

    /**
     * operandRule is a new OperatorRule2 and does not take additiveRule. The arithmetic chain
     * above is therefore not linked into the logical chain below through this field.
     */
    static final ParseRule operandRule = new OperatorRule2();

    //operand ("&" operand)*
    static final ParseRule concatenationRule = new BinaryOperatorRule( ParserRules.operandRule, new int[]{ 38 } );

    /**
     * In this chain andRule and orRule bind tighter than comparisonRule, because comparison
     * operands are parsed by orRule.
     */
    static final ParseRule andRule = new BinaryOperatorRule( ParserRules.concatenationRule, new int[]{ 700 } );

    static final ParseRule orRule = new BinaryOperatorRule( ParserRules.andRule, new int[]{ 701 } );

    //comparison operators ("=", "<", ">" and their combinations)
    static final ParseRule comparisonRule = new BinaryOperatorRule( ParserRules.orRule, new int[]{ 61, 709, 60, 710, 62, 711 } );

    static final ParseRule likeRule = new BinaryOperatorRule( ParserRules.comparisonRule, new int[]{ 714 } );

    /**
     * notRule sits above likeRule, so its operand may be a whole comparison or like expression.
     */
    static final ParseRule notRule = new UnaryOperatorRule( ParserRules.likeRule, 702 );

    static final ParseRule xorRule = new BinaryOperatorRule( ParserRules.notRule, new int[]{ 703 } );

    static final ParseRule eqvRule = new BinaryOperatorRule( ParserRules.xorRule, new int[]{ 704 } );

    static final ParseRule impRule = new BinaryOperatorRule( ParserRules.eqvRule, new int[]{ 705 } );

    static final ParseRule isRule = new BinaryOperatorRule( ParserRules.impRule, new int[]{ 706 } );

    /**
     * assertRule is the loosest operator level. Loop conditions, the select value and initial
     * values in declarations are all parsed with it.
     */
    static final ParseRule assertRule = new BinaryOperatorRule( ParserRules.isRule, new int[]{ 707 } );

    /**
     * The entry point for parsing formulas
     */
    public static final ParseRule entryRule = ParserRules.primaryRule;
    //END formulaRule
}
