package com.inet.report.formula.parser;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.ast.ConstantValue;
import com.inet.report.formula.ast.FunctionNode;
import com.inet.report.formula.parser.rules.RuleRegistry;

import java.util.List;

/**
 * The parser for the formula syntax 1001.
 */
public class StandardFormulaParser extends ParserBase {

  public StandardFormulaParser() {
  }

  private Evaluable buildExpression(List<Token> tokens, ParseContext context) throws FormulaException {
    // The rule reaches the tokens only through the context, which parseTokens fills before this
    // call.
    ParseResult result = RuleRegistry.entryRule.parse(0, context);
    if (result == null || result.getValue() == null) {
      return null;
    }
    Evaluable en = result.getValue();
    if (en instanceof ConstantValue && ((ConstantValue)en).getKind() == 2500) {
      // return so no Text must be shown
      return null;
    }
    // Needs a non-empty token list. Lexer output always ends with the EOF token, so the position
    // spans up to it.
    FunctionNode root = new FunctionNode(new FormulaPosition(tokens.get(0), tokens.get(tokens.size() - 1)), null);
    if (en == null) {
      // have to set something as valueType is unknown
      root.setValueType(11);
    }
    root.addChild(result.getValue());
    return root;
  }

  /**
   * Central entry point to create a Node tree/program.
   * <p>
   * If an error occurs a FormulaParserException is thrown.
   *
   * @param formula the formula
   * @param context the context
   * @return the Program instance
   * @throws FormulaException if the formula was wrong
   */
  @Override
  public Evaluable parse(String formula, ParseContext context) throws FormulaException {

    LexerBase lex = LexerBase.create(1001);

    context.setLexer(lex);

    // Invalid chars, open strings, references, date/time literals and block comments throw here,
    // before any rule runs.
    List<Token> tokens = lex.tokenize(formula);
    context.setTokens(tokens);
    return parseTokens(tokens, context);
  }

  /**
   * Parse the tokens and build the expression.
   *
   * @param tokens the tokens
   * @param context the context
   * @return the Evaluable
   * @throws FormulaException if the formula was wrong
   */
  public Evaluable parseTokens(List<Token> tokens, ParseContext context) throws FormulaException {
    // A fresh non-lenient 1001 lexer replaces any stored one, so the context always holds this
    // syntax's lexer next to the tokens.
    LexerBase lex = LexerBase.create(1001);
    context.setLexer(lex);
    context.setTokens(tokens);
    return buildExpression(tokens, context);
  }

}
