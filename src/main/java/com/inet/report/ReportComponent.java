package com.inet.report;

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
 * Superclass of all derived report classes.
 */
public abstract class ReportComponent implements Serializable, ReferenceHolder, NodeParser {

    /**
     * Element type code, fixed at construction; setPropertyFormulaType switches on it to find the
     * component that owns paragraph parts.
     */
    final int type;

    final RendererBase renderer;

    int x, y, width, height;

    FormulaField backColorFormula;

    /**
     * -1 means transparent, which is also the value until setBackColor is called.
     */
    int backColor = -1;

    FormulaField suppressFormula;

    boolean suppress;

    FormulaField keepTogetherFormula;

    boolean keepTogether;

    /**
     * Listener support is transient, so readObject must rebuild it; without that every listener
     * call after deserialization would throw a NullPointerException.
     */
    transient PropertyChangeSupport propertyChangeSupport;

    transient VetoableChangeSupport vetoableChangeSupport;

    // plugin dependent object
    transient Object customData;

    /**
     * Keeps the objects referenced by this component; the ReferenceHolder methods below all
     * delegate to it.
     */
    private DefaultReferenceHolder defaultHolder = new DefaultReferenceHolder( this );

    ReportComponent( final int type, final RendererBase renderer ) {
        super();
        this.type = type;
        this.renderer = renderer;

        // change support for the registered listeners
        propertyChangeSupport = new PropertyChangeSupport( this );
        // Both support objects use this component as the event source, so listeners receive it
        // from getSource().
        vetoableChangeSupport = new VetoableChangeSupport( this );
    }

    /**
     * Override the {@link ObjectInputStream#defaultReadObject()} to add new instances of {@link #propertyChangeSupport}
     * and {@link #vetoableChangeSupport} because they are transient.
     * 
     * @param in the input stream
     * @throws IOException if an I/O error occurs
     * @throws ClassNotFoundException n ClassNotFoundException occurs
     */
    private void readObject( final ObjectInputStream in ) throws IOException, ClassNotFoundException {
        // The default fields must be read first; the transient support objects are recreated
        // afterwards, and listeners registered before serialization are not restored.
        in.defaultReadObject();
        propertyChangeSupport = new PropertyChangeSupport( this );
        vetoableChangeSupport = new VetoableChangeSupport( this );
    }

    /**
     * @see java.beans.PropertyChangeSupport#addPropertyChangeListener(java.beans.PropertyChangeListener)
     */
    public void addPropertyChangeListener( final java.beans.PropertyChangeListener listener ) {
        propertyChangeSupport.addPropertyChangeListener( listener );
    }

    /**
     * @see java.beans.PropertyChangeSupport#addPropertyChangeListener(java.lang.String,java.beans.PropertyChangeListener)
     */
    public void addPropertyChangeListener( final String propertyName, final PropertyChangeListener listener ) {
        propertyChangeSupport.addPropertyChangeListener( propertyName, listener );
    }

    /**
     * @see java.beans.VetoableChangeSupport#addVetoableChangeListener(java.beans.VetoableChangeListener)
     */
    public void addVetoableChangeListener( final VetoableChangeListener listener ) {
        vetoableChangeSupport.addVetoableChangeListener( listener );
    }

    /**
     * @see java.beans.VetoableChangeSupport#addVetoableChangeListener(java.lang.String,java.beans.VetoableChangeListener)
     */
    public void addVetoableChangeListener( final String propertyName, final VetoableChangeListener listener ) {
        vetoableChangeSupport.addVetoableChangeListener( propertyName, listener );
    }

    /**
     * @see java.beans.PropertyChangeSupport#removePropertyChangeListener(java.lang.String,java.beans.PropertyChangeListener)
     */
    public void removePropertyChangeListener( final String propertyName, final PropertyChangeListener listener ) {
        propertyChangeSupport.removePropertyChangeListener( propertyName, listener );
    }

    /**
     * @see java.beans.PropertyChangeSupport#removePropertyChangeListener(java.beans.PropertyChangeListener)
     */
    public void removePropertyChangeListener( final PropertyChangeListener listener ) {
        propertyChangeSupport.removePropertyChangeListener( listener );
    }

    /**
     * @see java.beans.VetoableChangeSupport#removeVetoableChangeListener(java.beans.VetoableChangeListener)
     */
    public void removeVetoableChangeListener( final VetoableChangeListener listener ) {
        vetoableChangeSupport.removeVetoableChangeListener( listener );
    }

