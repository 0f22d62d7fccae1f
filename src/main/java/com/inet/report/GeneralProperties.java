package com.inet.report;

/**
 * A GeneralProperties contains all properties for a field or section line to customize the design.
 */
public interface GeneralProperties {

  /**
   * Do no justify horizontally
   */
  public static final int ALIGN_HORIZONTAL_DEFAULT = GeneralPropertiesConstants.ALIGN_HORIZONTAL_DEFAULT;

  /**
   * Left justify horizontal
   */
  public static final int ALIGN_HORIZONTAL_LEFT = GeneralPropertiesConstants.ALIGN_HORIZONTAL_LEFT;

  /**
   * Center justify horizontal
   */
  public static final int ALIGN_HORIZONTAL_CENTER = GeneralPropertiesConstants.ALIGN_HORIZONTAL_CENTER;

  /**
   * Right justify horizontal
   */
  public static final int ALIGN_HORIZONTAL_RIGHT = GeneralPropertiesConstants.ALIGN_HORIZONTAL_RIGHT;

  /**
   * Justify horizontal (space between word)
   */
  public static final int ALIGN_HORIZONTAL_JUSTIFIED = GeneralPropertiesConstants.ALIGN_HORIZONTAL_JUSTIFIED;

  /**
   * Set to suppress the section line, section or field if the value in the line duplicate
   * @param enable if true the output of a line is suppressed if the current line is the same as the previous line.
   */
  void setSuppressIfDuplicated( boolean enable );

  /**
   * Return if the suppress if duplicated option is enabled.
   * @return if true the output of a line is suppressed if the current line is the same as the previous line
   */
  boolean isSuppressIfDuplicated();

  /**
   * Set the formula for the suppress if duplicated option
   * @param formula if formula is true then the output of a line is suppressed if the current line is the same as the previous line.
   */
  void setSuppressIfDuplicatedFormula( FormulaField formula );

  /**
   * Gets the formula for the suppress if duplicated option.
   * formula if formula is true the the output of a line is suppressed if the current line is the same as the previous line.
   * @return the formula for the suppress if duplicated option
   */
  FormulaField getSuppressIfDuplicatedFormula();

  /**
   * Gets the max count of times a section line, section or field can grow.
   *
   * @return the max count of times a section line, section or field can grow, -1 meens no grow limit
   */
  int getCanGrowCount();

  /**
   * Sets the max count of times a section line, section or field can grow.
   *
   * @param canGrow the max count of times a section line, section or field can grow,  -1 meens no grow limit.
   */
  void setCanGrowCount(int canGrow);

  /**
   * Gets the horizontal align formula for a section line, section or field.
   *
   * @return the horizontal align formula.
   */
  FormulaField getHorAlignFormula();

  /**
   * Sets the horizontal align formula for a section line, section or field. The formula must return a
   * number value. The following values are supported: <ul>
   * <li> 0 = left aligned </li> <li> 1 = centered </li> <li> 2 = right aligned </li> <li> 3 = default </li>
   * </ul>
   *
   * @param alignFormula the horizontal align formula.
   */
  void setHorAlignFormula(FormulaField alignFormula);

  /**
   * Set the horizontal align.
   *
   * @param align the horizontal align.
   */
  void setHorAlign( int align);

  /**
   * Gets the horizontal align for a section line, section or field.
   *
   * @return the horizontal align.
   */
  int getHorAlign();

  /**
   * Gets the can grow property for a section line, section or field.
   * 
   * @return ture if the section line, section or field can grow.
   */
  boolean isCanGrow();

  /**
   * Sets the can grow property for a section line, section or field.
   * 
   * @param canGrow true if the section line, section or field can grow.
   */
  void setCanGrow( boolean canGrow );

  /**
   * Gets the can grow formula for a section line, section or field.
   * 
   * @return the can grow formula.
   */
  FormulaField getCanGrowFormula();

  /**
   * Sets the can grow formula for a section line, section or field.
   * 
   * @param canGrowFormula the can grow formula.
   */
  void setCanGrowFormula( FormulaField canGrowFormula );

  /**
   * Get the 'Keep together' value. Only true for line 1 and 2.
   * 
   * @return true if line 1 and 2 keep together and false for a single line
   */
  boolean isKeepTogether();

  /**
   * Set the 'Keep together' value. Only for line 1 and 2.
   * 
   * @param keepTogether true if line 1 and 2 keep together and false for a single line
   */
  void setKeepTogether( boolean keepTogether );

  /**
   * Gets the formula for the keep together property for a section line, section or field.
   * 
   * @return the keep together formula.
   */
  FormulaField getKeepTogetherFormula();

  /**
   * Sets the formula for the keep together property for a section line, section or field.
   * 
   * @param keepTogetherFormulaField the keep together formula.
   */
  void setKeepTogetherFormula( FormulaField keepTogetherFormulaField );

  /**
   * Suppresses the output of the section line, section or field. Set together with
   * setSuppressFormula; getSuppressFormula returns null when suppress is set without a formula.
   */
  void setSuppress( boolean suppress );

  /**
   * Returns the plain suppress flag. A suppress formula set by setSuppressFormula is stored and
   * read apart from this flag.
   */
  boolean isSuppress();

  /**
   * Sets the formula that decides suppression at run time. The constants in this interface run 0
   * to 4 with 0 as default, while the numbers documented for setHorAlignFormula differ, so
   * alignment values and formula results are not interchangeable.
   */
  void setSuppressFormula( FormulaField formula );

  /**
   * @return the suppress formula, null if suppress ist set without a formual
   */
  FormulaField getSuppressFormula();
  
  /**
   * @return the tool tips text
   */
  String getToolTipsText();

  /**
   * Set the tool tips text
   * @param toolTipsText the text
   */
  void setToolTipsText( String toolTipsText );

  /**
   * Gets the formula for the tool tips
   * 
   * @return the tool tip text formula.
   */
  FormulaField getToolTipsTextFormula();

  /**
   * Sets the formula for the tool tips text property for a section line, section or field.
   * 
   * @param formula the tool tips text formula.
   */
  void setToolTipsTextFormula( FormulaField formula );
}
