package com.inet.report.formula.userfunctions;

import com.inet.report.BaseUtils;
import com.inet.report.ReferenceHelper;
import com.inet.report.ReferenceHolder;
import com.inet.report.ReferenceHolderList;
import com.inet.report.ReferencingObject;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.Validity;
import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaContext2;
import com.inet.report.formula.FormulaEvaluator;
import com.inet.report.formula.FormulaVariable;
import com.inet.report.formula.ReferencingEvaluator;
import com.inet.report.formula.TreeIterator;
import com.inet.report.formula.VariableStore;
import com.inet.report.formula.ast.Assignable;
import com.inet.report.formula.ast.CompoundExpression;
import com.inet.report.formula.ast.FormulaAssignment;
import com.inet.report.formula.ast.ParameterList;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * Represents a user defined function in a formula.
 *
 */
public class DefaultUserFunction
    implements ReferencingObject, ReferenceHolder, UserFunction, NodeParser
{

  /**
   * The XML tags of a user function.
   */
  public enum UserFunctionTag {
      /**
       * Description of the function
       */
      Description,

      /**
       * Name of the function
       */
      Name,

      /**
       * Syntax of the function
       */
      BasicSyntax,

      /**
       * Short name of the function
       */
      ShortName;
  }

  private String name;

  private String formulaText;

  private String description;

  private transient Expression formulaTree;

  private int valueType = -1;

  private int syntax;

  private boolean optimized;

  private FunctionLibrary library;

  private List<DefaultParameter> parameters = new ArrayList<DefaultParameter>();

  private VariableStore localVariables;

  private int flags = 16384;

  private ReferenceHelper referencedObjects = new ReferenceHelper( this );

  private ReferenceHolderList referenceHolders = new ReferenceHolderList( this );

  /**
   * Is active while the references are set.
   */
  private boolean settingReferences;

  /**
   * Last exception thrown by verify. Needed to throw the same exception again.
   */
  private transient Exception lastError = null;

  /**
   * Create a new empty user function.
   *
   * @param functionLibrary
   *          the function library of the new function
   */
  public DefaultUserFunction( FunctionLibrary functionLibrary )
  {
    this.library = functionLibrary;
  }

  /**
   * Creates an user defined function.
   *
   * @param functionLibrary
   *          the function library underwhich the new function will be defined
   * @param functionName
   *          the name of the new function
   * @param functionSyntax
   *          the syntax of the new function
   */
  public DefaultUserFunction( FunctionLibrary functionLibrary, String functionName, int functionSyntax )
  {
    // Check whether the name is valid
    functionLibrary.getFormulaExecutor().checkName( functionName );

    this.library = functionLibrary;
    this.name = functionName;
    this.syntax = functionSyntax;
  }

  /**
   * @see com.inet.report.formula.userfunctions.UserFunction#setFormula(java.lang.String)
   */
  @Override
  public void setFormula( String formula )
  {

    // A null formula counts as unchanged only when the stored text is also null; any real change
    // drops the parsed tree, the cached value type and the remembered error so the next verify
    // starts over.
    if( !( formula != null ? formula.equals( this.formulaText ) : this.formulaText == null ) )
    {
      this.formulaText = formula;
      this.optimized = false;
      this.formulaTree = null;
      this.valueType = -1;
      lastError = null;
    }
  }

  /**
   * Checks if function is valid and computes value type
   *
   * @throws com.inet.report.ReportException
   *           if some parse error occurs
   */
  public void verify()
      throws com.inet.report.ReportException
  {
    // A failed verify is remembered until the formula, syntax or tree changes, so repeated calls
    // rethrow the same exception without parsing again.
    if( lastError != null )
    {
      if( lastError instanceof ReportException )
      {
        throw (ReportException)lastError;
      }
      if( lastError instanceof RuntimeException )
      {
        throw (RuntimeException)lastError;
      }
    }
    // A tree together with a value type other than -1 means an earlier verify succeeded; both are
    // needed, because setFormulaTree alone leaves the type at -1.
    if( formulaTree != null && valueType != -1 )
    {
      return;
    }
    try
    {
      // This clears the tree and the parameter list before the evaluator is prepared, so the tree
      // checked below is the one the evaluator supplies through setFormulaTree.
      resetReferences();
      this.optimized = false;
      FormulaContext2 fe = library.getFormulaExecutor();
      if( fe == null )
      {
        // Functions built with the one-argument constructor or read from XML depend on the library
        // having an executor set before verify is called.
        throw new IllegalStateException( "Cannot verify a user defined function wihtout a formula executor." );
      }
      FormulaEvaluator eval = fe.createEvaluator( this, null, null );
      eval.setProfileKey( "ProfileUserFunction" );
      eval.prepare();

      eval.getEvaluateTime();
      valueType = eval.computeValueType( true );
      // Under syntax 1002 a body without any formula variable is rejected with RequireFormulaVar,
      // even though its value type was computed without error.
      if( syntax == 1002 )
      {
        // Check if the function contains a formula variable
        TreeIterator<FormulaVariable> it = new TreeIterator<>( formulaTree, FormulaVariable.class );
        if( !it.hasNext() )
        {
          throw ReportExceptionFactory.createReportException( ReportErrorCode.RequireFormulaVar, getName() );
        }
      }

      // References are registered only after the body has passed every check, so a failed verify
      // leaves the holders reset.
      setReferences();
    }
    catch( ReportException e )
    {
      // On failure both cached values are cleared, so the fast path above cannot return for a
      // broken body.
      this.valueType = -1;
      this.formulaTree = null;
      lastError = e;
      throw e;
    }
    catch( RuntimeException e )
    {
      this.valueType = -1;
      this.formulaTree = null;
      lastError = e;
      throw e;
    }

  }

  /**
   * Returns the value type of the result.
   *
   * @return value of the result.
   */
  @Override
  public int getValueType()
  {
    return valueType;
  }

  /**
   * Returns the function body.
   *
   * @return function body.
   */
  @Override
  public String getFormula()
  {
    return formulaText;
  }

  /**
   * Returns the function description.
   *
   * @return Returns the description.
   */
  @Override
  public String getDescription()
  {
    return description;
  }

  /**
   * Returns the function name.
   *
   * @return Returns the name.
   */
  @Override
  public String getName()
  {
    return name;
  }

  /**
   * Sets the parsed tree and reads the parameters from it.
   *
   * @param formulaTree the parsed tree or null
   */
  @Override
  public void setFormulaTree( Expression formulaTree )
  {
    // Setting a tree, including null, invalidates the value type and the remembered error, and the
    // parameters are rebuilt from the new tree.
    this.formulaTree = formulaTree;
    this.valueType = -1;
    lastError = null;

    parameters.clear();
    if( formulaTree instanceof FormulaAssignment )
    {
      Expression displayExpression = ( (FormulaAssignment)formulaTree ).getExpression();
      if( displayExpression instanceof CompoundExpression )
      {
        // Parameters are read only when the first expression of the compound body is a
        // ParameterList; in every other shape the list stays empty and flags keep their previous
        // value.
        displayExpression = ( (CompoundExpression)displayExpression ).getExpressions()[0];
        if( displayExpression instanceof ParameterList )
        {
          List<ParameterList.Parameter> parameterList = ( (ParameterList)displayExpression ).getParameters();
          for( ParameterList.Parameter p : parameterList )
          {
            Assignable parameterVariable = p.getVariable();
            parameters.add( new DefaultParameter( p.getVariable().getName(), parameterVariable.getValueType( null ),
                                                  p.getDefaultValue() ) );
          }
          // flags start at 16384 and are overwritten only here, with the limit of the parameter
          // list.
          flags = ( (ParameterList)displayExpression ).getLimit();
        }
      }
    }
  }

  @Override
  public Expression getFormulaTree()
  {
    return formulaTree;
  }

  /**
   * @see com.inet.report.formula.userfunctions.UserFunction#getSyntax()
   */
  @Override
  public int getSyntax()
  {
    return syntax;
  }

  /**
   * Sets the syntax of the function.
   *
   * @param syntax the new syntax
   */
  @Override
  public void setSyntax( int syntax )
  {
    // Changing the syntax discards the parsed tree, because the same text parses differently under
    // another syntax; setting the same value keeps the cache.
    if( syntax != this.syntax )
    {
      this.formulaTree = null;
      this.valueType = -1;
      lastError = null;
    }
    this.syntax = syntax;
  }

  /**
   *
   * @return if user function is optimized
   */
  @Override
  public boolean isOptimized()
  {
    return optimized;
  }

  /**
   * mark this user function to be optimized.
   */
  @Override
  public void setOptimized()
  {
    optimized = true;
  }

  /**
   * This returns the live list, which setFormulaTree clears and refills.
   */
  public List<DefaultParameter> getParameters()
  {
    return this.parameters;
  }

  /**
   *
   * @return variable store
   */
  @Override
  public VariableStore getLocalVariables()
  {
    // Created lazily, so clearLocalVariables only has to drop the reference for the variables to
    // be initialized again on next use.
    if( localVariables == null )
    {
      localVariables = new VariableStore();
    }
    return localVariables;
  }

  /**
   * Local variables will be cleared so they will be initialized again
   */
  @Override
  public void clearLocalVariables()
  {
    localVariables = null;
  }

  /**
   * Sets the value type of the result.
   *
   * @param valueType the value type
   */
  public void setValueType( int valueType )
  {
    this.valueType = valueType;
  }

  /**
   * Returns the limit read from the parameter list.
   *
   * @return the limit
   */
  public int getFlags()
  {
    return flags;
  }

  /**
   * Simple struct to store a function parameter.
   */
  public static class DefaultParameter
      implements UserFunction.ParameterInfo, Serializable
  {

    private final String name;

    private final int valueType;

    private final Expression defaultValue;

    /**
     * Create a Parameter of the function.
     *
     * @param name
     *          The name of the parameter
     * @param valueType
     *          The value type of the parameter
     * @param defaultValue
     *          The value tree or null if no default value is set
     */
    public DefaultParameter( String name, int valueType, Expression defaultValue )
    {
      this.name = name;
      this.valueType = valueType;
      this.defaultValue = defaultValue;
    }

    public String getName()
    {
      return name;
    }

    @Override
    public int getValueType()
    {
      return valueType;
    }

    @Override
    public boolean hasDefaultValue()
    {
      return defaultValue != null;
    }

    public Expression getDefaultValue()
    {
      return defaultValue;
    }
  }

  /**
   * @see com.inet.report.parser.NodeParser#parseElement(com.inet.report.parser.ReportElementType, java.lang.String, org.xml.sax.Attributes, java.util.Map)
   */
  @Override
  public NodeParser parseElement( ReportElementType type, String tag, Attributes attributes,
                                  Map<String, Object> context )
      throws FatalParserException
  {
    try
    {
      String value = attributes.getValue( "value" );
      if( value == null )
      {
        BaseUtils.error( "No attribute 'value' for <" + tag + ">" );
        return null;
      }
      // A tag that is not a UserFunctionTag makes valueOf throw IllegalArgumentException, which is
      // caught below and only logged.
      UserFunctionTag func = UserFunctionTag.valueOf( tag );
      switch( func )
      {
        case Name:
          this.name = value;
          break;
        case BasicSyntax:
          //default syntax
          setSyntax( 1001 );
          if( value.length() > 0 )
          {
            try
            {
              //numeric syntax value
              int syntax = Integer.parseInt( value );
              setSyntax( syntax );
            }
            catch( NumberFormatException e )
            {
              //boolean syntax value
              BaseUtils.warning( e );
              // Non-numeric values are read as a boolean, where "true" in any case selects 1002.
              if( Boolean.valueOf( value ).booleanValue() )
              {
                setSyntax( 1002 );
              }
            }
          }
          break;
        case Description:
          this.description = value;
          break;
        default:
          break;
      }
    }
    catch( IllegalArgumentException ex )
    {
      BaseUtils.error( "Unknown Tag for <Userfunction>: <" + tag + ">" );
    }
    return null;
  }

  /**
   * @see com.inet.report.parser.NodeParser#parseText(java.lang.String, java.util.Map)
   */
  @Override
  public void parseText( String text, Map<String, Object> context )
  {
    // The text is stored directly without going through setFormula, so no cached tree or error is
    // discarded; this relies on the function still being unparsed while it is read.
    this.formulaText = text;
  }

  /**
   * @see com.inet.report.parser.NodeParser#parseEndElement(com.inet.report.parser.ReportElementType, java.lang.String, java.util.Map)
   */
  @Override
  public void parseEndElement( ReportElementType type, String tag, Map<String, Object> context )
      throws FatalParserException
  {
    // ignore
  }

  /**
   * @see com.inet.report.parser.NodeParser#isDOMParser()
   */
  @Override
  public boolean isDOMParser()
  {
    return false;
  }

  /**
   * @see com.inet.report.parser.NodeParser#parseDOM(org.w3c.dom.Node, java.util.Map)
   */
  @Override
  public void parseDOM( Node node, Map<String, Object> objectorientedStack )
      throws FatalParserException
  {
    //do nothing  
  }

  @Override
  public void addReferenceHolder( ReferencingObject holder )
  {
    referenceHolders.addReferenceHolder( holder );

  }

  @Override
  public void removeReferenceHolder( ReferencingObject holder )
  {
    referenceHolders.removeReferenceHolder( holder );

  }

  @Override
  public int getReferenceHolderCount()
  {
    return referenceHolders.getReferenceHolderCount();
  }

  @Override
  public ReferencingObject[] getReferenceHolders()
  {
    return referenceHolders.getReferenceHolders();
  }

  @Override
  public void addReferencedObject( ReferenceHolder reference )
  {
    referencedObjects.addReferencedObject( reference );

  }

  @Override
  public void removeReferencedObject( ReferenceHolder reference )
  {
    referencedObjects.removeReferencedObject( reference );
  }

  @Override
  public ReferenceHolder[] getReferencedObjects()
  {
    return referencedObjects.getReferencedObjects();
  }

  /**
   * Registers the references of the function body; errors are ignored.
   */
  @Override
  public void setReferences()
  {
    // Guards against re-entry, since creating an evaluator can call back into this function while
    // its references are being registered.
    if( settingReferences )
    {
      return;
    }
    try
    {
      settingReferences = true;
      FormulaEvaluator eval = library.getFormulaExecutor().createEvaluator( this, null, null );

      if( eval instanceof ReferencingEvaluator )
      {
        ( (ReferencingEvaluator)eval ).registerReferences();
      }
    }
    catch( Throwable e )
    {
      // ignore
    }
    finally
    {
      settingReferences = false;
    }
  }

  @Override
  public void resetReferences()
  {
    // Dropping the tree also clears the parameter list and the cached value type.
    setFormulaTree( null );
    referencedObjects.resetReferences();
  }

  /**
   * @see com.inet.report.Validatable#validate()
   */
  @Override
  public Validity validate()
  {
    try
    {
      verify();
      return new Validity( Validity.ValidityState.VALID, null );
    }
    catch( ParseErrors pe )
    {
      // without an error location the error depends on other objects
      if( pe.getErrorLocation() == null )
      {
        return new Validity( Validity.ValidityState.DEPENDING_ERROR, pe );
      }
      return new Validity( Validity.ValidityState.ERROR, pe );
    }
    catch( ReportException e )
    {
      return new Validity( Validity.ValidityState.ERROR, e );
    }
  }

}