    /**
     * @see java.beans.VetoableChangeSupport#removeVetoableChangeListener(java.lang.String,java.beans.VetoableChangeListener)
     */
    public void removeVetoableChangeListener( final String propertyName, final VetoableChangeListener listener ) {
        vetoableChangeSupport.removeVetoableChangeListener( propertyName, listener );
    }

    /**
     * get the type of this element (see {@link Element})
     * 
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * @return The index of this {@link ReportComponent} in its section
     * @throws ReportException If there was an error
     */
    public abstract int indexOf() throws ReportException;

    /**
     * Sets the left of this {@link ReportComponent} in the report. The measure of the length is Twips ( 1440 = 1 inch)
     * 
     * @param x The left
     */
    public void setX( final int x ) {
        // Negative positions are rejected before any listener is asked; zero is allowed.
        if( x < 0 ) {
            throw ExceptionFactory.createNegativeParameterException( "x", x, null );
        }
        try {
            int oldx = this.x;
            // A vetoed change throws before the field is assigned, so the old value stays and no
            // property change event is fired; the veto is swallowed and the caller cannot tell it
            // was refused.
            vetoableChangeSupport.fireVetoableChange( "x_position", this.x, x );
            this.x = x;
            propertyChangeSupport.firePropertyChange( "x_position", oldx, x );
        } catch( PropertyVetoException e ) {
            // nothing
        }
    }

    /**
     * @return The left of this {@link ReportComponent}
     * @see #setX(int)
     */
    public int getX() {
        return x;
    }

    /**
     * Sets the top of this {@link ReportComponent} in the {@link Section}. The measure of the length is Twips ( 1440 =
     * 1 inch)
     * 
     * @param y Sets the top
     */
    public void setY( final int y ) {
        if( y < 0 ) {
            throw ExceptionFactory.createNegativeParameterException( "y", y, null );
        }
        try {
            int oldy = this.y;
            // Same veto rule as setX: a veto leaves y unchanged and fires no change event.
            vetoableChangeSupport.fireVetoableChange( "y_position", this.y, y );
            this.y = y;
            propertyChangeSupport.firePropertyChange( "y_position", oldy, y );
        } catch( PropertyVetoException e ) {
            // nothing
        }
    }

    /**
     * @return the top of this {@link ReportComponent}
     * @see #setY(int)
     */
    public int getY() {
        return y;
    }

    /**
     * Sets the width of this {@link ReportComponent} in the {@link Section} This measure of the length is Twips (1440 =
     * 1 inch)
     * 
     * @param w The width
     */
    public void setWidth( final int w ) {
        // Checked before the old width is captured, so a negative width never reaches the
        // listeners.
        if( w < 0 ) {
            throw ExceptionFactory.createNegativeParameterException( "width", w, null );
        }
        int old = width;
        try {
            // A veto skips both the assignment and the change event.
            vetoableChangeSupport.fireVetoableChange( "width", width, w );
            width = w;
            propertyChangeSupport.firePropertyChange( "width", old, w );
        } catch( PropertyVetoException e ) {
            // nothing
        }
    }

    /**
     * Gets the width of this {@link ReportComponent} in the report. This measure of the length is Twips ( 1440 = 1
     * inch)
     * 
     * @return The width
     * @see #setWidth
     */
    public int getWidth() {
        return width;
    }

    /**
     * Sets the height of this {@link ReportComponent} in the {@link Section}. The measure of the length is Twips (1440
     * = 1 inch)
     * 
     * @param h The height
     */
    public void setHeight( final int h ) {
        if( h < 0 ) {
            throw ExceptionFactory.createNegativeParameterException( "height", h, null );
        }
        int old;
        try {
            // Reads through getHeight(), so a subclass overriding it decides the old value the
            // listeners see.
            old = getHeight();
            vetoableChangeSupport.fireVetoableChange( "height", old, h );
            height = h;
            propertyChangeSupport.firePropertyChange( "height", old, h );
        } catch( PropertyVetoException e ) {
            // nothing
        }
    }

    /**
     * Gets the height of this {@link ReportComponent} in the {@link Section}. The measure of the length is Twips (1440
     * = 1 inch)
     * 
     * @return The height
     * @see #setHeight
     */
    public int getHeight() {
        return height;
    }

