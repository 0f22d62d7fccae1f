package com.inet.report.formula;

import com.inet.report.Field;
import com.inet.report.ReportDataSource;
import com.inet.report.ReportException;
import com.inet.report.SpecialField;
import com.inet.report.SummaryInfo;

import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * This interface describes the interface from the formula language environment to
 * the running report engine that calculates the formula block.
 */
public interface FormulaEnvironment2 extends ActionMenuButton {

  /**
   * @return the display name for debugging and tracing purposes.
   */
  String getDisplayName();

  /**
   * @return the line number of the current record.
   */
  public int getRowCount();

  /**
   * @return the elapsed time in seconds from the calculation start.
   */
  public double getElapsedTime();

  /**
   * @return the number of the current page starting by zero.
   */
  public int getPageNumber();

  /**
   * @return the title of the report or <code>null</code> if no title is specified.
   * @throws ReportException if a report can not be executed
   */
  public String getReportTitle() throws ReportException;

  /**
   * @return the author of the report or <code>null</code> if no author is specified.
   * @throws ReportException if a report can not be executed
   */
  public String getReportAuthor() throws ReportException;

  /**
   * @return flag that indicates that the current creation mode is set to print.
   */
  public boolean isPrinting();

  /**
   * @return the current date passed in the EvalContext.
   */
  public Date getPrintDate();

  /**
   * Return the record number of the current record.
   *
   * @return the record number, 0 is the first record.
   */
  public int getRecordNumber();

  /**
   * @return the datasource of the report.
   */
  public ReportDataSource getDataSource();

  /**
   * @return the summary info of specific item or null if it not exists. This is used by formulas.
   * @throws ReportException
   *           if the method fails
   */
  public SummaryInfo getSummaryInfo() throws ReportException;

  /**
   * Computes the this fields value.
   *
   * @param cacheEverything
   *          if true, cache everything possible
   * @param field
   *          the field to handle with
   * @return The value.
   * @throws ReportException
   *           Underlying Exception
   */
  public Object getFieldValue( boolean cacheEverything, Field field ) throws ReportException;

  /**
   * Creates an new empty field.
   *
   * @param addField add the field to the Groups and get its own cache entry
   * @param type the type of the field
   * @param name the name of the field. Can be null.
   * @param formulaText the formula text used for the calculation of the field.
   *          Can be null.
   * @param urlBase URL of the base file, used for resolving relative URLs.
   * @param length the length for DB_STRING storage
   * @param scale the digits behind the decimal point. For fields of type
   *          DB_DATETIME, the bit 1 is set when the time should be included.
   * @return the field.
   * @throws ReportException
   *           if not an internal field
   */
  public Field createField( boolean addField, int type, String name, String formulaText, String urlBase,
                            int length, int scale ) throws ReportException;

  /**
   * Search for the field for the given name. Search in the field cache first and if not find always get the field by
   * name from the datasource.
   *
   * @param needValue if true, use the field in the optimal way to compute a value
   * @param name the field name. Can not be null.
   * @param returnProxy if true, return a proxy and not the original field
   * @return The field or null.
   * @throws ReportException Underlying Exception
   */
  public Field findField( boolean needValue, String name, boolean returnProxy ) throws ReportException;

  /**
   * Gets a special field ("Print Date", "Page Number" etc)
   *
   * @param specialIndex index of the field
   * @return The field.
   * @throws ReportException if the calculation fails.
   */
  public SpecialField getSpecialField( int specialIndex ) throws ReportException;

  /**
   * Returns the file from which report is loaded. If the report is created from the
   * stream the null is returned
   *
   * @return the URL of the report file or null
   * @throws ReportException if the report is not available
   */
  public URL getReportFile() throws ReportException;

  /**
   * Returns the progress of the record processing.
   *
   * @param type
   *          the kind of progress to return
   * @return the progress value.
   * @throws ReportException
   *           if there is an error on result caching.
   */
  public String getProgress( int type ) throws ReportException;

  /**
   * @return The after last flag.
   */
  public boolean isAfterLast();

  /**
   * Gets the resource bundle for the Locale.
   *
   * @param locale
   *          The Locale to fetch the ResourceBundle for.
   * @return The bundle for the locale or null.
   */
  public ResourceBundle getResourceBundle( Locale locale );

  /**
   * @return The current language name.
   */
  public String getLanguageName();

  /**
   * @return The original formula source text.
   */
  public String getFormulaText();

  /**
   * Sets the formula source text.
   *
   * @param formulaText The new formula source.
   */
  public void setFormulaText( String formulaText );

  /**
   * @return true if this context is currently evaluating values.
   */
  boolean isEvaluating();

  /**
   * Gets the set of visible row IDs.
   *
   * @return A set containing the IDs or null when everything is visible.
   */
  public Set<Integer> getVisibleRowIds();

}
