package com.inet.report;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This is the base class for all report parts.
 */
abstract public class ReportComponent implements Serializable, ReferenceHolder
{
  /** The type of this report component. */
  final int type;

  /**
   * The report context is used for error contexts in the setters.
   */
  final ReportContext report;

  int xPosition;
  int yPosition;

  int width;
  int height;

  /**
   * The formula for the background color of a section or an element.
   * @see #setBackColorFormula(FormulaField)
   */
  FormulaField backColorFormula;
  /**
   * The default background color of a section or an element.
   * Is valid if {@link #backColorFormula} is 'null'.
   * @see #setBackColor(int)
   */
  int backColor=-1;

  /**
   * The suppress formula.
   * @see #setSuppressFormula(FormulaField)
   */
  FormulaField suppressFormula;
  /**
   * The suppress value.
   * Is valid if {@link #suppressFormula} is 'null'.
   * @see #setSuppress(boolean)
   */
  boolean suppress;

  /**
   * The keep together formula.
   * @see #setKeepTogetherFormula(FormulaField)
   */
  FormulaField keepTogetherFormula;
  /**
   * The keep together value.
   * Is valid if {@link #keepTogetherFormula} is 'null'.
   * @see #setKeepTogether(boolean)
   */
  boolean keepTogether;

  transient boolean initialized;
  transient PropertyChangeSupport propertyChangeSupport;
  transient VetoableChangeSupport vetoableChangeSupport;
  /**
   * Temporary state of this object, not serialized.
   */
  transient Object transientState;

  /**
   * Maps each ReferenceTarget to a ReferenceCount. A target appears as a key only while its count
   * is above zero.
   */
  private final HashMap referenceCounts = new HashMap();

  ReportComponent(int type, ReportContext report) {
    this.type = type;
    this.report = report;
    // The change supports are transient, so they are created here and again in readObject.
    propertyChangeSupport = new PropertyChangeSupport( this );
    vetoableChangeSupport = new VetoableChangeSupport( this );
  }

  /**
   * De-serialization. Recreates the transient change supports.
   */
  private void readObject( ObjectInputStream s ) throws IOException, ClassNotFoundException {
    s.defaultReadObject();
    // Without this, a deserialized component would hold null supports, and every listener or
    // setter call would throw NullPointerException.
    propertyChangeSupport = new PropertyChangeSupport( this );
    vetoableChangeSupport = new VetoableChangeSupport( this );
  }

  /** {@inheritDoc} */
  public void addPropertyChangeListener( PropertyChangeListener l )
  {
    propertyChangeSupport.addPropertyChangeListener( l );
  }

  /** {@inheritDoc} */
  public void addPropertyChangeListener(String propertyName, PropertyChangeListener l) {
    propertyChangeSupport.addPropertyChangeListener( propertyName, l );
  }

  /** {@inheritDoc} */
  public void addVetoableChangeListener( VetoableChangeListener l )
  {
    vetoableChangeSupport.addVetoableChangeListener( l );
  }

  /** {@inheritDoc} */
  public void addVetoableChangeListener(String propertyName, VetoableChangeListener l)
  {
    vetoableChangeSupport.addVetoableChangeListener( propertyName, l );
  }

  /** {@inheritDoc} */
  public void removePropertyChangeListener(String propertyName, PropertyChangeListener l) {
    propertyChangeSupport.removePropertyChangeListener(propertyName, l );
  }

  /** {@inheritDoc} */
  public void removePropertyChangeListener( PropertyChangeListener l )
  {
    propertyChangeSupport.removePropertyChangeListener( l );
  }

  /** {@inheritDoc} */
  public void removeVetoableChangeListener(VetoableChangeListener l) {
    vetoableChangeSupport.removeVetoableChangeListener(l);
  }

  /** {@inheritDoc} */
  public void removeVetoableChangeListener(String propertyName, VetoableChangeListener l) {
    vetoableChangeSupport.removeVetoableChangeListener(propertyName, l);
  }

  /**
   * Returns the type of the report component.
   * @return the type of the report component.
   */
  public int getType()
  {
    return type;
  }

  /**
   * Returns the index of this element in the report definition.
   * @return index of this element.
   */
  public abstract int indexOf() throws ReportException;

  /**
   * Positions the left corner of the element on the X axis.
   */
  public void setX( int xPosition_ )
  {
    // Zero is allowed and negative values are rejected. The same rule applies to y, width and
    // height.
    if( xPosition_ < 0 )
      throw ExceptionFactory.negativeParamException( report.getErrorContext(), "x", xPosition_ );

    try
    {
      vetoableChangeSupport.fireVetoableChange( "x_position", this.xPosition, xPosition_ );
      int old = this.xPosition;
      this.xPosition = xPosition_;
      propertyChangeSupport.firePropertyChange( "x_position", old, xPosition_ );
    }
    catch( PropertyVetoException pve )
    {
      // vetoed, the value stays unchanged
    }
  }

