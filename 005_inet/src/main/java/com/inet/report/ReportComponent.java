package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * This class implements an actual "section" or an "area" within a report.
 * @see Region
 */
@PublicApi
public abstract class ReportComponent implements ReferencingObject, NodeParser, Serializable {

    /**
     * Internal component code. Region.getType and applyPropertyFormula switch on it, and it cannot
     * change after construction.
     */
    final int type;

    /**
     * Context handed to the formula fields this component creates while parsing.
     */
    final ReportContext2 renderer;

    /**
     * The X position for this <code>ReportComponent</code>.
     */
    int x;

    /**
     * The Y position for this <code>ReportComponent</code>.
     */
    int y;

    /**
     * The width of the <code>ReportComponent</code>.
     */
    int width;

    /**
     * The height of the <code>ReportComponent</code>.
     */
    int height;

    /**
     * The property fields are package-private so Region can read and write them directly while
     * loading and saving.
     */
    FormulaField backColorFormula;

    /**
     * The background color for this <code>ReportComponent</code>.
     */
    int backColor = -1;

    FormulaField suppressFormula;

    boolean suppress;

    FormulaField keepTogetherFormula;

    /**
     * The keep together state of the <code>ReportComponent</code>.
     */
    boolean keepTogether;

    /**
     * Property Change Support for firing property changes to property listeners. This is
     * transient, and therefore needs to be recreated when the object is read in from an
     * ObjectInputStream.
     */
    transient PropertyChangeSupport propertyChangeSupport;

    /**
     * Vetoable change support for firing vetoable change events to vetoable change
     * listeners. This is transient, and therefore needs to be recreated when the object is
     * read in from an ObjectInputStream.
     */
    transient VetoableChangeSupport vetoableChangeSupport;

    /**
     * Custom data are not serialized. It is for internal using only.
     */
    transient Object customData;

    /**
     * Not transient, so it is part of the serialized form, unlike the listener supports.
     */
    private ReferenceHelper referenceHolder = new ReferenceHelper( this );

    /**
     * Creates a new ReportComponent of the specified type for the given renderer context.
     * @param type report component type
     * @param renderer report context.
     */
    ReportComponent( final int type, final ReportContext2 renderer ) {
        this.type = type;
        this.renderer = renderer;

        // Both supports are transient, so they are created here and again in readObject. Every
        // setter that fires events dereferences them.
        propertyChangeSupport = new PropertyChangeSupport( this );
        vetoableChangeSupport = new VetoableChangeSupport( this );
    }

    /**
     * Read object done in custom because of property change support serialization
     */
    private void readObject( final ObjectInputStream inStream ) throws IOException, ClassNotFoundException {
        // Default fields are read first, and then the supports are rebuilt empty. Listeners
        // registered before serialization are not restored.
        inStream.defaultReadObject();

        propertyChangeSupport = new PropertyChangeSupport( this );
        vetoableChangeSupport = new VetoableChangeSupport( this );
    }

    /**
     * Adds a PropertyChangeListener for all properties. VetoableChangeListener listeners are
     * notified before any PropertyChangeListener are notified.
     * @param listener PropertyChangeListener to add.
     */
    public void addPropertyChangeListener( final PropertyChangeListener listener ) {
        propertyChangeSupport.addPropertyChangeListener( listener );
    }

    /**
     * Adds a PropertyChangeListener for a specific property. VetoableChangeListener listeners
     * are notified before any PropertyChangeListener are notified.
     * @param property property to add a listener for.
     * @param listener PropertyChangeListener to add.
     */
    public void addPropertyChangeListener( final String property, final PropertyChangeListener listener ) {
        propertyChangeSupport.addPropertyChangeListener( property, listener );
    }

    /**
     * Adds a listener for vetoable change events that are fired when properties are changed
     * or set. No VetoableChangeListeners are attached to any ReportComponent by default.
     * @param listener VetoableChangeListener to be added to the Vetoable Change event listener
     *            list.
     * @see #addVetoableChangeListener(java.lang.String,java.beans.VetoableChangeListener)
     */
    public void addVetoableChangeListener( final VetoableChangeListener listener ) {
        vetoableChangeSupport.addVetoableChangeListener( listener );
    }

