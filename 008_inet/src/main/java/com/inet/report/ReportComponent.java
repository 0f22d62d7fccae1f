package com.inet.report;

import com.inet.report.parser.ElementParseException;
import com.inet.report.parser.NodeParser;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * The base class for all elements that can be shown in a ReportPage. <P> ReportComponent is the
 * base class for all objects that can be displayed in a ReportPage.<P> This class acts as
 * container for general properties and implements basic property change firing.
 */
public abstract class ReportComponent implements Serializable, ReferenceHolder, NodeParser {

  final int type;

  final ReportContext2 context;

  // Properties

  int x;

  int y;

  int width;

  int height;

  FormulaField backColorFormula;

  int backColor = -1;

  /**
   * The formula used as property.
   */
  FormulaField suppressFormula;

  /**
   * Surpress value for Element
   */
  boolean suppress = false;

  /**
   * The formula used as property.
   */
  FormulaField keepTogetherFormula;

  /**
   * KeepTogether value for Element
   */
  boolean keepTogether = false;

  transient boolean modified = false;

  private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    propertyChangeSupport = new PropertyChangeSupport( this );
    vetoableChangeSupport = new VetoableChangeSupport( this );
  }

  /**
   * The property change support members is used for notification on property changes.
   */
  transient PropertyChangeSupport propertyChangeSupport;

  transient VetoableChangeSupport vetoableChangeSupport;

  /**
   * Object attached to this component.
   */
  transient Object attachedObject;

  ReportComponent( int type, ReportContext2 context ) {
    this.type = type;
    this.context = context;
    propertyChangeSupport = new PropertyChangeSupport( this );
    vetoableChangeSupport = new VetoableChangeSupport( this );
  }

  /**
   * Adds a PropertyChangeListener to the component.
   *
   * @param listener the listener that will receive notifications
   */
  public void addPropertyChangeListener( PropertyChangeListener listener ) {
    propertyChangeSupport.addPropertyChangeListener( listener );
  }

  /**
   * Adds a PropertyChangeListener to the component.
   *
   * @param propertyName the properties name
   * @param listener     the listener that will receive notifications
   */
  public void addPropertyChangeListener( String propertyName, PropertyChangeListener listener ) {
    propertyChangeSupport.addPropertyChangeListener( propertyName, listener );
  }

  /**
   * Adds a VetoableChangeListener to the component.
   *
   * @param listener the listener that will receive notifications
   */
  public void addVetoableChangeListener( VetoableChangeListener listener ) {
    vetoableChangeSupport.addVetoableChangeListener( listener );
  }

  /**
   * Adds a VetoableChangeListener to the component for the given property.
   *
   * @param propertyName the properties name
   * @param listener     the listener that will receive notifications
   */
  public void addVetoableChangeListener( String propertyName, VetoableChangeListener listener ) {
    vetoableChangeSupport.addVetoableChangeListener( propertyName, listener );
  }

  /**
   * Removes a PropertyChangeListener from this component.
   *
   * @param propertyName the property of the listener
   * @param listener     the listener that will receive notifications
   */
  public void removePropertyChangeListener( String propertyName, PropertyChangeListener listener ) {
    propertyChangeSupport.removePropertyChangeListener( propertyName, listener );
  }

  /**
   * Removes a PropertyChangeListener from this component.
   *
   * @param listener the listener that will receive notifications
   */
  public void removePropertyChangeListener( PropertyChangeListener listener ) {
    propertyChangeSupport.removePropertyChangeListener( listener );
  }

  /**
   * Removes a VetoableChangeListener from this component.
   *
   * @param listener the listener that will receive notifications
   */
  public void removeVetoableChangeListener( VetoableChangeListener listener ) {
    vetoableChangeSupport.removeVetoableChangeListener( listener );
  }

  /**
   * Removes a VetoableChangeListener from this component for the given property.
   *
   * @param propertyName the property of the vetoable
   * @param listener     the listener that will receive notifications
   */
  public void removeVetoableChangeListener( String propertyName, VetoableChangeListener listener ) {
    vetoableChangeSupport.removeVetoableChangeListener( propertyName, listener );
  }

  /**
   * Get the element type.
   *
   * @return the element type.
   */
  public int getType() {
    return type;
  }

  /**
   * Get the index of the element.
   *
   * @return the index of the element
   * @throws ReportException when something went wrong.
   */
  public abstract int indexOf() throws ReportException;

  /**
   * Set the horizontal offset from the left border of the ReportPage.
   *
   * @param value the new offset value.
   */
  public void setX( int value ) {
    if( value < 0 ) {
      throw ArgumentExceptions.negativeParamException( context.getLocale(), "x", value );
    }
    try {
      vetoableChangeSupport.fireVetoableChange( "x_position", x, value );
      int old = x;
      x = value;
      propertyChangeSupport.firePropertyChange( "x_position", old, value );
    } catch( PropertyVetoException ex ) {
    }
  }

  /**
   * Get the current horizontal offset from the left border of the ReportPage.
   *
   * @return the horizontal offset in pixels.
   */
  public int getX() {
    return x;
  }

  /**
   * Set the vertical offset from the top of the ReportPage.
   *
   * @param value the vertical offset in pixels.
   */
  public void setY( int value ) {
    if( value < 0 ) {
      throw ArgumentExceptions.negativeParamException( context.getLocale(), "y", value );
    }
    try {
      vetoableChangeSupport.fireVetoableChange( "y_position", y, value );
      int old = y;
      y = value;
      propertyChangeSupport.firePropertyChange( "y_position", old, value );
    } catch( PropertyVetoException ex ) {
    }
  }

  /**
   * Get the current vertical offset from the top of the ReportPage.
   *
   * @return the vertical offset in pixels.
   */
  public int getY() {
    return y;
  }

  /**
   * Set this elements width in pixels.
   *
   * @param value the new width.
   */
  public void setWidth( int value ) {
    if( value < 0 ) {
      throw ArgumentExceptions.negativeParamException( context.getLocale(), "width", value );
    }
    int oldVal = width;
    try {
      vetoableChangeSupport.fireVetoableChange( "width", oldVal, value );
      width = value;
      propertyChangeSupport.firePropertyChange( "width", oldVal, value );
    } catch( PropertyVetoException ve ) {
    }
  }

  /**
   * Get the element width.
   *
   * @return the width in pixels.
   */
  public int getWidth() {
    return width;
  }

  /**
   * Set the elements height.
   *
   * @param value the new height in pixels.
   */
  public void setHeight( int value ) {
    if( value < 0 ) {
      throw ArgumentExceptions.negativeParamException( context.getLocale(), "height", value );
    }
    try {
      int oldVal = getHeight();
      vetoableChangeSupport.fireVetoableChange( "height", oldVal, value );
      height = value;
      propertyChangeSupport.firePropertyChange( "height", oldVal, value );
    } catch( PropertyVetoException ve ) {
      ve.printStackTrace();
    }
  }

  /**
   * Get the this elements hight.
   *
   * @return the hight in pixels.
   */
  public int getHeight() {
    return height;
  }

  /**
   * Set the static Suppress flag for this component.
   *
   * @param value suppress.
   */
  public void setSuppress( boolean value ) {
    suppress = value;
  }

  /**
   * true if this component is suppressed.
   *
   * @return true if this component is suppressed.
   */
  public boolean isSuppress() {
    return suppress;
  }

  /**
   * Set the formula that determines the runtime return value of isSuppressed.
   *
   * @param formulaField the formula field referred to
   */
  public void setSuppressFormula( FormulaField formulaField ) {
    FormulaField.release( suppressFormula );
    suppressFormula = createPropertyFormula( formulaField, 1001, "suppress" );
  }

  /**
   * Get the suppress formula for this component.
   *
   * @return the suppressFormula for this component
   */
  public FormulaField getSuppressFormula() {
    return suppressFormula;
  }

  /**
   * Evaluates the suppressFormula if present
   */
  boolean evaluateSuppress( ReportContext2 context ) {
    return Element.evaluateBooleanFormula( context, suppressFormula, suppress, null );
  }

  /**
   * Sets the background color.
   *
   * @param value 24Bit color value in sRGB color space.
   * @see java.awt.Color#getRGB()
   * @see #getBackColor()
   */
  public void setBackColor( int value ) {
    backColor = value;
  }

  /**
   * Gets the background color.
   *
   * @return Background color in sRGB color space.
   * @see #setBackColor(int)
   * @see java.awt.Color#getRGB()
   */
  public int getBackColor() {
    return backColor;
  }

  /**
   * Sets formula for background color.
   *
   * @param formulaField the formula field referred to
   * @see #getBackColorFormula()
   */
  public void setBackColorFormula( FormulaField formulaField ) {
    FormulaField.release( backColorFormula );
    backColorFormula = createPropertyFormula( formulaField, 1073, "background color" );
  }

  /**
   * Gets formula for background color.
   *
   * @return the formula field or null if not set
   * @see #setBackColorFormula(FormulaField)
   */
  public FormulaField getBackColorFormula() {
    return backColorFormula;
  }

  /**
   * Evaluates the backColorFormula if present
   */
  int evaluateBackColor( ReportContext2 context ) {
    return Element.evaluateIntFormula( context, backColorFormula, getBackColor(), null );
  }

  /**
   * Retrieve the current KeepTogether setting for this component.
   *
   * @return true if keepTogether is set, false otherwise.
   */
  public boolean isKeepTogether() {
    return keepTogether;
  }

  /**
   * Retrieve the current KeepTogether setting for this component.
   *
   * @return true if keepTogether is set, false otherwise.
   */
  public boolean getKeepTogether() {
    return isKeepTogether();
  }

  /**
   * Set the current KeepTogether setting for this component.
   *
   * @param value The new KeepTogether value.
   */
  public void setKeepTogether( boolean value ) {
    keepTogether = value;
  }

  /**
   * Gets the keep together formula for this component.
   *
   * @return the keep toghether formula. null if no formula has been set.
   */
  public FormulaField getKeepTogetherFormula() {
    return keepTogetherFormula;
  }

  /**
   * Sets the keep together formula for this component. Using the formula allows to set the value
   * dynamically at runtime.
   *
   * @param formulaField The formula to set or null to remove the formula.
   */
  public void setKeepTogetherFormula( FormulaField formulaField ) {
    FormulaField.release( keepTogetherFormula );
    keepTogetherFormula = createPropertyFormula( formulaField, 1006, "keep together" );
  }

  /**
   * Evaluates the keepTogetherFormula if present
   */
  boolean evaluateKeepTogether( ReportContext2 context ) {
    return Element.evaluateBooleanFormula( context, keepTogetherFormula, keepTogether, null );
  }

  /**
   * Creates a property formula field.
   *
   * @param formulaField the template formula field
   * @param propertyId   the property id of the property
   * @param name         the name of the property
   * @return the property formula or null of the template field contains no formula (length is 0)
   */
  FormulaField createPropertyFormula( FormulaField formulaField, int propertyId, String name ) {
    if( formulaField == null || formulaField.getFormula().trim().length() == 0 ) {
      return null;
    }
    if( formulaField.getFormulaType() != 3 ) {
      throw new IllegalArgumentException(
          "A property formula field is required here, but " + FormulaField.formulaTypeToString( formulaField.formulaType )
              + " found." );
    }
    ReportComponent reportComponent2 = this;
    switch( type ) {
      case 59: {
        reportComponent2 = ( (TextPart)this ).parent.text;
        break;
      }
      case 60: {
        reportComponent2 = ( (FieldPart)this ).parent.text;
        break;
      }
      case 58: {
        reportComponent2 = ( (Paragraph)this ).text;
        break;
      }
    }
    formulaField.owner = reportComponent2;
    return initFormula( formulaField, propertyId, name, reportComponent2 );
  }

  /**
   * Static method used to transform a template FormulaField to a property FormulaField:
   * <ul>
   *    <li> Sets the property id.
   *    <li> Sets the name.
   *    <li> Resets and sets the references of the formula.
   * </ul>
   *
   * @param formulaField
   * @param propertyId
   * @param name
   * @param reportComponent
   * @return the given formula field
   */
  static FormulaField initFormula( FormulaField formulaField, int propertyId, String name,
      Object reportComponent ) { // reportComponent does currently not be used in here
    if( propertyId != 1302 ) {
      if( formulaField.propertyId != propertyId && formulaField.propertyId != 0 ) {
        throw new IllegalArgumentException( "property formula has been already used for property '"
            + PropertyConstants.propertyTypeToString( formulaField.propertyId ) + "'" );
      }
    }
    if( name == null ) {
      throw new IllegalArgumentException( "A name is required for a formula field." );
    }
    formulaField.propertyName = name;
    formulaField.propertyId = propertyId;
    formulaField.resetReferences();
    formulaField.setReferences();
    return formulaField;
  }

  // ReferenceHolder implementation

  /**
   * Maps each referenced target object to its reference count.
   */
  private final HashMap referenceCounts = new HashMap();

  /**
   * This method is used to add the referenced object to the list. If it's already included, the reference count is increased. This method is only used internally.
   * The method should be public, becase the interface is public.
   *
   * @param referencedObject to be added to the list.
   */
  public final void addReferencedObject( ReferenceTarget referencedObject ) {
    ReferenceCount referenceCount = (ReferenceCount)referenceCounts.get( referencedObject );
    if( referenceCount == null ) {
      referenceCounts.put( referencedObject, new ReferenceCount( 1 ) );
    } else {
      referenceCount.increment();
    }
  }

  /**
   * Returns an array with all target objects linked to this field.
   *
   * @return an array with all target objects linked to this field.
   */
  public final Object[] getReferencedObjects() {
    return referenceCounts.keySet().toArray();
  }

  /**
   * The count of linked target objects.
   *
   * @return the count of linked target objects.
   */
  public final int getReferencedObjectCount() {
    return referenceCounts.size();
  }

  /**
   * @return the sum of all linked references
   */
  public final int getRealReferencedObjectCount() {
    int count = 0;
    Object[] referencedObjects = getReferencedObjects();
    for( int i = 0; i < referencedObjects.length; i++ ) {
      count += ( (ReferenceCount)referenceCounts.get( referencedObjects[i] ) ).getCount();
    }
    return count;
  }

  /**
   * Decreases the reference count of the object and removes it from the list when the count reaches zero.
   * This method is only used internally. The method should be public, becase the interface is public.
   *
   * @param referencedObject Field to remove.
   */
  public final void removeReferencedObject( ReferenceTarget referencedObject ) {
    ReferenceCount referenceCount = (ReferenceCount)referenceCounts.get( referencedObject );
    if( referenceCount != null && referenceCount.decrement() == 0 ) {
      referenceCounts.remove( referencedObject );
    }
  }

  /**
   * Initialize the references to other objects.
   */
  public void setReferences() {
    setAllReferences();
  }

  /**
   * Remove all reference holder to the mentioned target.
   */
  public void resetReferences() {
    Object[] referencedObjects = getReferencedObjects();
    for( int i = 0; i < referencedObjects.length; i++ ) {
      while( referenceCounts.get( referencedObjects[i] ) != null ) {
        ( (ReferenceTarget)referencedObjects[i] ).removeReferenceHolder( this );
      }
    }
    resetAllReferences();
  }

  /**
   * Set all containing reference holders.
   */
  final void setAllReferences() {
    // set all formulas
    List list = getPropertyFormulas();
    for( int i = 0; i < list.size(); i++ ) {
      ( (FormulaField)list.get( i ) ).setReferences();
    }
  }

  /**
   * Reset all containing reference holder to any formula.
   */
  void resetAllReferences() {
    // reset all formulas
    List list = getPropertyFormulas();
    for( int i = 0; i < list.size(); i++ ) {
      ( (FormulaField)list.get( i ) ).resetReferences();
    }
  }

  /**
   * Returns a list of the property formulas.
   *
   * @return a list of the property formulas, new instance
   */
  public List getPropertyFormulas() {
    ArrayList list = new ArrayList();
    if( suppressFormula != null ) {
      list.add( suppressFormula );
    }
    if( keepTogetherFormula != null ) {
      list.add( keepTogetherFormula );
    }
    if( backColorFormula != null ) {
      list.add( backColorFormula );
    }
    return list;
  }

  /**
   * After changing the name of a field, the field name is replaced in all property formulas.
   *
   * @param oldName    The fieldname to be replaced.
   * @param newName    The fieldname to replace.
   * @param datasource The data source of the field.
   */
  void applyFormulaChange( String oldName, String newName, Datasource datasource ) throws ReportException {
    List formulas = getPropertyFormulas();

    for( Iterator iter = formulas.iterator(); iter.hasNext(); ) {
      FormulaField ff = (FormulaField)iter.next();
      ff.renameField( oldName, newName, datasource );
    }
  }

  /**
   * Assigns the property formula, referred to by the formula's property id.
   *
   * @param formulaField
   */
  void assignPropertyFormula( FormulaField formulaField ) {
    switch( formulaField.propertyId ) {
      case 1001: {
        suppressFormula = formulaField;
        break;
      }
      case 1006: {
        keepTogetherFormula = formulaField;
        break;
      }
      case 1073: {
        backColorFormula = formulaField;
        break;
      }
      default: {
      }
    }
  }

  /**
   * Returns the class name of this component.
   */
  public String paramString() {
    return getClass().getName();
  }

  /**
   * @see com.inet.report.parser.NodeParser#parseElement(com.inet.report.parser.ReportElement, String, Attributes, Map)
   */
  public NodeParser parseElement( com.inet.report.parser.ReportElement report, String elementName, Attributes elementAttributes, Map element ) throws ElementParseException {
    return null;
  }

  /**
   * @see com.inet.report.parser.NodeParser#parseText(String, Map)
   */
  public void parseText( String text, Map map ) {

  }

  /**
   * @see com.inet.report.parser.NodeParser#parseEndElement(com.inet.report.parser.ReportElement, String, Map)
   */
  public void parseEndElement( com.inet.report.parser.ReportElement resport, String elementName, Map map ) throws ElementParseException {

  }

  /**
   * @see com.inet.report.parser.NodeParser#isDOMParser()
   */
  public boolean isDOMParser() {
    return false;
  }

  /**
   * @see com.inet.report.parser.NodeParser#parseDOM(org.w3c.dom.Node, Map)
   */
  public void parseDOM( Node node, Map map ) throws ElementParseException {

  }

  /**
   * Copies the common properties from the given component.
   *
   * @param element the source element to copy from
   */
  void copyPropertiesFrom( ReportComponent element ) {
    suppress = element.suppress;
    suppressFormula = element.suppressFormula;
    keepTogether = element.keepTogether;
    keepTogetherFormula = element.keepTogetherFormula;
    setBackColor( element.getBackColor() );
    backColorFormula = element.backColorFormula;
  }
}