  public int getX()
  {
    return xPosition;
  }

  /**
   * Positions the left corner of the element on the Y axis.
   */
  public void setY( int yPosition_ )
  {
    if( yPosition_ < 0 )
      throw ExceptionFactory.negativeParamException( report.getErrorContext(), "y", yPosition_ );

    try
    {
      vetoableChangeSupport.fireVetoableChange( "y_position", this.yPosition, yPosition_ );
      int old = this.yPosition;
      this.yPosition = yPosition_;
      propertyChangeSupport.firePropertyChange( "y_position", old, yPosition_ );
    }
    catch( PropertyVetoException pve )
    {
      // vetoed, the value stays unchanged
    }
  }

  public int getY()
  {
    return yPosition;
  }

  /**
   * Sets the width of the element.
   */
  public void setWidth( int width_ )
  {
    if( width_ < 0 )
      throw ExceptionFactory.negativeParamException( report.getErrorContext(), "width", width_ );

    // The old value is captured before the veto check. The field is assigned only if no listener
    // vetoes, and the property change is fired after that assignment with the captured old value.
    int oldWidth = this.width;
    try
    {
      vetoableChangeSupport.fireVetoableChange( "width", oldWidth, width_ );
      this.width = width_;
      propertyChangeSupport.firePropertyChange( "width", oldWidth, width_ );
    }
    catch ( PropertyVetoException pve )
    {
      // vetoed, the value stays unchanged
    }
  }

  public int getWidth()
  {
    return width;
  }

  /**
   * Sets the height of the element.
   */
  public void setHeight( int height_ )
  {
    if( height_ < 0 )
      throw ExceptionFactory.negativeParamException( report.getErrorContext(), "height", height_ );

    try
    {
      int oldHeight = getHeight();
      vetoableChangeSupport.fireVetoableChange( "height", oldHeight, height_ );
      this.height = height_;
      propertyChangeSupport.firePropertyChange( "height", oldHeight, height_ );
    }
    catch ( PropertyVetoException pve )
    {
      pve.printStackTrace();
    }
  }

  public int getHeight()
  {
    return height;
  }

  /**
   * If true the element or section is not displayed.
   * This value is ignored if there is a formula defined
   * with {@link #setSuppressFormula(FormulaField)}
   * @param b_ the new value
   */
  public void setSuppress( boolean b_ ) {
    suppress = b_;
  }

  public boolean isSuppress() {
    return suppress;
  }

  /**
   * If the result of the formula is true the element or section is not displayed.
   * @param f_ the new value
   */
  public void setSuppressFormula( FormulaField f_ ) {
    FormulaField.clearReferences( suppressFormula );
    // References of the previous formula are cleared first. A null or blank formula then leaves
    // the property at null, which means the plain suppress value applies.
    suppressFormula = attachFormula( f_, 1001, "suppress" );
  }

  public FormulaField getSuppressFormula() {
    return suppressFormula;
  }

  /**
   * Calculate the the suppress for this field.
   *
   * @param context_ The preparing context
   * @return true if the element or section should not be displayed.
   */
  boolean evaluateSuppress(ReportContext context_) {
    return Element.evaluateBoolean( context_, suppressFormula, suppress, null);
  }

  /**
   * Defines the background color of this element or section.
   * This value is ignored if there is a formula defined with
   * {@link #setBackColorFormula(FormulaField)}.
   * @param color_ -1 means the default value and 0x00RRGGBB is a background color
   */
  public void setBackColor( int color_ ) {
    backColor = color_;
  }

  /**
   * Returns the defined background color of this element or section.
   * -1 returns the default value and 0x00RRGGBB a background color.
   * @see #setBackColor(int)
   * @return the background color
   */
  public int getBackColor() {
    return backColor;
  }

  /**
   * Sets a formula to calculate the background color of this element.
   * Overwrites the value of {@link #setBackColor(int)}.
   * {@link #getBackColor()} does not return the formula.
   * @param formula_ the new formula
   */
  public void setBackColorFormula( final FormulaField formula_ ) {
    FormulaField.clearReferences( backColorFormula );
    // If backColorFormula is null, the color comes from getBackColor(). For example, -1 means the
    // default and 0x00FF0000 means red.
    backColorFormula = attachFormula( formula_, 1073, "background color" );
  }

  /**
   * Returns the current formula to calculate the background color of this element.
   * @return a formula
   */
  public FormulaField getBackColorFormula() {
    return backColorFormula;
  }