    /**
     * Adds a listener for vetoable change events of a specific property. No
     * VetoableChangeListeners are attached to any ReportComponent by default.
     * @param property property to add a listener for.
     * @param listener VetoableChangeListener to be added to the Vetoable Change event listener
     *            list.
     * @see #addVetoableChangeListener(java.beans.VetoableChangeListener)
     */
    public void addVetoableChangeListener( final String property, final VetoableChangeListener listener ) {
        vetoableChangeSupport.addVetoableChangeListener( property, listener );
    }

    /**
     * Removes a PropertyChangeListener for a specific property.
     * @param property property to remove a listener for.
     * @param listener the listener to remove.
     */
    public void removePropertyChangeListener( final String property, final PropertyChangeListener listener ) {
        propertyChangeSupport.removePropertyChangeListener( property, listener );
    }

    /**
     * Removes PropertyChangeListener listeners to the property change event listener.
     * @param listener PropertyChangeListener to remove from the property change event listener.
     */
    public void removePropertyChangeListener( final PropertyChangeListener listener ) {
        propertyChangeSupport.removePropertyChangeListener( listener );
    }

    /**
     * Removes vetoable change listeners to the vetoable change event listener.
     * @param listener VetoableChangeListener to remove from the vetoable change event listener.
     */
    public void removeVetoableChangeListener( final VetoableChangeListener listener ) {
        vetoableChangeSupport.removeVetoableChangeListener( listener );
    }

    /**
     * Removes a vetoable change listener to the vetoable change event listener.
     * @param property property that is set and/or changed
     * @param listener VetoableChangeListener to remove from the vetoable change event listener.
     */
    public void removeVetoableChangeListener( final String property, final VetoableChangeListener listener ) {
        vetoableChangeSupport.removeVetoableChangeListener( property, listener );
    }

    /**
     * Gets the type of region.
     * @return the type of region
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the index of this report part within the current report. If this part is not part
     * of the report, this method returns -1.
     * @return the index of this report part within the report.
     * @throws ReportException if this ReportComponent does not belong to a compiled Report.
     */
    public abstract int indexOf() throws ReportException;

    /**
     * Sets the X coordinate.
     * @param x position of the subclass
     */
    public void setX( final int x ) {
        // Negative values are rejected before any listener is asked. A veto leaves the value
        // unchanged and fires no property change. setY, setWidth and setHeight follow the same
        // sequence.
        if( x < 0 ) {
            throw FieldExceptions.illegalValue( "x",  x, null );
        }
        try {
            int oldX = this.x;
            vetoableChangeSupport.fireVetoableChange( "x_position", this.x, x );

            // The assignment comes before the change event, so property listeners see the new
            // value already stored.
            this.x = x;
            // PropertyChangeSupport fires nothing when the old and new values are equal.
            propertyChangeSupport.firePropertyChange( "x_position", oldX, x );
        } catch( PropertyVetoException ex ) {
            // vetoed, the old value is kept
        }
    }

    /**
     * Returns the current X coordinate.
     * @return the current X coordinate.
     */
    public int getX() {
        return x;
    }

    /**
     * Sets the Y coordinate.
     * @param y position of this ReportComponent
     */
    public void setY( final int y ) {
        if( y < 0 ) {
            throw FieldExceptions.illegalValue( "y",  y, null );
        }

        try {
            int oldY = this.y;
            vetoableChangeSupport.fireVetoableChange( "y_position", this.y, y );

            this.y = y;
            propertyChangeSupport.firePropertyChange( "y_position", oldY, y );
        } catch( PropertyVetoException ex ) {
            // vetoed, the old value is kept
        }
    }

    /**
     * Returns the current Y coordinate.
     * @return the current Y coordinate.
     */
    public int getY() {
        return y;
    }

    /**
     * Sets the width.
     * @param width width for this ReportComponent
     */
    public void setWidth( final int width ) {
        if( width < 0 ) {
            throw FieldExceptions.illegalValue( "width",  width, null );
        }

        int oldWidth = this.width;
        try {
            vetoableChangeSupport.fireVetoableChange( "width", oldWidth, width );

            this.width = width;
            propertyChangeSupport.firePropertyChange( "width", oldWidth, width );
        } catch( PropertyVetoException ex ) {
            // vetoed, the old value is kept
        }
    }