    /**
     * Sets the suppress. Suppressed objects are not rendered in the report, but other aspects of the objects are
     * initialized like if the object is visible.
     * 
     * @param suppress The suppress to set
     */
    public void setSuppress( final boolean suppress ) {
        this.suppress = suppress;
    }

    /**
     * @return Returns the suppress.
     * @see #setSuppress(boolean)
     */
    public boolean isSuppress() {
        return suppress;
    }

    /**
     * Sets the suppress formula. Suppressed objects are not rendered in the report. The formula of suppress is
     * evaluated when the report is generated.
     * 
     * @param f The formula
     * @see #isSuppress()
     */
    public void setSuppressFormula( FormulaField f ) {
        // References of the replaced formula are cleared before the new one is checked, so they
        // are dropped even if the new formula is then rejected.
        FormulaField.resetOldFormulaReferences( suppressFormula );
        // A null or blank formula clears the property; the plain suppress flag then applies again.
        suppressFormula = setPropertyFormulaType( f, 1001, "suppress" );
    }

    /**
     * Gets the suppress formula. Suppressed objects are not rendered in the report.
     * 
     * @return Returns the suppress
     * @see #setSuppressFormula(FormulaField)
     */
    public FormulaField getSuppressFormula() {
        // The getter may hand back a formula derived from the plain flag when none is set, so its
        // result can differ from the stored field.
        return PropertyConstants.setPropertyDefault( suppressFormula, suppress );
    }

    /**
     * Sets the background color. This is only used if the backgroundColorFormula is not set.
     * 
     * @param backColor The background color as RGB value
     */
    public void setBackColor( final int backColor ) {
        this.backColor = backColor;
    }

    /**
     * Gets the background color. This can be -1 (transparent)
     * 
     * @return The background color as RGB Value, -1 (transparent) is default
     */
    public int getBackColor() {
        return backColor;
    }

    /**
     * Sets the background color formula. The formula calculates the background color of the component. It overrides the
     * backgroundColor property.
     * 
     * @param backColorFormula the background color formula to set
     */
    public void setBackColorFormula( FormulaField backColorFormula ) {
        // Old references are cleared first, as in setSuppressFormula.
        FormulaField.resetOldFormulaReferences( this.backColorFormula );
        this.backColorFormula = setPropertyFormulaType( backColorFormula, 1073, "background color" );
    }

    /**
     * @return The backColorFormula.
     */
    public FormulaField getBackColorFormula() {
        return PropertyConstants.setPropertyDefault( backColorFormula, backColor );
    }

    int getBackColor( RendererBase renderer ) {
        // The formula wins when set, otherwise the plain color is used; the renderer argument is
        // not passed on.
        return PropertiesUtils.evalIntegerProperty( backColorFormula, getBackColor(), null );
    }

    /**
     * @return Returns the keepTogether.
     * @see #setKeepTogether(boolean)
     */
    public boolean isKeepTogether() {
        return keepTogether;
    }

    /**
     * Sets the keep element information together. This means, if the element does not fit on a page it will complete be
     * moved on the page on a page where it fits, if possible. Else everything behaves if the attribute is empty.
     * 
     * @param keepElementTogether The keepElementTogether to set.
     */
    public void setKeepTogether( boolean keepElementTogether ) {
        this.keepTogether = keepElementTogether;
    }

    /**
     * Gets the keep together formula. The formula calculates if the object should be keept together on a page.
     * 
     * @return Returns the keepTogether formula.
     * @see #isKeepTogether()
     */
    public FormulaField getKeepTogetherFormula() {
        return PropertyConstants.setPropertyDefault( keepTogetherFormula, keepTogether );
    }

    /**
     * Sets the keep together formula. The formula calculates if the object should be keept together on a page.
     * 
     * @param keepTogetherFormula The keepTogether formula to set.
     */
    public void setKeepTogetherFormula( FormulaField keepTogetherFormula ) {
        FormulaField.resetOldFormulaReferences( this.keepTogetherFormula );
        // A blank formula clears the property, leaving the plain keepTogether flag in effect.
        this.keepTogetherFormula = setPropertyFormulaType( keepTogetherFormula, 1006, "keep together" );
    }

    boolean getKeepTogether( RendererBase renderer ) {
        // The formula wins when set; the renderer argument is ignored.
        return PropertiesUtils.evalBooleanProperty( keepTogetherFormula, keepTogether, null );
    }