  /**
   * Calculate the the background color for this field.
   *
   * @param context_ The preparing context
   * @return 0x00RRGGBB is a color
   */
  int evaluateBackColor(ReportContext context_) {
    // The formula result overrides getBackColor(). When no formula is set, the fixed value is
    // returned unchanged.
    return Element.evaluateInt( context_, backColorFormula, getBackColor(), null );
  }

  /**
   * Returns true if the keep together criteria should be checked.
   * This value is ignored if there is a formula defined
   * with {@link #setKeepTogetherFormula(FormulaField)}.
   * @return true if the element should be kept together.
   */
  public boolean isKeepTogether() {
    return keepTogether;
  }

  /**
   * Returns true if keep together checking is activated.
   * Same as {@link #isKeepTogether()}.
   * @return true if the element should be kept together.
   */
  public boolean getKeepTogether() {
    return isKeepTogether();
  }

  /**
   * Sets whether the element should be kept together.
   * This value is ignored if there is a formula defined
   * with {@link #setKeepTogetherFormula(FormulaField)}.
   * @param b_ the new value
   */
  public void setKeepTogether( boolean b_ ) {
    keepTogether = b_;
  }

  /**
   * Returns the formula to calculate the keep together value or null.
   * Refer to {@link #setKeepTogether(boolean)}
   * @return the keep together formula
   */
  public FormulaField getKeepTogetherFormula() {
    return keepTogetherFormula;
  }

  /**
   * Sets a formula to calculate the keep together value.
   * Overwrites the value of {@link #setKeepTogether(boolean)}.
   * @param b_ the new formula
   */
  public void setKeepTogetherFormula( FormulaField b_ ) {
    FormulaField.clearReferences( keepTogetherFormula );
    keepTogetherFormula = attachFormula( b_, 1006, "keep together" );
  }

  /**
   * Calculate the the keep together for this field.
   *
   * @param context_ The preparing context
   * @return true if the element should be kept together.
   */
  boolean evaluateKeepTogether(ReportContext context_) {
    return Element.evaluateBoolean( context_, keepTogetherFormula, keepTogether, null);
  }

  /**
   * Returns null for a null formula or one whose text is only whitespace, so that the property is
   * cleared. Otherwise the formula must be a property formula (type 3), and it is bound to its
   * element and registered under the given code and name.
   */
  final FormulaField attachFormula(FormulaField formula_, int propertyCode_, String propertyName_)
  {
    // check invalid formula
    if( formula_ == null || formula_.getFormula().trim().length() == 0 )
    {
      return null;
    }

    if( formula_.formulaType != 3 ) {
      throw new IllegalArgumentException( "A property formula field is required here, but "+FormulaField.formulaTypeName(formula_.formulaType)+" found." );
    }

    // get the element to prevent using objects of the content of a paragraph
    final ReportComponent element;
    // For types 58, 59 and 60, the formula is bound to the element that owns the paragraph, never
    // to the paragraph content itself. For a part, that means going up part, then paragraph, then
    // element.
    switch( type )
    {
      case 58 :   element = ((Paragraph)this).parentElement; break;
      case 59 :   element = ((TextPart)this).parentParagraph.parentElement; break;
      case 60 : element = ((FieldPart)this).parentParagraph.parentElement; break;
      default :                      element = this;
    }
    formula_.elementOfPropertyFormula = element;

    return registerFormula( formula_, propertyCode_, propertyName_);
  }

  /**
   * Registers the given property formula field for the given property.
   * This sets the name and property code and renews the references of the formula.
   *
   * @param formula_ the formula to register
   * @param propertyCode_ the code of the property
   * @param propertyName_ the name of the property
   * @return the given formula
   * @throws IllegalArgumentException if the formula is already used for another property
   * or no name is given.
   */
  static FormulaField registerFormula(FormulaField formula_, int propertyCode_, String propertyName_) {

    // property code 1302 accepts a formula of any property
    if( propertyCode_ != 1302 && formula_.propertyTypeCode != propertyCode_
                       && formula_.propertyTypeCode != 0 ) {
      throw new IllegalArgumentException( "property formula has been already used for property '"+PropertyKeys.lookupName(formula_.propertyTypeCode)+"'" );
    }

    if( propertyName_ == null ) {
      throw new IllegalArgumentException( "A name is required for a formula field." );
    }
    // The name and code are set before the references are rebuilt, so the rebuild sees the new
    // property.
    formula_.name = propertyName_;

    formula_.propertyTypeCode = propertyCode_;

    // Old references are removed before new ones are set. Otherwise the counts of targets the
    // formula already referenced would be increased twice.
    formula_.resetReferences(); //remove old references of the formula

    // update references
    formula_.setReferences();

    return formula_;
  }

