package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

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
 * The base class of report elements.
 *
 * @web.omit
 */
@PublicApi
public abstract class ReportComponent implements ReferenceHolder, NodeParser, Serializable
{
    /**
     * Internal component code. Region translates it in getType, and attachFormula uses 58, 59 and
     * 60 to find the owning element.
     */
    final int type;

    final ReportContext renderer;

    int xPosition;

    int y;

    int width;

    int height;

    FormulaField backColorFormula;

    /**
     * -1 means no background color. Region's property defaults use the same value, so an unset
     * color is not written.
     */
    int backColor = -1;

    FormulaField suppressFormula;

    boolean suppress;

    FormulaField keepTogetherFormula;

    boolean keepTogether;

    /** a PropertyChangeSupport. */
    transient PropertyChangeSupport propertyChangeSupport;

    /** a VetoableChangeSupport. */
    transient VetoableChangeSupport vetoableChangeSupport;

    /**
     * Not transient, so default serialization writes it with the component. The change supports,
     * by contrast, are rebuilt in readObject.
     */
    private ReferenceTracker referenceTracker = new ReferenceTracker( this );

    /**
     * Transient, so the user object is not serialized and is null after readObject.
     */
    transient Object customData;

    /**
     * Constructs a ReportComponent of a certain type.
     *
     * @param type the component type
     * @param renderer the definitive renderer
     */
    ReportComponent( int type, ReportContext renderer )
    {
        this.type = type;
        this.renderer = renderer;
        // Both supports are created here and again in readObject. They are transient and would
        // otherwise be null after deserialization.
        propertyChangeSupport = new PropertyChangeSupport( this );
        vetoableChangeSupport = new VetoableChangeSupport( this );
    }

    /**
     * @param stream ObjectInputStream
     * @throws IOException if the stream can't be read
     * @throws ClassNotFoundException if the stream can't be read
     */
    private void readObject( ObjectInputStream stream ) throws IOException, ClassNotFoundException
    {
        stream.defaultReadObject();
        // Rebuilt after defaultReadObject. Listeners registered before serialization are not
        // restored.
        propertyChangeSupport = new PropertyChangeSupport( this );
        vetoableChangeSupport = new VetoableChangeSupport( this );
    }

    /**
     * Adds a ProperyChangeListener to this ReportComponent.
     *
     * @param p the property change listener to add
     */
    public void addPropertyChangeListener( PropertyChangeListener p )
    {
        propertyChangeSupport.addPropertyChangeListener( p );
    }

    /**
     * Adds a property change listener for a specific property 'p'.
     *
     * @param propertyName the property name
     * @param p the property change listener
     * @see #addPropertyChangeListener(PropertyChangeListener)
     */
    public void addPropertyChangeListener( String propertyName, PropertyChangeListener p )
    {
        propertyChangeSupport.addPropertyChangeListener( propertyName, p );
    }

    /**
     * Adds a VetoableChangeListener to this ReportComponent.
     *
     * @param p the vetoable change listener
     */
    public void addVetoableChangeListener( VetoableChangeListener p )
    {
        vetoableChangeSupport.addVetoableChangeListener( p );
    }

    /**
     * Adds a vetoable change listener for a specific property p.
     *
     * @param propertyName the property name
     * @param p the vetoable change listener
     * @see #addVetoableChangeListener(VetoableChangeListener)
     */
    public void addVetoableChangeListener( String propertyName, VetoableChangeListener p )
    {
        vetoableChangeSupport.addVetoableChangeListener( propertyName, p );
    }

    /**
     * Removes a ProperyChangeListener from this ReportComponent.
     *
     * @param propertyName the property name
     * @param p the property change listener
     * @see #addPropertyChangeListener(PropertyChangeListener)
     * @see #addPropertyChangeListener(String, PropertyChangeListener)
     */
    public void removePropertyChangeListener( String propertyName, PropertyChangeListener p )
    {
        propertyChangeSupport.removePropertyChangeListener( propertyName, p );
    }

    /**
     * Removes a ProperyChangeListener from this ReportComponent.
     *
     * @param p the property change listener
     * @see #addPropertyChangeListener(PropertyChangeListener)
     */
    public void removePropertyChangeListener( PropertyChangeListener p )
    {
        propertyChangeSupport.removePropertyChangeListener( p );
    }