    /**
     * set the formula
     * 
     * @param f the formula which should be evaluated
     * @param type the type of the property for which the formula is used
     * @param name the name of the property for which the formula is used
     * @return the formula
     */
    FormulaField setPropertyFormulaType( FormulaField f, int type, String name ) {
        // A formula that is only whitespace counts as none, so null is returned and the caller's
        // field is cleared.
        if( f == null || f.getFormula().trim().length() == 0 ) {
            return null;
        }
        // Only formula type 3 may be bound to a property; any other type is rejected with an
        // exception.
        if( f.getFormulaType() != 3 ) {
            throw new IllegalArgumentException( "A property formula field is required here, but "
                + FormulaField.formulaTypeToString( f.formulaType ) + " found." );
        }
        // parts of a paragraph are referenced by the component that holds the paragraph
        ReportComponent para;
        // For types 58, 59 and 60 the references point to the component holding the paragraph,
        // reached through one or two parent links, not to the part itself.
        switch( this.type ) {
            case 58:
                para = ( ( Paragraph ) this ).parent;
                break;
            case 59:
                para = ( ( TextPart ) this ).parentParagraph.parent;
                break;
            case 60:
                para = ( ( FieldPart ) this ).parentParagraph.parent;
                break;
            default:
                para = this;
        }
        // Set before the checks in the static overload, so it stays set even if that overload
        // throws.
        f.referencedByProperty = para;
        return setPropertyFormulaType( f, type, name, para );
    }