  /**
   * Adds the given field to the list of the referenced objects.
   * The count will be increased.
   * @param field_ to add.
   */
  public final void addReferencedObject( ReferenceTarget field_ )
  {
    ReferenceCount count;
    // Adding the same target twice gives one key with a count of 2. In that case
    // getReferencedObjectCount() returns 1 and getRealReferencedObjectCount() returns 2.
    if( ( count=(ReferenceCount)referenceCounts.get(field_) ) == null )
    {
      referenceCounts.put( field_, new ReferenceCount( 1 ) );
    }
    else
    {
      count.increment();
    }
  }

  public final Object[] getReferencedObjects() {
    return referenceCounts.keySet().toArray();
  }

  public final int getReferencedObjectCount() {
    return referenceCounts.size();
  }

  public final int getRealReferencedObjectCount()
  {
    int realCount = 0;
    Object[] objects = getReferencedObjects();
    for( int i = 0; i < objects.length; i++ )
    {
      // Sums the per-target counts, so this value is always at least the number of keys.
      realCount += ( (ReferenceCount)referenceCounts.get( objects[i] ) ).getCount();
    }
    return realCount;
  }

  /**
   * Decrement the count of the given field and remove it
   * if the count reaches zero.
   * @param field_ to remove.
   */
  public final void removeReferencedObject( ReferenceTarget field_ )
  {
    ReferenceCount count;
    if( ( count = (ReferenceCount)referenceCounts.get( field_ ) ) != null )
    {
      // The key is removed only when the count reaches zero. Removing an unknown target is
      // ignored.
      if( count.decrement() == 0 )
      {
        referenceCounts.remove( field_ );
      }
    }
  }

  /**
   * Creates the references of the property formulas.
   */
  public void setReferences()
  {
    setPropertyFormulaReferences();
  }

  /**
   * Removes all references of this component.
   * @see ReferenceTarget#removeReferenceHolder(ReferenceHolder)
   */
  public void resetReferences()
  {
    Object[] refObjects = getReferencedObjects();

    // remove this holder from all referenced objects
    for( int i = 0; i < refObjects.length; i++)
    {
      // The loop runs while an entry remains. Each removeReferenceHolder call must therefore lower
      // this component's count, or the loop never ends.
      while( referenceCounts.get( refObjects[i] ) != null )
      {
        ( (ReferenceTarget)refObjects[i] ).removeReferenceHolder( this );
      }
    }

    // remove references of the formulas
    resetPropertyFormulaReferences();
  }

  /**
   * Set the reference from the property formulas to this element.
   */
  final void setPropertyFormulaReferences()
  {
    List formulas = getPropertyFormulas();
    for( int i = 0; i < formulas.size(); i++ )
    {
      ( (FormulaField)formulas.get(i) ).setReferences();
    }
  }

  /**
   * Remove all reference from the property formulas to this element.
   */
  final void resetPropertyFormulaReferences()
  {
    List formulas = getPropertyFormulas();
    for( int i = 0; i < formulas.size(); i++ )
    {
      ( (FormulaField)formulas.get(i) ).resetReferences();
    }
  }

  /**
   * @return the list of all property formula fields.
   */
  public List getPropertyFormulas()
  {
    ArrayList list = new ArrayList();
    // The order is suppress, then keep together, then back color. Unset formulas are skipped, so
    // the list may be empty.
    if( suppressFormula != null ) list.add(suppressFormula);
    if( keepTogetherFormula != null ) list.add(keepTogetherFormula);
    if( backColorFormula != null ) list.add(backColorFormula);
    return list;
  }

  /**
   * All references of the property formulas to the database will be changed from the old alias
   * to the new alias name.
   *
   * @param oldAliasName_ is the old name of the data source
   * @param newAliasName_ is the new name of the data source
   * @param newDatasource_ the new data source
   *
   * @throws ReportException if a replace in the formulas was not possible
   */
  void applyDatasource( String oldAliasName_, String newAliasName_, Datasource newDatasource_ )
    throws ReportException
  {
    List formulas = getPropertyFormulas();
    for( int i=0; i < formulas.size(); i++ )
    {
      ((FormulaField)formulas.get(i)).replaceAliases( oldAliasName_, newAliasName_, newDatasource_ );
    }
  }

  /**
   * Stores the given formula in the property that matches its property code.
   *
   * @see #attachFormula
   */
  void assignFormula( FormulaField formula_ )
  {
    //set property formula
    switch( formula_.propertyTypeCode )
    {
      // Codes other than these three are ignored, and the component stays unchanged.
      case 1001: suppressFormula = formula_; break;
      case 1006: keepTogetherFormula = formula_; break;
      case 1073: backColorFormula = formula_; break;
    }
  }

  public String paramString()
  {
    return getClass().getName();
  }

}