    /**
     * Returns the current width.
     * @return the current width.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Sets the height
     * @param height height for this ReportComponent
     */
    public void setHeight( final int height ) {
        if( height < 0 ) {
            throw FieldExceptions.illegalValue( "height",  height, null );
        }

        try {
            // The old value is read through getHeight, so an override of getHeight decides what
            // listeners receive as the old height.
            int oldHeight = getHeight();
            vetoableChangeSupport.fireVetoableChange( "height", oldHeight, height );

            this.height = height;
            propertyChangeSupport.firePropertyChange( "height", oldHeight, height );
        } catch( PropertyVetoException ex ) {
            // vetoed, the old value is kept
        }
    }

    /**
     * Returns the current height.
     * @return the current height.
     */
    public int getHeight() {
        return height;
    }


    /**
     * Set the suppress state of the <code>ReportComponent</code>.
     * @param newValue the new suppress state.
     */
    public void setSuppress( final boolean newValue ) {
        suppress = newValue;
    }

    /**
     * Returns the current suppress state.
     * @return the current suppress state.
     */
    public boolean isSuppress() {
        return suppress;
    }


    /**
     * Set the formula field that determines whether the current <code>ReportComponent</code>
     * is to be suppressed or not.
     * @param newFormula the formula text that determines the suppressing.
     */
    public void setSuppressFormula( final FormulaField newFormula ) {
        FormulaField.resetField( suppressFormula );
        suppressFormula = applyPropertyFormula( newFormula, 1001, "suppress" );
    }

    /**
     * Returns the formula field for the suppress property.
     * @return the formula field for the suppress property.
     */
    public FormulaField getSuppressFormula() {
        return ReportSymbols.setBooleanValue( suppressFormula, suppress );
    }

    /**
     * Sets the background color of the <code>ReportComponent</code>.
     * @param bgColor color for the background of the component.
     */
    public void setBackColor( final int bgColor ) {
        backColor = bgColor;
    }

    /**
     * Returns the current background color.
     * @return the current background color.
     */
    public int getBackColor() {
        return backColor;
    }

    /**
     * Sets the formula field for the background color.
     * @param newFormula formula text for the background color.
     */
    public void setBackColorFormula( final FormulaField newFormula ) {
        FormulaField.resetField( backColorFormula );
        backColorFormula = applyPropertyFormula( newFormula, 1073, "background color" );
    }

    /**
     * Returns the FormulaField for the background color.
     * @return the FormulaField for the background color.
     */
    public FormulaField getBackColorFormula() {
        return ReportSymbols.setLongValue( backColorFormula, backColor );
    }

    int evaluateBackColor( final ReportContext2 renderer ) {
        return FormulaEvaluator.evaluateInt( backColorFormula, getBackColor(), null );
    }

    /**
     * Checks if the ReportComponent is to be kept together.
     * @return true, if the ReportComponent is to be keept together.
     */
    public boolean isKeepTogether() {
        return keepTogether;
    }

    /**
     * Sets the keep together state for this ReportComponent.
     * @param newValue new keep together state.
     */
    public void setKeepTogether( final boolean newValue ) {
        keepTogether = newValue;
    }

    /**
     * Returns the keep together formula.
     * @return the keep together formula.
     */
    public FormulaField getKeepTogetherFormula() {
        return ReportSymbols.setBooleanValue( keepTogetherFormula, keepTogether );
    }

    /**
     * Sets the keep together formula field. The boolean result of the formula field
     * determines whether  to set the keep together state to true.
     * @param newFormula formula result determines whether to set the keep together state to true.
     */
    public void setKeepTogetherFormula( final FormulaField newFormula ) {
        FormulaField.resetField( keepTogetherFormula );
        keepTogetherFormula = applyPropertyFormula( newFormula, 1006, "keep together" );
    }