    /**
     * set the formula
     * 
     * @param f the formula which should be evaluated
     * @param type the type of the property for which the formula is used
     * @param name the name of the property for which the formula is used
     * @param instance the instance that will hold the formula
     * @return the formula
     */
    static FormulaField setPropertyFormulaType( FormulaField f, int type, String name, Object instance ) {
        if( f == null ) {
            return null;
        }
        // A formula already bound to another property is rejected; propertyType 0 means unbound,
        // and type 1302 skips the check.
        if( type != 1302 && f.propertyType != type && f.propertyType != 0 ) {
            throw new IllegalArgumentException( "property formula has been already used for property '"
                + PropertyConstants.propertyTypeToString( f.propertyType ) + "'" );
        }
        if( name == null ) {
            throw new IllegalArgumentException( "A name is required for a formula field." );
        }
        f.name = name;
        // Name and type are stored before references are rebuilt, so setReferences sees the new
        // binding.
        f.propertyType = type;
        // Reset comes before set, so stale references from an earlier binding do not remain.
        f.resetReferences();
        f.setReferences();
        return f;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void addReferencedObject( ReferencedObject ro ) {
        defaultHolder.addReferencedObject( ro );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ReferencedObject[] getReferencedObjects() {
        return defaultHolder.getReferencedObjects();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getReferencedObjectCount() {
        return defaultHolder.getReferencedObjectCount();
    }

    @Override
    public final int getRealReferencedObjectCount() {
        return defaultHolder.getRealReferencedObjectCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void removeReferencedObject( ReferencedObject ro ) {
        defaultHolder.removeReferencedObject( ro );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReferences() {
        setPropertyFormulaReferences();
    }

    /**
     * Reset the references (i.e. remove reference info from ReferencedObjects).
     */
    @Override
    public void resetReferences() {
        // Clears the holder's own references and then those of every property formula.
        defaultHolder.resetReferences();
        resetPropertyFormulaReferences();
    }

    /**
     * set the references of all property formulas of this component.
     */
    final void setPropertyFormulaReferences() {
        List<FormulaField> f = getPropertyFormulas();
        for( int i = 0; i < f.size(); i++ ) {
            f.get( i ).setReferences();
        }
    }

    void resetPropertyFormulaReferences() {
        List<FormulaField> f = getPropertyFormulas();
        for( int i = 0; i < f.size(); i++ ) {
            f.get( i ).resetReferences();
        }
    }

    /**
     * get all property formulas of this element. Only property formulas ( formula type of FormulaField is
     * FormulaField#TYPE_STYLE_*) used in this class should be returned, none inherit elements like moving report
     * components or paragraphs must return their sub elements methods of inherit elements
     * 
     * @return all property formulas
     */
    public List<FormulaField> getPropertyFormulas() {
        // This list silently drops nulls, so unset formulas are left out; a caller that adds to
        // the returned list gets the same filtering.
        ArrayList<FormulaField> expressions = new ArrayList<FormulaField>() {
            @Override
            public boolean add( FormulaField e ) {
                if( e == null ) {
                    return false;
                }
                return super.add( e );
            }
        };
        // Each getter may produce a formula from the plain value even when no formula is stored.
        expressions.add( getSuppressFormula() );
        expressions.add( getKeepTogetherFormula() );
        expressions.add( getBackColorFormula() );
        return expressions;
    }

    /**
     * get the sub components of this component. Sub component are components that are contained in this component and
     * are moves/resized with it.
     * 
     * @return the sub components.
     */
    public abstract List<? extends ReportComponent> getSubComponents();

    /**
     * is used to change all aliases in the formula fields of this report component from old to new name. this is only
     * for internal use (and used for subreports) without parser and client/server logic. Will change all formulas based
     * on their structur.
     * 
     * @param old name of the old alias. e.g. "%"
     * @param nw name of the new alias. e.g. "_db1_"
     * @param ds the datasource to collect built-in field names.
     * @throws ReportException
     */
    void changeAllAliases( final String old, final String nw, final Datasource ds ) throws ReportException {
        List<FormulaField> formulas = getPropertyFormulas();
        // Every formula from getPropertyFormulas is renamed, including any the getters build from
        // plain values.
        for( FormulaField formula : formulas ) {
            formula.changeAliasName( old, nw, ds );
        }
    }

    void setPropertyFormulaNew( FormulaField ff ) {
        // Binds a formula by its propertyType without the checks in setPropertyFormulaType; any
        // other type is ignored.
        switch( ff.propertyType ) {
            case 1001:
                suppressFormula = ff;
                break;
            case 1006:
                keepTogetherFormula = ff;
                break;
            case 1073:
                backColorFormula = ff;
                break;
        }
    }

    /**
     * <code>paramString</code> returns the parameters describing the instance of this object in String format.
     * 
     * @return a String with parameters
     */
    public String paramString() {
        return getClass().getName();
    }

    /**
     * @see com.inet.report.parser.NodeParser#parseElement(com.inet.report.parser.XMLTag,java.lang.String,org.xml.sax.Attributes,
     *      java.util.Map)
     */
    @Override
    public NodeParser parseElement( XMLTag tag, String uri, Attributes attributes, Map<String, Object> dataModel )
            throws FatalParserException {
        // Returning null means no child parser for nested elements; subclasses override this to
        // read their own tags.
        return null;
    }

    /**
     * @see com.inet.report.parser.NodeParser#parseText(java.lang.String, java.util.Map)
     */
    @Override
    public void parseText( String text, Map<String, Object> dataModel ) {
    }

    /**
     * @see com.inet.report.parser.NodeParser#parseEndElement(com.inet.report.parser.XMLTag, String, java.util.Map)
     */
    @Override
    public void parseEndElement( XMLTag tag, String uri, Map<String, Object> dataModel ) throws FatalParserException {
    }

    /**
     * @see com.inet.report.parser.NodeParser#isDOMParser()
     */
    @Override
    public boolean isDOMParser() {
        // False keeps this component on the SAX callbacks rather than parseDOM.
        return false;
    }

    /**
     * @see com.inet.report.parser.NodeParser#parseDOM(org.w3c.dom.Node, java.util.Map)
     */
    @Override
    public void parseDOM( Node node, Map<String, Object> dataModel ) throws FatalParserException {
    }

    /**
     * copy all properties to, this can be used by inherit implementations to add more properties to copy.
     * 
     * @param o the origin of the properties.
     */
    void copyProperties( ReportComponent o ) {
        this.suppress = o.suppress;
        // Formula objects are shared, not copied, so both components then refer to the same
        // FormulaField.
        this.suppressFormula = o.suppressFormula;
        this.keepTogether = o.keepTogether;
        this.keepTogetherFormula = o.keepTogetherFormula;
        // Goes through the setter, so a subclass override of setBackColor takes part in copying.
        setBackColor( o.getBackColor() );
        this.backColorFormula = o.backColorFormula;
    }

    /**
     * Gets custom data that you can append for your own purposes.
     * 
     * @return custom data
     */
    public Object getCustomData() {
        return customData;
    }

    /**
     * Sets custom data that you can append for your own purposes.
     * 
     * @param customData custom data
     */
    public void setCustomData( Object customData ) {
        this.customData = customData;
    }

}
