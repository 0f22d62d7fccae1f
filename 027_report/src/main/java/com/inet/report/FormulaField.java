package com.inet.report;

import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaEngine;
import com.inet.report.formula.FormulaVariables;
import com.inet.report.list.StringList;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is used for all kinds of formulas like record selection formulas,
 * group selection formulas and normal formulas for the formula editor.
 */
public class FormulaField extends Field implements ReferenceHolder
//---------------------------------------------------------------------------
{
  // formula types.

  public final static int FORMULA_USER = 0;

  public final static int FORMULA_RECORD_SELECTION = 1;

  public final static int FORMULA_GROUP_SELECTION = 2;

  public final static int FORMULA_PROPERTY = 3;

  // syntax types
    int syntax = SYNTAX_CRYSTAL;
    private String formulaText = "";
    public transient Expression fmTree;
    private transient boolean optimized; // true if fmTree has already been optimized
    public transient FormulaVariables localvar;  // local variables

  private int evaluateTime = -1;

    public int loopCount;
  boolean enabled = true;

  private transient Object cachedValue;
  private transient int cachedCount;
  private transient boolean cacheValid;       
  private transient Object cachedResults;

  public Field currentField;
  public Object defaultAttribut;

  int formulaType;
  int propertyTypeCode; // property type as int
  ReportComponent elementOfPropertyFormula;

  Group ownerGroup;

  boolean normalized = false;

  public static final int SYNTAX_CRYSTAL = 1001, SYNTAX_BASIC = 1002;
  public static final int UNSPECIFIED_EVALUATE_TIME = -1;
  public static final int BEFORE_READING_RECORDS = 0;
  public static final int WHILE_READING_RECORDS = 1;
  public static final int WHILE_PRINTING_RECORDS = 2;

    public ReportComponent getElementOfPropertyFormula() {
        return elementOfPropertyFormula;
    }

    FormulaField( ReportContext report ) {
    type = 13;
    this.report = report;
  }

  final Object evaluate(ReportContext report, Field curField, Object object) throws ReportException 
  //---------------------------------------------------------------------------
  {
        final ReportContext ctx = report;
    loopCount = 0;

    // build the formula tree if not done yet
    if( fmTree == null  ) {
      // A rebuilt tree may have a different evaluate time, so the stored time is reset and
      // computed again in prepareEvaluateTime.
      evaluateTime = -1;
            ctx.formulaEngine.buildTree(this);
    }

    if( !optimized && fmTree != null ) {
            fmTree = fmTree.optimize(ctx.formulaEngine);
      optimized = true;
    }

    defaultAttribut = object;
    currentField = curField;
        // Formulas that need no records are evaluated once and kept in cachedResults until
        // invalidateCache is called with a level above 0.
        if( prepareEvaluateTime(this.report) == BEFORE_READING_RECORDS ) {
            if( cachedResults == null ) {
                FormulaField previousCurrentFormula = ctx.formulaEngine.currentFormula;
                ctx.formulaEngine.currentFormula = this;
                cachedResults = ctx.formulaEngine.evaluateNode(fmTree, localvar);
                if (cachedResults == null) {
                    // marks a null result, so that the formula is not evaluated again
                    cachedResults = this;
                }
                ctx.formulaEngine.currentFormula = previousCurrentFormula;
            }
            // cachedResults holds the formula itself as a marker for "evaluated to null", so null
            // can still mean "not yet evaluated" and a null-valued constant formula is not
            // evaluated again on every call.
            return (cachedResults == this) ? null : cachedResults;
        }
        if( ctx.useCache && evaluateTime == WHILE_READING_RECORDS ) {
            // one cached result per record
            if( cachedResults == null ) {   // not yet evaluated
                // The array has one slot per record of the report context, taken when the cache is
                // first filled; a record number outside it returns null without evaluating.
                cachedResults = new Object[ctx.getRecordCount()];
            }
            // Record numbers are 1-based, so record 1 uses slot 0; a current record of 0 gives
            // index -1 and falls through to the null return.
            int index = ctx.getCurrentRecord() - 1;
            if( index >= 0 && index < ((Object[])cachedResults).length ) {
                Object result = ((Object[])cachedResults)[index];
                if( result == null ) {
                    // The engine's current formula is swapped in and restored after evaluation, so
                    // nested formula evaluation sees the right owner; if evaluateNode throws, the
                    // previous value is not restored.
                    FormulaField previousCurrentFormula = ctx.formulaEngine.currentFormula;
                    ctx.formulaEngine.currentFormula = this;
                    result = ctx.formulaEngine.evaluateNode(fmTree, localvar);
                    if( result == null ) {
                        // see comment in BEFORE_READING_RECORDS
                        result = this;
                    }
                    ((Object[])cachedResults)[index] = result;
                    ctx.formulaEngine.currentFormula = previousCurrentFormula;
                }
                if( result == this ) {
                    return null;
                }
                return result;
            }
            return null;
        }
        final int readCountCurrent = ctx.getCurrentRecord();     // current
        // The single cached value is reused only while caching is enabled, the cache is valid and
        // the record number has not changed since it was computed.
        if( !cacheValid || !ctx.useCache || cachedCount != readCountCurrent ) {
            FormulaField previousCurrentFormula = ctx.formulaEngine.currentFormula;
            ctx.formulaEngine.currentFormula = this;
            cachedValue = ctx.formulaEngine.evaluateNode( fmTree, localvar );
            cachedCount = readCountCurrent;
            // Property formulas never set cacheValid, so they are recomputed on every call even
            // for the same record.
            if( formulaType != FORMULA_PROPERTY ) { //FORMULA_PROPERTY is reevaluated every time
                cacheValid = true;
            }
            ctx.formulaEngine.currentFormula = previousCurrentFormula;
        }
        return cachedValue;
  }

  /**
   * Level 0 drops only the per-record single value; any level above 0 also drops the
   * once-evaluated result and the per-record array.
   */
  final void invalidateCache(int level) {
      //level 0 means only cached value by evaluateCount
      //level > 0 means all cached values
      cacheValid = false;
      if( level > 0 ) {
          cachedResults = null;
      }
  }

  //---------------------------------------------------------------------------
  public void setName(String name) throws ReportException 
  //---------------------------------------------------------------------------

  {
    // Only user formulas need a unique name; the other types take any name, including null,
    // without checks.
    if ( formulaType != FORMULA_USER) {
      this.name = name;
      return;
    }

    if (name == null)
      throw ReportExceptionFactory.createReportException(report.getEngine(), "The name of a formula field cannot be empty");

    // not changed -> nothing to do
    if (name.equals(this.name))
      return;

    // no report -> no fields list -> no need to make a further checks
    if (report == null)
      return;

    // do not allow identical names
    if (Fields.containsName(report.fields, name))
      throw ExceptionFactory.nameAlreadyExistsException(
        report.getEngine(), "FormulaField", name);

    // update the field name
    rename(name);
  }

  //---------------------------------------------------------------------------
  public void setShortName(String shortName) throws ReportException {
    this.shortName = shortName ;
  }
  //---------------------------------------------------------------------------

  //---------------------------------------------------------------------------
  /**
   * @return formula text for this FormulaField.
   */
  public String getFormula() {
  //---------------------------------------------------------------------------
    return formulaText ;
  }

  /**
   * @param formula set formula text for this FormulaField. Clears cached tree data (if any)
   */
  public void setFormula(String formula) {
        // A null formula is stored as empty text so later calls on formulaText need no null
        // checks.
        if( formula == null ) {
            formula = "";
    }
        this.formulaText = formula ;
        fmTree = null ;
        // -1 marks the value type as unknown so getValueType parses the tree again.
        valueType = -1 ; //force valueType to recalc
    optimized = false;
    //re-set the references
    try{
            resetReferences();
            setReferences();
            Fields.updateFieldState(report.getEngine(), this, 2);
        } catch( Exception e ) { /*ignore*/ }
  }

  public int getSyntax() {
    return syntax;
  }

  public void setSyntax(int syntax) {
    switch( syntax ) {
      case SYNTAX_CRYSTAL:
      case SYNTAX_BASIC:
        this.syntax = syntax;
        break;
      default:
        throw new IllegalArgumentException();
    }
  }

  /**
   * @return true if the formula uses basic syntax, false if it uses crystal syntax.
   */
  public boolean getBasicSyntax() {
    switch( syntax ) {
      case SYNTAX_CRYSTAL:
        return false;
      case SYNTAX_BASIC:
        return true;
      default:
        // Only the two known syntax values map to a boolean; any other stored value throws.
        throw new IllegalArgumentException("Syntax cannot be returned by this deprecated function: " + syntax);
    }
  }

  /**
   * @param basic true if the formula for this FormulaField is in basic syntax format, false
   * if it is in crystal syntax format.
   */
  //---------------------------------------------------------------------------
  public void setBasicSyntax(boolean basic) {
  //---------------------------------------------------------------------------
    if (basic)
      setSyntax(SYNTAX_BASIC);
    else
      setSyntax(SYNTAX_CRYSTAL);
  }

  // ---------------------------------------------------------------------------------
  public int getFormulaType() {
    return formulaType;
  }

  public void setFormulaType(int formulaType) throws ReportException
  // ---------------------------------------------------------------------------
  {
    // Any value other than the four formula type constants is rejected before it is stored.
    if(    formulaType != FormulaField.FORMULA_USER
        && formulaType != FormulaField.FORMULA_RECORD_SELECTION
        && formulaType != FormulaField.FORMULA_GROUP_SELECTION
        && formulaType != FormulaField.FORMULA_PROPERTY  )
      throw ExceptionFactory.invalidIntArgumentException(
        report.getEngine(), formulaType, "formula type");

    this.formulaType = formulaType;
  }

  //---------------------------------------------------------------------------
  static final String formulaTypeName(int formulaType) {
  //---------------------------------------------------------------------------
    switch (formulaType) {
    case FORMULA_USER:             return "User Formula";
    case FORMULA_RECORD_SELECTION: return "Record Selection Formula";
    case FORMULA_GROUP_SELECTION:  return "Group Selection Formula";
    case FORMULA_PROPERTY:           return "Property Formula";
    // Unknown types are shown by their number instead of failing.
    default:                       return Integer.toString(formulaType);
    }
  }

  /**
   * Run a syntax check on the supplied formula text.
   *
   * @param formula the formula text to parse
   * @param basicSyntax true if the formula uses basic syntax
   * @param engine the engine in which the formula is parsed
   *
   * @return value type of the parsed formula
   *
   * @throws ReportException if the formula cannot be parsed
   */
  public static int checkFormula(
      final String formula,
      boolean basicSyntax,
      Engine engine
  ) throws ReportException
  //---------------------------------------------------------------------------
  {
        return checkFormula( formula, basicSyntax, engine, null, null );
  }

  /**
   * Same as the variant with a check mode, using check mode 0.
   * @throws ReportException
   */
    public static int checkFormula(
        final String formula,
        final boolean basicSyntax,
        final Engine engine,
        final Field formulaEditedField,
        final Object param
    ) throws ReportException {
      return checkFormula( formula, basicSyntax, engine, formulaEditedField, param, 0 );
    }

  /**
   * Same as the variant with a check mode, using check mode 1. The boolean value is ignored.
   * @throws ReportException
   */
    public static int checkFormula(
        final String formula,
        final boolean basicSyntax,
        final Engine engine,
        final Field formulaEditedField,
        final Object param,
        boolean isExplicitTime
    ) throws ReportException {
      // The boolean only selects this overload; its value is never read.
      return checkFormula( formula, basicSyntax, engine, formulaEditedField, param, 1 );
    }

  public static int checkFormula(
      final String formula,
      final boolean basicSyntax,
      final Engine engine_,
      final Field formulaEditedField,
      final Object param,
      int checkMode
  ) throws ReportException
  //---------------------------------------------------------------------------
  {
    final FormulaEngine fengine = new FormulaEngine(engine_.reportState);

      final Expression tree = fengine.parseText(formula, basicSyntax, formulaEditedField, param);
      
    int returnType = fengine.checkNodeReturnType(tree);
      // The context check runs after the return type check, so a type error is reported first.
      fengine.checkNodeContext(tree, checkMode);

    // mode 1 additionally checks the SQL translation
    if( checkMode == 1 ) {
      // An empty formula skips the SQL translation and returns 8.
      if( tree == null ) {
        return 8;
      }
      // translate it into the target datasource language
      Expression node = tree.optimize(fengine);
      // The optimized tree is only translated to check it; the SQL text is discarded and a failure
      // shows up as an exception.
      node.toSql(fengine, engine_.getDatabaseTables().getDatasource(0).getDatabase(), false, true);
    }
    return returnType;
  }

  /**
   * @return the value type of this formula. It is computed on first use and then cached.
   */
    public int getValueType() throws ReportException 
        //---------------------------------------------------------------------------
    {
        final ReportContext ctx = report;
    // -1 means not yet computed; setFormula and loadProperties set it back to -1.
    if( valueType == -1 ) {
      if (fmTree == null) {
                ctx.formulaEngine.buildTree(this);
      }
            FormulaField previousCurrentFormula = ctx.formulaEngine.currentFormula;
            ctx.formulaEngine.currentFormula = this;
            valueType = ctx.formulaEngine.checkNodeReturnType(fmTree);
            ctx.formulaEngine.currentFormula = previousCurrentFormula;
    }
    return valueType;
  }

  /**
   * @return true if the given formula parses to an empty tree, otherwise false.
   */
  //---------------------------------------------------------------------------
  public static boolean isEmpty(String formula, boolean english, Engine ctx) throws ReportException
  //---------------------------------------------------------------------------
  {
      return isEmpty( formula, english, ctx, null, null );
  }

  //---------------------------------------------------------------------------
  public final boolean isEmpty() {
  //---------------------------------------------------------------------------
      try {
          // Once optimized, the stored tree answers the question without parsing the text again.
          if( optimized ) {
              return fmTree == null ? true : false;
          } else {
            return isEmpty(formulaText, getSyntax()==SYNTAX_BASIC, this.report.getEngine());
          }
      } catch( ReportException ex ) {
          // treated as not empty
      }

      return false;
  }

  //---------------------------------------------------------------------------
  public static boolean isEmpty(String formula, boolean english, Engine ctx, Field formulaEditedField, Object param ) throws ReportException
  //---------------------------------------------------------------------------
  {
    final FormulaEngine fengine = new FormulaEngine(ctx.reportState);
      final Expression tree = fengine.parseText(formula, english, formulaEditedField, param);
    if( tree == null )
      return true;
    return false;
    }


    final Field[] getChildFields(final int length) {
        return new FormulaField[length];
    }

  //---------------------------------------------------------------------------
  public String paramString()  {
  //---------------------------------------------------------------------------
    StringBuffer sb = new StringBuffer(super.paramString());

    sb.append( this.report.getEngine().getMsg("ofType", "'" + formulaTypeName(formulaType) + "'" ) );
    sb.append( this.report.getEngine().getMsg("withBody", "'" + formulaText + "'" ) );
    sb.append( this.report.getEngine().getMsg("returnType", "'" + getValueTypeName() + "'" ) );

    return sb.toString();
  }

  //---------------------------------------------------------------------------
  final void loadProperties(Properties properties, ReportReader rr) 
  //---------------------------------------------------------------------------
  {    
    formulaType = FORMULA_PROPERTY;

    valueType = rr.getIntProperty(properties, "valueType", -1);
    // A stored value type of 0 is treated like a missing one and recomputed on first use.
    if (valueType == 0)
      valueType = -1;

    // the property type is stored as name; convert it to integer
    name = ReportReader.getProperty(properties, "propertyType", "");    
    propertyTypeCode = PropertyKeys.lookupId(name);
  }

  //---------------------------------------------------------------------------
  final void attachTo(Object parent) 
  //---------------------------------------------------------------------------
  {    
    if (parent instanceof ReportComponent)
    {
      ReportComponent rc = (ReportComponent)parent;

      //Special handling for ErrorJavaBeans        
      if (rc.getType() == 68)
      {            
        JavaBean jb = (JavaBean)rc;
        if( jb.getBeanClassName().equals("com.inet.report.beans.ErrorJavaBean"))
        {
          try
          {
              Properties  formulas = (Properties)jb.getBeanPropertyValue( "formulas" );
            if (formulas == null) formulas = new Properties();
              formulas.put(getName(), getFormula());
              jb.setBeanProperty("formulas", formulas);
          }
          catch (ReportException ex)
          {
            //ignore
          }
        } else {
            rc.assignFormula(this);
        }
        return;
      }

      rc.assignFormula(this);
    }
    else if( parent instanceof Group )
    {
      Group group = (Group)parent;
      group.setPropertyFormula(this);
    }
    else if( parent instanceof SortField )
    {
      SortField sf = (SortField)parent;
      try
      {
        // A failure to attach a sort direction formula is ignored, leaving the sort field
        // unchanged.
        sf.setSortDirectionFormula(this);
      }
      catch (ReportException ex)
      {
        //ignore
      }
    }
  }    
  
  /**
     * Converts this formula into an sql expression for the database of the first datasource.
     * 
     * @param engine the report engine
     * @return the sql expression, or an empty string if the formula is empty
     * @throws ReportException 
     */
  public String toSql(
      Engine engine
  ) throws ReportException
  {    
        FormulaEngine fengine = new FormulaEngine(engine.reportState);
        // This uses a new formula engine but replaces this field's tree with the optimized one as
        // a side effect.
        fengine.buildTree(this);
        if( fmTree == null )
        {
            return "";
        }
        fmTree = fmTree.optimize(fengine);
        Database db = engine.reportState.datasources.getDatasource(0).getDatabase();
        return fmTree.toSql(fengine, db, false, false);
  }

  //---------------------------------------------------------------------------
  final void appendXml(StringBuffer buf, int indent, String tabname) 
  //---------------------------------------------------------------------------
  {    
    switch (formulaType) {
    // save FORMULA_PROPERTY only
    case FORMULA_USER:
    case FORMULA_RECORD_SELECTION:
    case FORMULA_GROUP_SELECTION:
      // Only property formulas may be written by this method; other types are written through
      // writeBody.
      throw new RuntimeException("internal error in FormulaField.save()");

    case FORMULA_PROPERTY:
    {
      // A property formula with only whitespace is not written at all.
      if (getFormula().trim().length() == 0)
        return;
      
      // The element body is indented one level deeper than the opening and closing tags.
      String inds = XmlWriter.indent(indent++);

      StringBuffer nameSb = new StringBuffer();
      if( name != null )
        XmlWriter.appendElement( nameSb, indent, "name", name );
      if( shortName != null )
        XmlWriter.appendElement( nameSb, indent, "shortName", shortName );

      buf.append( inds + "<" + "PropertyFormula" +
                          XmlWriter.formatAttribute("valueType", XmlWriter.formatInt(valueType)) + 
                          XmlWriter.formatAttribute("propertyType", tabname) + ">" + "\n" );
      if( nameSb.length() > 0 ) {
          buf.append(nameSb);
      }
      XmlWriter.appendElement(buf, indent, "basic syntax", XmlWriter.formatBoolean(getSyntax()==SYNTAX_BASIC));
      buf.append( XmlWriter.indent(indent) + XmlWriter.formatText(formulaText) + "\n" );
      buf.append( inds + "<" + "/" + "PropertyFormula" + ">" + "\n");
    }
    break;

    }
  }

  /* (non-Javadoc)
   * @see com.inet.report.Field#writeBody(java.io.PrintWriter, int)
   */
  protected final void writeBody( PrintWriter out, int indent )
  throws ReportException {
    String indentS = XmlWriter.indent( indent );
    StringBuffer body = new StringBuffer();

    XmlWriter.appendElement( body, indent,
        "formula type", XmlWriter.formatInt( formulaType ));
    XmlWriter.appendElement( body, indent,
        "basic syntax", XmlWriter.formatBoolean( getSyntax()==SYNTAX_BASIC ));
    body.append( indentS + XmlWriter.formatText( formulaText ) + "\n" );

    // The group's areas are written here only for an embedded formula whose group has neither
    // header nor footer.
    if( getGroup() != null && getGroup().header == null && getGroup().footer == null
        && embedded ) {
      getGroup().writeAreaPair( out, indent );
    }

    if( body.length() > 0 ) out.print( body );
  }

  //---------------------------------------------------------------------------
  final void applyProperty( int id, String value, ReportReader rr )
  // ---------------------------------------------------------------------------
  {
    switch (id)
    {
      case 224: // formula type
        // The stored type is taken as it is, without the range check in setFormulaType.
        this.formulaType = Integer.parseInt(value);
        break;

      case 225: // basic syntax
        setBasicSyntax( Boolean.valueOf(value) );
        break;
            
      default:
        super.applyProperty( id, value, rr );
        break;
    }
  }

    final int prepareEvaluateTime( ReportContext report  ) throws ReportException {
      if( fmTree == null ) {
        report.formulaEngine.buildTree(this);
      }
        if( !optimized && fmTree != null ) {
            fmTree = fmTree.optimize(report.formulaEngine);
            optimized = true;
        }
        return getEvaluateTimeReal();
    }

    public int getEvaluateTimeReal() throws ReportException {
        // The computed time is cached until the tree is rebuilt by evaluate.
        if( evaluateTime != UNSPECIFIED_EVALUATE_TIME ) {
            return evaluateTime;
        }

        evaluateTime = computeEvaluateTime();
        return evaluateTime;
    }

    private final int computeEvaluateTime() throws ReportException {
      if( fmTree == null ) {
        report.formulaEngine.buildTree(this);
      }
        // A formula that parses to nothing has no dependencies and counts as evaluable before
        // reading records.
        if( fmTree == null ) {
            return BEFORE_READING_RECORDS;
        }

        // property formulas are always evaluated while printing
        if( formulaType == FORMULA_PROPERTY ) {
            return WHILE_PRINTING_RECORDS;
        }

        final int constType = FormulaEngine.getConstantType(fmTree);
        final int evalTime = fmTree.getEvaluateTime(report.formulaEngine);

        // Without a constant type, any non-zero tree time is raised to printing time; otherwise
        // the later of the two times wins, for example 0 and 1 give 1.
        if( constType == -1 ) {
            if( evalTime == 0 ) {
                return BEFORE_READING_RECORDS;
            } else {
                return WHILE_PRINTING_RECORDS;
            }
        } else {
        return Math.max(constType, evalTime);
    }
  }

    /**
     * Returns the time when this formula can be evaluated, as given by the formula tree.
     * 
     * @return the evaluate time of the formula tree, or BEFORE_READING_RECORDS for an empty formula
     * @throws ReportException
     */
    public int getEvaluateTime() throws ReportException {
        if (fmTree == null) {
            report.formulaEngine.buildTree(this);
        }
        if (fmTree == null) {
            return BEFORE_READING_RECORDS;
        }
        return fmTree.getEvaluateTime(report.formulaEngine);
    }

  /**
   * Turns a property formula into a user formula with a unique name by
   * appending an increasing number to its name until the name is accepted.
   * Other fields are returned unchanged.
   */
  static Field resolveNameConflict(Field newField)
  //---------------------------------------------------------------------------
  {
    // Only property formulas are renamed; trying name+1, name+2 and so on until setName accepts
    // one. As a user formula, setName now checks uniqueness, so the loop can only end when a free
    // name is found.
    if (newField instanceof FormulaField && 
      ((FormulaField)newField).formulaType == FORMULA_PROPERTY)
    {
      ((FormulaField)newField).formulaType = FORMULA_USER;
      int i = 0;
      while (true)
      {        
        try
        {
          String newName = newField.name + ++i;    
          newField.setName(newName);
          // it worked..so exit    
          return newField;    
        }  
        catch (ReportException ex)
        {
          // Ignore    
        }  
        catch (IllegalArgumentException e)
        {
          // Ignore    
        }
        // Try again...    
      }
    }
    return newField;
  }

  final void replaceAliases(String newAlias, String oldAlias, Datasource salias) throws ReportException {
    StringList aliases = new StringList();
    aliases.addAll(salias.getAliasList());
    replaceAliasReferences(newAlias, oldAlias, aliases );
  }  

    /**
     * Quickly tally all the quotes and store an array of start and end indexes.
     */
    private static ArrayList findQuotedRanges( char[] formulaText ) {
        ArrayList quotedRange = new ArrayList();
        boolean inSingleQuote = false;
        boolean inDoubleQuote = false;
        int start = -1;
        for (int i = 0; i < formulaText.length; i++) {
            if (!inDoubleQuote) {
                // Single quotes count only outside double quotes and the other way round, so a
                // quote of one kind inside a string of the other kind does not end it.
                if (formulaText[i] == '\'') {
                    inSingleQuote = !inSingleQuote;
                    if (inSingleQuote) {
                        start = i;
                    } else {
                        // Each range runs from the opening quote to the closing quote; an unclosed
                        // quote at the end adds no range.
                        quotedRange.add(new IndexRange(start, i));
                    }
                } else if (!inSingleQuote) {
                    if (formulaText[i] == '\"') {
                        inDoubleQuote = !inDoubleQuote;
                        if (inDoubleQuote) {
                            start = i;
                        } else {
                            quotedRange.add(new IndexRange(start, i));
                        }
                    }
                }
            } else {
                if (formulaText[i] == '\"') {
                    inDoubleQuote = !inDoubleQuote;
                    if (inDoubleQuote) {
                        start = i;
                    } else {
                        quotedRange.add(new IndexRange(start, i));
                    }
                }
            }
        }
        return quotedRange;
    }

    /**
     * Build a regex pattern based on the search string or the list of aliases.
     */
    private static String buildAliasPattern( String fromAlias, StringList aliases ) {
        String find = fromAlias;

        // An empty alias means any of the given aliases is matched, as an alternation group such
        // as "(a|b)".
        if (fromAlias.length() == 0) { // build a regex "OR" pattern of all aliases
            String pattern1 = "(";
            for (int n = 0; n < aliases.size(); n++) {
                pattern1 += aliases.get(n);
                if (n < aliases.size() - 1) {
                    pattern1 += "|";
                }
            }
            pattern1 += ")";
            find = pattern1;
        }

        // The whole pattern is escaped after building it, but the parentheses and "|" of the group
        // are not among the escaped characters, so the alternation still works.
        return escapeRegex(find);
    }

    /**
     * Escape special regex chars.
     */
    private final static String escapeRegex( String regexp ) {
        // Don't be fooled by multiple backslashes: these are the Java interpretations of 
        // the escaped characters expected by the regex parser.
        //
        regexp = regexp.replaceAll("\\\\", "\\\\\\\\");

        regexp = regexp.replaceAll("\\?", "\\\\\\?");
        regexp = regexp.replaceAll("\\+", "\\\\\\+");

        regexp = regexp.replaceAll("\\.", "\\\\\\.");
        regexp = regexp.replaceAll("\\^", "\\\\\\^");
        regexp = regexp.replaceAll("\\[", "\\\\\\[");
        regexp = regexp.replaceAll("\\]", "\\\\\\]");

        regexp = regexp.replaceAll("\\*", "\\\\\\*");
        regexp = regexp.replaceAll("\\$", "\\\\\\$");
        
        return regexp;
    }
    
    /**
     * Check if pos is inside one of the given quoted ranges.
     */
    private static boolean isInsideQuotes( int pos, ArrayList quotedRange ) {
        for (int k = 0; k < quotedRange.size(); k++) {
            IndexRange indexRange = (IndexRange)quotedRange.get(k);
            // The end index is the closing quote itself, so a match starting at it counts as
            // outside.
            if (pos >= indexRange.start && pos < indexRange.end) {
                return true;
            }
        }
        return false;
    }
    
  private void replaceAliasReferences(String fromAlias, String toAlias, StringList aliases ) throws ReportException 
  //---------------------------------------------------------------------------
  {   
        final char[] oldText = this.formulaText.toCharArray();
        final ArrayList quotedRange = findQuotedRanges(oldText);
        String find = buildAliasPattern(fromAlias, aliases);
        // The replacement is escaped because appendReplacement treats backslashes and "$" in it
        // specially.
        String replace = escapeRegex(toAlias);
        replace = "\\{" + replace;

        // replace "{find" with "{replace"
        String regexFind = "\\{" + find;
        Pattern pattern = Pattern.compile(regexFind);
        Matcher matcher = pattern.matcher(this.formulaText);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // perform matching only if not inside quotes
            if (!isInsideQuotes(matcher.start(), quotedRange)) { 
                matcher.appendReplacement(sb, replace);
            }
        }
        matcher.appendTail(sb);
        String newString = sb.toString();

    // reparse to ensure everything is ok
            setFormula(newString);
  }

    private static final class IndexRange {
        int start, end;

        private IndexRange( int start, int end ) {
            this.start = start;
            this.end = end;
        }
    }

    private final HashMap referencedObjects = new HashMap();
    
    //Adds a reference to an object
    public final void addReferencedObject( ReferenceTarget obj ) {
        // Each object is stored once with a count of how many times it is referenced.
        ReferenceCount count =  (ReferenceCount) referencedObjects.get(obj);
        if  (count == null) {
            count = new ReferenceCount(1);
            referencedObjects.put(obj, count);
        }
        else count.increment();
    }
    
    /** 
     * 
     * @return all objects references by this formula
     */
    public final Object[] getReferencedObjects() {
        return referencedObjects.keySet().toArray();
    }

    //Return the number of objects referenced by this formula
    public final int getReferencedObjectCount() {
        return referencedObjects.size();
    }
    
    //Returns the total number of references to objects by this formula
    public final int getRealReferencedObjectCount() {
        int  count=0;
        Object[] r = getReferencedObjects();
        for (int i=0; i< r.length; i++)  count+=((ReferenceCount) referencedObjects.get(r[i])).getRealCount();
        return count;    
    }
    
    //Removes the specified object from the referenced objects
    public final void removeReferencedObject( ReferenceTarget obj ) {
        ReferenceCount count =  (ReferenceCount) referencedObjects.get(obj);
        if (count == null) return;
        // The entry is removed only when its count has already dropped to 0; this method does not
        // decrease the count itself.
        if  (count.getCount() == 0) referencedObjects.remove(obj);
    }
    
    public final void setReferences() {
        try {
            report.formulaEngine.buildTree(this);
            if (fmTree != null)  fmTree.setReferencing(report.formulaEngine, this, report);            
        } catch (Throwable t) { //Failsafe
            
        }
    }
    
    public final void resetReferences() {
        Object[] r = getReferencedObjects();
        for (int i=0; i<r.length; i++) {
            // Each call to removeReferenceHolder is expected to lower the count until the entry
            // disappears; the loop ends only when the entry is gone.
            while  (referencedObjects.get(r[i]) != null)
                ((ReferenceTarget)r[i]).removeReferenceHolder(this);              
        }       
    }
    
    @Override
    public boolean isUsed() {
        // Selection and property formulas are always counted as used, even if no field refers to
        // them.
        if (getFormulaType() == FormulaField.FORMULA_PROPERTY ||
            getFormulaType() == FormulaField.FORMULA_GROUP_SELECTION ||
            getFormulaType() == FormulaField.FORMULA_RECORD_SELECTION)
            return true;
        return super.isUsed();
    }

  public boolean isOptimized() {
    return optimized;
}


    static final String normalizeText( FormulaField self ) {
        // Normalization is done once; afterwards the stored text is already the compact form.
        if( self.normalized ) {
            return self.formulaText;
        }

        // Purpose: make formula text more compact and without
        //          comments.
        //
        final String autText = self.formulaText;
        final StringBuffer comb = new StringBuffer();
        final char[] ary = new char[autText.length()];
        char lastTerminatingSymbol = 0; // closing character of the current quote or brace, 0 if none
        autText.getChars( 0, ary.length, ary, 0 );
        for( int i = 0; i < ary.length; i++ ) {
            // Inside quotes or braces only the matching closing character ends the state, so "//"
            // there is kept as text.
            if( ary[i] == lastTerminatingSymbol ) {
                lastTerminatingSymbol = 0;
            } else if( lastTerminatingSymbol == 0 && ary[i] == '\'' ) {
                lastTerminatingSymbol = '\'';
            } else if( lastTerminatingSymbol == 0 && ary[i] == '"' ) {
                lastTerminatingSymbol = '\"';
            } else if( lastTerminatingSymbol == 0 && ary[i] == '{' ) {
                lastTerminatingSymbol = '}';
            }

            // A line comment is skipped up to the line break; the break itself is kept by the
            // continue plus the loop increment, so the next line stays separate.
            if( i < ary.length - 1 && ary[i] == '/' && ary[i + 1] == '/' && lastTerminatingSymbol == 0 ) { // eliminate "//(...)\n"
                while( i + 1 < ary.length ) {
                    if( ary[i + 1] == '\n' ) {
                        break;
                    }
                    i++;
                }
                continue;
            }
            comb.append( ary[i] );
        }

        self.normalized = true;
        // The formula text is replaced by the normalized form, which removes comments permanently
        // from this field.
        self.formulaText = comb.toString().trim();
        return self.formulaText;
    }

    // sets the formula text without resetting the parsed tree
    final void checkAliasName( final String ft ){
        // Unlike setFormula, the tree, value type and references are left as they are.
        formulaText = ft;
    }

      static final void clearReferences( final FormulaField self ) {
          if( self == null) {
              return;
          }
          self.resetReferences();
          // The references held by this field are removed before the engine drops its own
          // references to it.
          self.report.formulaEngine.clearFieldReferences( self );
      }

}