    /**
     * <p>
     * Evaluates the keep together formula of this component and returns the result.
     * </p>
     * <p>
     * This method should not be used by applications.
     * </p>
     * @param renderer the report context.
     * @return the evaluated keep together state.
     */
    boolean evaluateKeepTogether( final ReportContext2 renderer ) {
        return FormulaEvaluator.evaluateBoolean( keepTogetherFormula, keepTogether, null );
    }

    FormulaField applyPropertyFormula( final FormulaField ff, final int type, final String propertyName ) {
        // A null or whitespace-only formula clears the property, because callers store the null
        // returned here.
        if( ff == null || ff.getFormula().trim().length() == 0 ) {
            return null;
        }

        // Only property formulas (type 3) may be bound to a component property. Any other formula
        // type throws.
        if( ff.getFormulaType() != 3 ) {
            throw new IllegalArgumentException( "A property formula field is required here, but "
                    + FormulaField.formulaTypeName( ff.formulaType ) + " found." );
        }

        // find the element holding the property
        ReportComponent element = this;
        // This switches on this.type, the component code; the parameter type is the property code
        // and shadows the field. Paragraphs (58), text parts (59) and field parts (60) attach
        // their formulas to the element that contains them.
        switch( this.type ) {
            case 58:
                element = ( (Paragraph) this ).parentElement;
                break;

            case 59:
                element = ( (TextPart) this ).paragraph.parentElement;
                break;

            case 60:
                element = ( (FieldPart) this ).paragraph.parentElement;
                break;

            default:
                // do nothing
                break;
        }

        // Recorded before bindPropertyFormula resets and sets the formula's references.
        ff.elementOfPropertyFormula = element;
        // and now bind it
        return bindPropertyFormula( ff, type, propertyName, element );
    }

    /**
     * Binds the formula field to the property with the given type and name.
     */
    static FormulaField bindPropertyFormula( final FormulaField ff, final int type, final String propertyName,
            final Object sparePart ) {
        if( ff == null ) {
            return null;
        }

        // A formula may be bound again to the same property, or bound when it is still unbound
        // (code 0). Binding it to a different property throws, unless the target code is 1302.
        // Example: a formula bound as 1088 can be bound to 1088 again but not to 1089.
        if( type != 1302 && ff.propertyTypeCode != type && ff.propertyTypeCode != 0 ) {
            throw new IllegalArgumentException( "property formula has been already used for property '"
                    + ReportSymbols.getSymbolName( ff.propertyTypeCode ) + "'" );
        }
        if( propertyName == null ) {
            throw new IllegalArgumentException( "A name is required for a formula field." );
        }

        // Name and code are updated before the references are rebuilt. Old references are dropped
        // before new ones are set, so none are left behind.
        ff.name = propertyName;
        ff.propertyTypeCode = type;
        ff.resetReferences();
        ff.setReferences();
        return ff;
    }