    /**
     * Removes a VetoableChangeListener from this ReportComponent.
     *
     * @param p the vetoable change listener
     * @see #addVetoableChangeListener(VetoableChangeListener)
     */
    public void removeVetoableChangeListener( VetoableChangeListener p )
    {
        vetoableChangeSupport.removeVetoableChangeListener( p );
    }

    /**
     * Removes a vetoable change listener for a specific property p.
     *
     * @param propertyName the property name
     * @param p the vetoable change listener
     * @see #removeVetoableChangeListener(VetoableChangeListener)
     * @see #addVetoableChangeListener(String, VetoableChangeListener)
     */
    public void removeVetoableChangeListener( String propertyName, VetoableChangeListener p )
    {
        vetoableChangeSupport.removeVetoableChangeListener( propertyName, p );
    }

    /**
     * Returns the type of the report component.
     *
     * @return the component type
     */
    public int getType()
    {
        return type;
    }

    /**
     * Indicates the update order of a report component wrt. the other components.
     *
     * @return update order of the component
     * @throws ReportException if the order can't be determined
     */
    public abstract int indexOf() throws ReportException;

    /**
     * Sets the x-position of the component.
     *
     * @param x x-coordinate, must not be lower than zero
     * @see Report#getBand()
     */
    public void setX( int x )
    {
        // Negative values throw before any event is fired. The vetoable event fires before the
        // field changes, so a veto leaves the position unchanged and sends no property change.
        // Neither support fires when the old and new values are equal.
        if( x < 0 )
        {
            throw ReportErrorFactory.negativeParamError( "x", x, null );
        }
        try
        {
            int oldX = this.xPosition;
            vetoableChangeSupport.fireVetoableChange( "x_position", this.xPosition, x );
            this.xPosition = x;
            propertyChangeSupport.firePropertyChange( "x_position", oldX, x );
        }
        catch( PropertyVetoException pve )
        {// a vetoed change is ignored
        }
    }

    /**
     * Returns the x-position of the component.
     *
     * @return x-coordinate
     * @see Report#getBand()
     */
    public int getX()
    {
        return xPosition;
    }

    /**
     * Sets the y-position of the component.
     *
     * @param y y-coordinate, must not be lower than zero
     * @see Report#getBand()
     */
    public void setY( int y )
    {
        // Same rules as setX: negative values throw, and a veto leaves the value unchanged.
        if( y < 0 )
        {
            throw ReportErrorFactory.negativeParamError( "y", y, null );
        }
        try
        {
            int oldY = this.y;
            vetoableChangeSupport.fireVetoableChange( "y_position", this.y, y );
            this.y = y;
            propertyChangeSupport.firePropertyChange( "y_position", oldY, y );
        }
        catch( PropertyVetoException pve )
        {// a vetoed change is ignored
        }
    }

    /**
     * Returns the y-position of the component.
     *
     * @return y-coordinate
     * @see Report#getBand()
     */
    public int getY()
    {
        return y;
    }

    /**
     * Sets the width of the component.
     *
     * @param width the component width, must not be lower than zero
     * @see Report#getBand()
     */
    public void setWidth( int width )
    {
        // Same rules as setX: negative values throw, and a veto leaves the value unchanged.
        if( width < 0 )
        {
            throw ReportErrorFactory.negativeParamError( "width", width, null );
        }
        int oldWidth = this.width;
        try
        {
            vetoableChangeSupport.fireVetoableChange( "width", oldWidth, width );
            this.width = width;
            propertyChangeSupport.firePropertyChange( "width", oldWidth, width );
        }
        catch( PropertyVetoException pve )
        {// a vetoed change is ignored
        }

    }

