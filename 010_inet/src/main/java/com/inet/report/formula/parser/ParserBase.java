package com.inet.report.formula.parser;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;

/**
 * The base class for all parsers.
 */
public abstract class ParserBase {

  /**
   * @param version the syntax, 1001 or 1002
   */
  public static ParserBase createParser(int version) {
    // 1001 gives StandardFormulaParser and 1002 gives FormulaCompiler, matching
    // LexerBase.createLexer. Any other version throws IllegalArgumentException without a message.
    switch (version) {
      case 1001:
        return new StandardFormulaParser();
      case 1002:
        return new FormulaCompiler();
    }
    throw new IllegalArgumentException();
  }

  /**
   * Central entry point to create a Node tree/program.
   * <p>
   * If an error occurs a FormulaParserException is thrown.
   *
   * @param formula the formula
   * @param context the context
   * @return the Program instance
   * @throws FormulaException if formula was wrong
   */
  public abstract Evaluable parse(String formula, ParseContext context) throws FormulaException;

}