    // **** Implementation of ReferencingObject interface
    // ****************************************************************
    /**
     * Adds a reference holder.
     * @param referenceHolder reference holder
     */
    @Override
    public final void addReferencedObject( final ReferenceHolder referenceHolder ) {
        this.referenceHolder.addReferencedObject( referenceHolder );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ReferenceHolder[] getReferencedObjects() {
        return referenceHolder.getReferencedObjects();
    }

    /**
     * Returns the count of the referenced objects.
     * @return the count of the referenced objects.
     */
    public final int getReferencedObjectCount() {
        return referenceHolder.getReferencedObjectCount();
    }

    /**
     * Returns the real count of the referenced objects.
     * @return the real count of the referenced objects.
     */
    public final int getRealReferencedObjectCount() {
        return referenceHolder.getRealReferencedObjectCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void removeReferencedObject( final ReferenceHolder referenceHolder ) {
        this.referenceHolder.removeReferencedObject( referenceHolder );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReferences() {
        setPropertyReferences();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetReferences() {
        // Clears this component's own reference holder first, then the references of each property
        // formula.
        referenceHolder.resetReferences();
        resetPropertyReferences();
    }

    /**
     * Sets references for properties.
     */
    final void setPropertyReferences() {
        // getPropertyFormulas builds a new list on each call, so formulas added by subclass
        // overrides are always included.
        List<FormulaField> propertFormulas = getPropertyFormulas();
        for( int i = 0; i < propertFormulas.size(); i++ ) {
            propertFormulas.get( i ).setReferences();
        }
    }

    /**
     * Removes references for properties.
     */
    void resetPropertyReferences() {
        List<FormulaField> propertFormulas = getPropertyFormulas();
        for( int i = 0; i < propertFormulas.size(); i++ ) {
            propertFormulas.get( i ).resetReferences();
        }
    }

    /**
     * Returns all property formula.
     * @return all property formula.
     */
    public List<FormulaField> getPropertyFormulas() {
        // add is overridden to skip nulls, so getters can be added without a check and the list
        // holds only bound formulas. addIfNotNull is reachable only through add.
        List<FormulaField> list = new ArrayList<FormulaField>() {
            public boolean addIfNotNull( FormulaField ff ) {
                if( ff == null ) {
                    return false;
                }
                return super.add( ff );
            }

            @Override
            public boolean add( FormulaField obj ) {
                return addIfNotNull( obj );
            }
        };
        list.add( getSuppressFormula() );
        list.add( getKeepTogetherFormula() );
        list.add( getBackColorFormula() );
        return list;
    }

    /**
     * Returns the sub components of this component.
     * @return the sub components.
     */
    public abstract List<? extends ReportComponent> getSubComponents();

    /**
     * Changes all references to an alias in the property formulas of this component.
     * @param oldAliasName Contains the old name of the alias that was changed.
     * @param newAliasName Contains the new name of the alias that was just changed.
     * @param dataDefinition the datasource which contains the tables.
     * @throws ReportException if any errors are encountered
     */
    void changeAllAliases( final String oldAliasName, final String newAliasName,
            final com.inet.report.Datasource dataDefinition ) throws ReportException {

        // The first ReportException propagates out, and formulas after it are not updated.
        for( FormulaField ff : getPropertyFormulas() ) {
            ff.replaceAliasReferences( oldAliasName, newAliasName, dataDefinition );
        }
    }

    /**
     * Sets the given formula for the property given by its property type code.
     */
    void setPropertyFormula( final FormulaField field ) {
        // Assigns the field directly, without resetting the old formula or binding the new one.
        // Unknown codes are ignored. Region overrides this to go through its setters.
        switch( field.propertyTypeCode ) {
            case 1001:
                suppressFormula = field;
                break;
            case 1006:
                keepTogetherFormula = field;
                break;
            case 1073:
                backColorFormula = field;
                break;
            default:
                break;
        }
    }

    /**
     * Returns a string describing this component.
     * @return the class name of this component.
     */
    public String paramString() {
        return getClass().getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( final ReportElementType rootType, final String elementType, final Attributes atts,
            final Map<String, Object> context ) throws FatalParserException {
        // Returns null for every child element; subclasses override this to handle their own.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseText( final String charData, final Map<String, Object> context ) {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseEndElement( final ReportElementType rootType, final String elementType,
            final Map<String, Object> context ) throws FatalParserException {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDOMParser() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseDOM( final Node element, final Map<String, Object> context ) throws FatalParserException {
        // do nothing
    }

    /**
     * Formula objects are shared, not copied, so both components then hold the same FormulaField
     * instances. The color goes through setBackColor so that subclass overrides apply.
     */
    void copyPropertiesFrom( final ReportComponent src ) {
        suppress = src.suppress;
        suppressFormula = src.suppressFormula;
        keepTogether = src.keepTogether;
        keepTogetherFormula = src.keepTogetherFormula;
        setBackColor( src.getBackColor() );
        backColorFormula = src.backColorFormula;
    }

    /**
     * Get the custom data of the object. These are never serialized.
     * @return the custom data
     * @category internal
     */
    public Object getCustomData() {
        // customData is transient and readObject does not restore it, so it is null after
        // deserialization.
        return customData;
    }

    /**
     * Set the custom data of the object. These are never serialized. Internal using only!
     * @param customData the custom data
     * @category internal
     */
    public void setCustomData( Object customData ) {
        this.customData = customData;
    }

}