    /**
     * Detection the width of the component.
     *
     * @return the component width
     * @see Report#getBand()
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * Sets the height of the component.
     *
     * @param height the component height, must not be lower than zero
     * @see Report#getBand()
     */
    public void setHeight( int height )
    {
        if( height < 0 )
        {
            throw ReportErrorFactory.negativeParamError( "height", height, null );
        }
        try
        {
            // The old value is read through getHeight, so a subclass overriding it decides the old
            // value reported to listeners.
            int oldHeight = getHeight();
            vetoableChangeSupport.fireVetoableChange( "height", oldHeight, height );
            this.height = height;
            propertyChangeSupport.firePropertyChange( "height", oldHeight, height );
        }
        catch( PropertyVetoException pve )
        {// a vetoed change is ignored
        }
    }

    /**
     * Detects the height of the component.
     *
     * @return the component height
     * @see Report#getBand()
     */
    public int getHeight()
    {
        return height;
    }

    /**
     * Sets whether the component should be printed or not.
     *
     * @param value if true the component should NOT be printed, otherwise false
     */
    public void setSuppress( boolean value )
    {
        suppress = value;
    }

    /**
     * Detects whether the component should be printed or not.
     *
     * @return true if the component should NOT be printed, otherwise false
     */
    public boolean isSuppress()
    {
        return suppress;
    }

    /**
     * Sets a formula that evaluates to a boolean.
     *
     * If selected, the component is not printed.
     *
     * @param suppressFormula a formula that evaluates to a boolean. May be null.
     * @see #setSuppress(boolean)
     */
    public void setSuppressFormula( FormulaField suppressFormula )
    {
        // The previous formula is cleared first. A null or blank formula leaves no formula set.
        FormulaField.clearFormulaField( this.suppressFormula );
        this.suppressFormula =
            attachFormula( suppressFormula, 1001, "suppress" );
    }

    public FormulaField getSuppressFormula()
    {
        return PropertyConstants.setPropertyDefault( suppressFormula, suppress );
    }

    /**
     * Sets the background color to be used for the component.
     *
     * @param value the background color, -1 by default
     */
    public void setBackColor( int value )
    {
        this.backColor = value;
    }

    /**
     * Returns the background color to be used for the component if set.
     *
     * @return the background color, -1 by default
     */
    public int getBackColor()
    {
        return backColor;
    }

    /**
     * Sets a formula that evaluates to a background color to be used.
     *
     * @param backColorFormula a formula that evaluates to a color. May be null.
     * @see #setBackColor(int)
     */
    public void setBackColorFormula( FormulaField backColorFormula )
    {
        FormulaField.clearFormulaField( this.backColorFormula );
        this.backColorFormula =
            attachFormula( backColorFormula, 1073, "background color" );
    }

    /**
     * Gets the backcolor formula of this component.
     *
     * @return Returns the backColorFormula.
     */
    public FormulaField getBackColorFormula()
    {
        return PropertyConstants.setPropertyDefault( backColorFormula, backColor );
    }

    /**
     * The context is not used. The plain backColor is passed to FormulaEvaluator together with the
     * formula.
     */
    int evaluateBackColor( @SuppressWarnings("unused") ReportContext context )
    {
        return FormulaEvaluator.evaluateInt( backColorFormula, getBackColor(), null );
    }

    /**
     * Detects whether the component should be printed on the same page in which it appears.
     *
     * @return true if the component should be printed on the same page, or to prevent a page break from occurring
     *         within the component, otherwise false
     */
    public boolean isKeepTogether()
    {
        return keepTogether;
    }

    /**
     * Sets whether the component should be printed on the same page in which it appears.
     *
     * @param keepTogether true if the component should be printed on the same page, otherwise false
     * @see #isKeepTogether
     */
    public void setKeepTogether( boolean keepTogether )
    {
        this.keepTogether = keepTogether;
    }

    /**
     * Returns a FormulaField that evaluates to a boolean to decide if the component should be printed on the same page
     * in which it appears.
     *
     * @return a FormulaField that evaluates to a boolean.
     */
    public FormulaField getKeepTogetherFormula()
    {
        return PropertyConstants.setPropertyDefault( keepTogetherFormula, keepTogether );
    }

    /**
     * Sets a formula that evaluates to a boolean.
     *
     * If selected, prints the component on the same page in which it appears.
     *
     * @param keepTogetherFormula a formula that evaluates to a boolean. May be null
     */
    public void setKeepTogetherFormula( FormulaField keepTogetherFormula )
    {
        FormulaField.clearFormulaField( this.keepTogetherFormula );
        this.keepTogetherFormula =
            attachFormula( keepTogetherFormula, 1006,
                           "keep together" );
    }

