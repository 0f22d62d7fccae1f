/*
 * Holds one OPTION setting as the parser token that names it plus its value. Evaluation applies
 * the setting to the EvalContext as a side effect and always yields null. The node has type 0,
 * evaluate time 0 and no references, and it cannot be turned into SQL.
 */
package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.ReportException;
import com.inet.report.formula.parser.ParserToken;

/**
 * This Formula represents a Report/Print/Print Setup OPTION() setting.
 *
 */
public class OptionFormula extends FormulaNode {

  private ParserToken optionToken;
  private Object optionValue;

  /**
   * Create a {@link OptionFormula}
   * 
   * @param optionToken the {@link ParserToken}
   * @param optionValue the option value
   * @param textSpan the text of this node
   */
  public OptionFormula( ParserToken optionToken, Object optionValue, SourceSpan textSpan ) {
    super( textSpan );
    this.optionToken = optionToken;
    this.optionValue = optionValue;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void checkContext( EvalContext c, int maxCount ) throws ReportException {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object eval( EvalContext ctx ) throws ReportException {
    // Only numeric values are applied, truncated by intValue: token type 432 sets the paper size
    // and 352 the paper orientation. Other token types and non-numeric values are ignored.
    if( optionToken.getType() == 432 && optionValue instanceof Number ) {
      ctx.setPaperSize( ( (Number)optionValue ).intValue() );
    }
    if( optionToken.getType() == 352 && optionValue instanceof Number ) {
      ctx.setPaperOrientation( ( (Number)optionValue ).intValue() );
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getEvaluateTime( EvalContext ctx ) throws ReportException {
    return 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getValueType( EvalContext ctx ) throws ReportException {
    return 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Formula optimize( EvalContext c ) throws ReportException {
    return this;
  }

  @Override
  public void setReferencing( EvalContext ctx ) throws ReportException {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toSql( EvalContext info, Database db, boolean keepIdent, boolean pref ) throws ReportException {
    // There is no SQL form for an option, so conversion always fails.
    throw FormulaErrors.createSqlConversionError();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    // Prints the keyword, the token's content and the value separated by spaces; a null value
    // prints as "null".
    return "OPTION " + optionToken.getContent() + " " + optionValue; 
  }

  @Override
  public FormulaReference[] getReferences() {
    return null;
  }
}