    boolean evaluateKeepTogether( @SuppressWarnings("unused") ReportContext context )
    {
        return FormulaEvaluator.evaluateBoolean( keepTogetherFormula, keepTogether, null );
    }

    /**
     * Attachs the given FormulaField properly. An empty formula is removed; the formula must be a property formula.
     *
     * @param f the formula field
     * @param propertyType the property type
     * @param param a descriptive name
     * @return the input FormulaField, or null if it is null or empty
     */
    FormulaField attachFormula( FormulaField f, int propertyType, String param )
    {
        // A null formula, or one whose text is blank after trimming, returns null, so the caller's
        // field ends up cleared.
        if( f == null || f.getFormula().trim().length() == 0 )
        {
            return null;
        }
        // Only property formulas (type 3) can be attached; any other type throws
        // IllegalArgumentException.
        if( f.getFormulaType() != 3 )
        {
            throw new IllegalArgumentException( "A property formula field is required here, but "
                + FormulaField.formulaTypeName( f.formulaType ) + " found." );
        }

        ReportComponent o = this;
        // Paragraph (58), TextPart (59) and FieldPart (60) bind their formulas to the owner of the
        // paragraph. The formula therefore records that element rather than the part itself.
        switch( type )
        {
            case 58:
                o = ( (Paragraph)o ).owner;
                break;

            case 59:
                o = ( (TextPart)o ).paragraph.owner;
                break;

            case 60:
                o = ( (FieldPart)o ).paragraph.owner;
                break;

            //$CASES-OMITTED$
            default:
                break;
        }
        f.elementOfPropertyFormula = o;
        return bindFormulaField( f, propertyType, param, o );
    }

    /**
     * Binds the {@link FormulaField} to the element and sets the property type code.
     *
     * @param f the {@link FormulaField}
     * @param type type
     * @param prompt the prompt
     * @param element The parent element
     * @return {@link FormulaField}
     */
    static FormulaField bindFormulaField( FormulaField f, int type, String prompt, Object element )
    {
        if( f == null )
        {
            return null;
        }
        // Code 1302 skips the reuse check. For any other code, a formula already bound to a
        // different property throws; a code of 0 counts as unbound.
        if( type != 1302 )
        {
            if( f.propertyToken != type && f.propertyToken != 0 )
            {
                throw new IllegalArgumentException( "property formula has been already used for property '"
                    + PropertyConstants.propertyTypeToString( f.propertyToken ) + '\'' );
            }
        }
        if( prompt == null )
        {
            throw new IllegalArgumentException( "A name is required for a formula field." );
        }
        // Name and code are set before the references are reset and set again.
        f.name = prompt;
        f.propertyToken = type;
        f.resetReferences();
        f.setReferences();
        return f;

    }

    /**
     * Appends the ReferencedObject to this holder.
     *
     * @param ro a referenced object
     */
    @Override
    public final void addReferencedObject( ReferencedObject ro )
    {
        referenceTracker.addReferencedObject( ro );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ReferencedObject[] getReferencedObjects()
    {
        return referenceTracker.getReferencedObjects();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getReferencedObjectCount()
    {
        return referenceTracker.getReferencedObjectCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getRealReferencedObjectCount()
    {
        return referenceTracker.getRealReferencedObjectCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void removeReferencedObject( ReferencedObject ro )
    {
        referenceTracker.removeReferencedObject( ro );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReferences()
    {
        setReferencesOfFormulas();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetReferences()
    {
        referenceTracker.resetReferences();
        resetReferencesOfFormulas();
    }

    /**
     * Sets references of all formula fields.
     */
    final void setReferencesOfFormulas()
    {
        // Relies on getPropertyFormulas never holding a null entry.
        List<FormulaField> formList = getPropertyFormulas();
        for( int i = 0; i < formList.size(); i++ )
        {
            FormulaField field = formList.get( i );
            field.setReferences();
        }
    }

    /**
     * Resets refereces of all formula fields.
     */
    void resetReferencesOfFormulas()
    {
        List<FormulaField> formList = getPropertyFormulas();
        for( int i = 0; i < formList.size(); i++ )
        {
            FormulaField field = formList.get( i );
            field.resetReferences();
        }
    }

    /**
     * Returns the property formulas of this report component in a list. This list must not contain any null entry.
     *
     * @return the list of the property formulas
     */
    public List<FormulaField> getPropertyFormulas()
    {
        // Only add(E) drops null, returning false. add(int, E), addAll and set still accept null,
        // so subclasses must add through add(E).
        List<FormulaField> list = new ArrayList<FormulaField>()
        {
            public boolean addFormula( FormulaField f )
            {
                if( f == null )
                {
                    return false;
                }
                else
                {
                    return super.add( f );
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public boolean add( FormulaField element )
            {
                return addFormula( element );
            }

        };
        // Order is suppress, keep together, background color; subclasses append their own formulas
        // after these.
        list.add( getSuppressFormula() );
        list.add( getKeepTogetherFormula() );
        list.add( getBackColorFormula() );
        return list;
    }

    /**
     * Returns the sub-components.
     *
     * @return the sub-components
     */
    public abstract List<? extends ReportComponent> getSubComponents();

    /**
     * Replaces all occurrences of a field from one datasource against
     * the alias from another datasource in the property formulas.
     *
     * @param oldAlias
     *            the old field
     * @param newAlias
     *            the new field
     * @param ds
     *            the new datasource containing the new field
     *
     * @throws ReportException
     *             when the new field was not properly connected
     */
    void changeAllAliases( String oldAlias, String newAlias, Datasource ds ) throws ReportException
    {
        // A ReportException from one formula stops the loop and leaves the later formulas
        // unchanged.
        for( FormulaField f : getPropertyFormulas() )
        {
            f.replaceAliasReferences( oldAlias, newAlias, ds );
        }
    }

    /**
     * Registers a FormulaField to a property.
     *
     * @param f the FormulaField
     */
    void setFormulaField( FormulaField f )
    {
        // Assigns directly, without clearing the previous formula or checking its type. Unknown
        // codes are ignored. Region overrides this.
        switch( f.propertyToken )
        {
            case 1001:
                suppressFormula = f;
                break;

            case 1006:
                keepTogetherFormula = f;
                break;

            case 1073:
                backColorFormula = f;
                break;

            default:
                break;
        }
    }

    public String paramString()
    {
        return getClass().getName();
    }

    @Override
    public NodeParser parseElement( XMLTag parent, String name, Attributes atts, Map<String, Object> map )
                    throws FatalParserException
    {
        // No child elements are handled at this level.
        return null;
    }

    @Override
    public void parseText( @SuppressWarnings("unused") String text, @SuppressWarnings("unused") Map<String, Object> map )
    {
        // no text content is expected
    }

    @Override
    public void parseEndElement( @SuppressWarnings("unused") XMLTag parent, @SuppressWarnings("unused") String name,
                                 @SuppressWarnings("unused") Map<String, Object> map ) throws FatalParserException
    {
        // nothing to do at the end of an element
    }

    @Override
    public boolean isDOMParser()
    {
        // Parsed through the SAX callbacks rather than parseDOM.
        return false;
    }

    @Override
    public void parseDOM( @SuppressWarnings("unused") Node node, @SuppressWarnings("unused") Map<String, Object> map )
                    throws FatalParserException
    {
        // not a DOM parser
    }

    /**
     * @param props another report component to be copied
     */
    void copyPropertiesFrom( ReportComponent props )
    {
        // The formula objects are shared with props, not copied, so changing one FormulaField
        // affects both components.
        suppress = props.suppress;
        suppressFormula = props.suppressFormula;
        keepTogether = props.keepTogether;
        keepTogetherFormula = props.keepTogetherFormula;
        setBackColor( props.getBackColor() );
        backColorFormula = props.backColorFormula;
    }

    /**
     * Returns user object that is attached to this component.
     *
     * @return user object
     */
    public Object getCustomData()
    {
        return customData;
    }

    /**
     * Sets user object that is attached to this component.
     *
     * @param customData the user object
     */
    public void setCustomData( Object customData )
    {
        this.customData = customData;
    }

}
