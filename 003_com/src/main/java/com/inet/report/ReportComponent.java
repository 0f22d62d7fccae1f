package com.inet.report;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * A report component is a visible element in a Area.
 *
 * @see Area
 */
public abstract class ReportComponent implements ReferenceHolder, NodeParser, Serializable {

    /**
     * type and context are fixed at construction.
     */
    final int type;

    final ReportRenderer context;

    int x;

    int y;

    int width;

    int height;

    FormulaField backColorFormula;

    /**
     * -1 is the initial color, and Region writes the background color only when it differs from
     * -1.
     */
    int backColor = -1;

    FormulaField suppressFormula;

    boolean suppress;

    FormulaField keepTogetherFormula;

    boolean keepTogether;

    transient PropertyChangeSupport propertyListeners;

    transient VetoableChangeSupport vetoableListeners;

    transient Object customData;

    /**
     * Maps each referenced object to the number of times it is referenced. An entry exists only
     * while its count is above zero.
     */
    private final HashMap referencedObjects = new HashMap();

    /**
     * creates a new ReportComponent object.
     *
     * @param type the type of this component
     * @param source the report source
     */
    ReportComponent(int type, ReportRenderer source) {
        this.type = type;
        context = source;
        propertyListeners = new PropertyChangeSupport(this);
        vetoableListeners = new VetoableChangeSupport(this);
    }

    /**
     * Reads this object from the input stream.
     *
     * @param in the ObjectInputStream where this object is read from.
     * @exception IOException if reading fails
     * @exception ClassNotFoundException if a class of the stream can not be found
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The listener supports are transient, so they are rebuilt here; without this, any add or
        // fire call after deserialization would throw NullPointerException. Listeners registered
        // before serialization are not restored, and customData comes back null.
        in.defaultReadObject();
        propertyListeners = new PropertyChangeSupport(this);
        vetoableListeners = new VetoableChangeSupport(this);
    }

    /**
     * Adds a listener notified when a property is changed from java code.
     *
     * @param listener the listener to be notified
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyListeners.addPropertyChangeListener(listener);
    }

    /**
     * Adds a listener notified when the property is changed from java code.
     *
     * @param propName the property from which changes should be listened
     * @param listener the listener to be notified
     */
    public void addPropertyChangeListener(String propName, PropertyChangeListener listener) {
        propertyListeners.addPropertyChangeListener(propName, listener);
    }

    /**
     * Adds a listener notified before a property is changed.
     *
     * @param l the listener to be notified
     */
    public void addVetoableChangeListener(VetoableChangeListener l) {
        vetoableListeners.addVetoableChangeListener(l);
    }

    /**
     * Adds a listener notified before the property is changed.
     *
     * @param propName the property from which changes should be listened
     * @param l the listener to be notified
     */
    public void addVetoableChangeListener(String propName, VetoableChangeListener l) {
        vetoableListeners.addVetoableChangeListener(propName, l);
    }

    /**
     * Removes a listener notified when the property is changed from java code.
     *
     * @param propName the property from which changes are listened
     * @param listener the listener to be removed
     */
    public void removePropertyChangeListener(String propName, PropertyChangeListener listener) {
        propertyListeners.removePropertyChangeListener(propName, listener);
    }

    /**
     * Removes a listener notified when a property is changed from java code.
     *
     * @param l the listener to be removed
     */
    public void removePropertyChangeListener(PropertyChangeListener l) {
        propertyListeners.removePropertyChangeListener(l);
    }

    /**
     * Removes a listener notified before a property is changed.
     *
     * @param l the listener to be removed
     */
    public void removeVetoableChangeListener(VetoableChangeListener l) {
        vetoableListeners.removeVetoableChangeListener(l);
    }

    /**
     * Removes a listener notified before the property is changed.
     *
     * @param propName the property from which changes are listened
     * @param l the listener to be removed
     */
    public void removeVetoableChangeListener(String propName, VetoableChangeListener l) {
        vetoableListeners.removeVetoableChangeListener(propName, l);
    }

    /**
     * Gets the type of this report component.
     *
     * @return the type of the report component
     */
    public int getType() {
        return type;
    }

    /**
     * Sets the horizontal position of left border of this item.
     *
     * @param x the horizontal position
     * @exception java.lang.IllegalArgumentException if x is less than zero
     */
    public void setX(int x) {
        if (x < 0) {
            throw ErrorFactory.negativeParamException("x", x, null);
        }
        int oldValue = this.x;
        try {
            vetoableListeners.fireVetoableChange("x_position", oldValue, x);
            this.x = x;
            propertyListeners.firePropertyChange("x_position", oldValue, x);
        } catch (PropertyVetoException pve) {
            // vetoed, the old value is kept
        }
    }

    /**
     * Gets the horizontal position of left border of this item.
     *
     * @return the horizontal position x
     */
    public int getX() {
        return x;
    }

    /**
     * Sets the vertical position of top border of this item.
     *
     * @param y the vertical position
     * @exception java.lang.IllegalArgumentException if y is less than zero
     */
    public void setY(int y) {
        if (y < 0) {
            throw ErrorFactory.negativeParamException("y", y, null);
        }
        int oldValue = this.y;
        try {
            vetoableListeners.fireVetoableChange("y_position", oldValue, y);
            this.y = y;
            propertyListeners.firePropertyChange("y_position", oldValue, y);
        } catch (PropertyVetoException pve) {
            // vetoed, the old value is kept
        }
    }

    /**
     * Gets the vertical position of top border of this item.
     *
     * @return the vertical position y
     */
    public int getY() {
        return y;
    }

    /**
     * Sets the width of this item.
     *
     * @param width width the width
     * @exception java.lang.IllegalArgumentException if width is less than zero
     */
    public void setWidth(int width) {
        if (width < 0) {
            throw ErrorFactory.negativeParamException("width", width, null);
        }
        int oldValue = this.width;
        try {
            // The veto is checked first; the value is stored and the change announced only if no
            // listener objects. PropertyChangeSupport fires nothing when the old and new width are
            // equal.
            vetoableListeners.fireVetoableChange("width", oldValue, width);
            this.width = width;
            propertyListeners.firePropertyChange("width", oldValue, width);
        } catch (PropertyVetoException pve) {
            // vetoed, the old value is kept
        }
    }

    /**
     * Gets the width of this item.
     *
     * @return int the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * Sets the height of this item.
     *
     * @param height the height
     * @exception java.lang.IllegalArgumentException if height is less than zero
     */
    public void setHeight(int height) {
        if (height < 0) {
            throw ErrorFactory.negativeParamException("height", height, null);
        }
        try {
            int oldValue = getHeight();
            vetoableListeners.fireVetoableChange("height", oldValue, height);
            this.height = height;
            propertyListeners.firePropertyChange("height", oldValue, height);
        } catch (java.beans.PropertyVetoException e) {
            // A vetoed height is reported as a stack trace, and the old height is kept.
            e.printStackTrace();
        }
    }

    /**
     * Gets the height of this item.
     *
     * @return height the height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Sets whether the item is suppressed or not.
     *
     * @param suppress true if the item is suppressed, otherwise false
     */
    public void setSuppress(boolean suppress) {
        this.suppress = suppress;
    }

    /**
     * Gets whether the item is suppressed or not.
     *
     * @return true if the item is suppressed, otherwise false
     */
    public boolean isSuppress() {
        return suppress;
    }

    /**
     * Sets the suppress formula.
     *
     * @param suppressFormula suppress formula.
     */
    public void setSuppressFormula(FormulaField suppressFormula) {
        FormulaField.clearFormula(this.suppressFormula);
        this.suppressFormula = attachFormula(suppressFormula, 1001, "suppress");
    }

    /**
     * Gets the suppress formula.
     *
     * @return suppress formula
     */
    public FormulaField getSuppressFormula() {
        return this.suppressFormula;
    }

    /**
     * calculate the suppress flag of this item
     *
     * @param reportSource reportSource to get group informations
     * @return true if this item is suppressed, otherwise false
     */
    boolean evaluateSuppress(ReportRenderer reportSource) {
        return FormulaEvaluator.evaluateBoolean(suppressFormula, suppress, null);
    }

    /**
     * Sets the color of the background rectangle of this item.
     * By default the item is transparent.
     *
     * @param backColor the background color as int in format RGB, where blue is in the lower byte.
     */
    public void setBackColor(int backColor) {
        this.backColor = backColor;
    }

    /**
     * Gets the color of the background rectangle.
     *
     * @return the background color as int in format RGB, where blue is in the lower byte.
     */
    public int getBackColor() {
        return backColor;
    }

    /**
     * Sets the back color formula.
     *
     * @param backColorFormula back color formula.
     */
    public void setBackColorFormula(FormulaField backColorFormula) {
        FormulaField.clearFormula(this.backColorFormula);
        this.backColorFormula = attachFormula(backColorFormula, 1073, "background color");
    }

    /**
     * Gets the back color formula.
     *
     * @return back color formula
     */
    public FormulaField getBackColorFormula() {
        return this.backColorFormula;
    }

    /**
     * Calculates the back color of this item, using the back color formula if one is set.
     *
     * @param reportSource  an engine workflow interface only to get some informations
     * @return the back color
     */
    int evaluateBackColor(ReportRenderer reportSource) {
        return FormulaEvaluator.evaluateInt(backColorFormula, getBackColor(), null);
    }

    /**
     * Gets keep together state.
     *
     * @return true if this item should not be rendered on two pages
     */
    public boolean isKeepTogether() {
        return keepTogether;
    }

    /**
     * Sets if this item should not be rendered on two pages.
     *
     * @param keepTogether true if this item should not be rendered on two pages
     */
    public void setKeepTogether(boolean keepTogether) {
        this.keepTogether = keepTogether;
    }

    /**
     * Gets the formula deciding whether the item will not be rendered on two pages.
     *
     * @return the keep together formula
     */
    public FormulaField getKeepTogetherFormula() {
        return keepTogetherFormula;
    }

    /**
     * Sets whether the item will not be rendered on two pages.
     *
     * @param keepTogetherFormula formula to hold the keepTogether property.
     */
    public void setKeepTogetherFormula(FormulaField keepTogetherFormula) {
        FormulaField.clearFormula(this.keepTogetherFormula);
        this.keepTogetherFormula = attachFormula(keepTogetherFormula, 1006, "keep together");
    }

    /**
     * calculate the keep together flag of this item
     *
     * @param reportSource reportSource to get group informations
     * @return true if this item will not be rendered on two pages.
     */
    boolean evaluateKeepTogether(ReportRenderer reportSource) {
        return FormulaEvaluator.evaluateBoolean(keepTogetherFormula, keepTogether, null);
    }

    /**
     * Attaches a formula to the region or component
     *
     * @param formula the formula field to change
     * @param propertyToken the token of the property which will be set
     * @param name the name of the property formula
     * @return attached Formula field, or null for a missing or empty formula
     */
    FormulaField attachFormula(FormulaField formula, int propertyToken, String name) {
        // A null or blank formula returns null, which clears the caller's field. A formula whose
        // type is not 3 throws IllegalArgumentException.
        if (formula != null) {
            if (formula.getFormula().trim().length() == 0) {
                return null;
            }
            if (formula.getFormulaType() != 3) {
                throw new IllegalArgumentException("A property formula field is required here, but "
                    + FormulaField.getFormulaTypeName(formula.formulaType) + " found.");
            }

            ReportComponent component;
            // Paragraph (58), TextPart (59) and FieldPart (60) pass the formula to their text
            // owner, which becomes the formula's propertyElement.
            switch (type) {
                case 58:
                    // for paragraphs we must attach the formula to the textObject
                    component = ((Paragraph)this).textOwner;
                    break;
                case 59:
                    // for paragraph text elements we must attach the formula to the textObject
                    component = ((TextPart)this).parentParagraph.textOwner;
                    break;
                case 60:
                    // for paragraph field elements we must attach the formula to the textObject
                    component = ((FieldPart)this).parentParagraph.textOwner;
                    break;
                default:
                    // and for all the other we must attach the formula to itself
                    component = this;
            }
            formula.propertyElement = component;

            return bindFormula(formula, propertyToken, name, component);

        }
        return null;
    }

    /**
     * binds this formula to a property and resolves references.
     *
     * @param formula the formula field to change
     * @param property the token of the property which will be set
     * @param name the name of the property formula
     * @param component the component to bound
     * @return attached Formula field
     */
    static FormulaField bindFormula(FormulaField formula, int property, String name, Object component) {
        // Binding is allowed for token 1302, for a formula already bound to this token, or for an
        // unbound formula with token 0. For example, a formula bound to 1088 and then passed to
        // setNewPageAfterFormula (1089) throws, so one formula object cannot serve two properties.
        // A null name also throws. Binding resets the formula's references and then sets them
        // again.
        if ((property == 1302 || formula.propertyToken == property || formula.propertyToken == 0)) {
            if (name != null) {
                formula.name = name;
                formula.propertyToken = property;
                formula.resetReferences();
                formula.setReferences();
            } else {
                throw new IllegalArgumentException("A name is required for a formula field.");
            }
        } else {
            throw new IllegalArgumentException("property formula has been already used for property '"
                + PropertyConstants.propertyTypeToString(formula.propertyToken) + "'");
        }
        return formula;
    }

    /**
     * Adds a referencedObject for this reportComponent like a Summary, formula,
     * variable, etc.
     *
     * @param refComponent object of a referenced component
     * @see #getReferencedObjects()
     * @see #getReferencedObjectCount()
     * @see #getRealReferencedObjectCount()
     * @see #removeReferencedObject(ReferenceHolderContainer)
     */
    public final void addReferencedObject(ReferenceHolderContainer refComponent) {
        // Adding the same object again raises its count instead of adding a new key. Key equality
        // follows the object's equals and hashCode.
        ReferenceCount count = (ReferenceCount) referencedObjects.get(refComponent);
        if (count == null) {
            referencedObjects.put(refComponent, new ReferenceCount(1));
        } else {
            count.increment();
        }
    }

    /**
     * Gets all referencedObjects of this reportComponent like a Summary, variable,
     * formula, etc.
     *
     * @return referenced Objects or an empty Object array
     * @see #getRealReferencedObjectCount()
     * @see #getReferencedObjectCount()
     * @see #addReferencedObject(ReferenceHolderContainer)
     * @see #removeReferencedObject(ReferenceHolderContainer)
     */
    public final Object[] getReferencedObjects() {
        return referencedObjects.keySet().toArray();
    }

    /**
     * Gets how many referencedObjects this reportComponent has.
     *
     * @return number of referencedObjects
     * @see #getRealReferencedObjectCount()
     * @see #getReferencedObjects()
     * @see #addReferencedObject(ReferenceHolderContainer)
     * @see #removeReferencedObject(ReferenceHolderContainer)
     */
    public final int getReferencedObjectCount() {
        return referencedObjects.size();
    }

    /**
     * Gets how many real referencedObjects this reportComponent has.
     * If a component references more than once to a referenced component, each reference
     * is addressed as its own reference.
     *
     * @return number of real referencedObjects
     * @see #getReferencedObjectCount()
     * @see #addReferencedObject(ReferenceHolderContainer)
     * @see #removeReferencedObject(ReferenceHolderContainer)
     */
    public final int getRealReferencedObjectCount() {
        // Sums the per-object counts. If A is added twice and B once, this returns 3, while
        // getReferencedObjectCount returns 2.
        int count = 0;
        Object[] objs = getReferencedObjects();
        for (int i = 0; i < objs.length; i++) {
            count += ((ReferenceCount) referencedObjects.get(objs[i])).getValue();
        }
        return count;
    }

    /**
     * Removes a referencedObjects from this reportComponent.
     *
     * @param refComponent a referenced component
     * @see #getRealReferencedObjectCount()
     * @see #getReferencedObjects()
     * @see #addReferencedObject(ReferenceHolderContainer)
     */
    public final void removeReferencedObject(ReferenceHolderContainer refComponent) {
        // Removing an object that is not referenced does nothing. The key is dropped once its
        // count reaches zero.
        ReferenceCount count = (ReferenceCount) referencedObjects.get(refComponent);
        if (count != null) {
            if (count.decrement() == 0) {
                referencedObjects.remove(refComponent);
            }
        }
    }

    /**
     * Sets the references to formulas and to components
     */
    public void setReferences() {
        setReferencesFromFormulas();
    }

    /**
     * Remove all references from components and variables
     */
    public void resetReferences() {
        // Works on a snapshot array, because removals change the map. The inner loop ends only
        // when referred[i] no longer has an entry in referencedObjects.
        Object[] referred = getReferencedObjects();
        for (int i = 0; i < referred.length; i++) {
            while (referencedObjects.get(referred[i]) != null) {
                ((ReferenceHolderContainer)referred[i]).removeReferenceHolder(this);
            }
        }
        resetReferencesFromFormulas();
    }

    /**
     * sets the references as the formulas in this component are attached to
     */
    final void setReferencesFromFormulas() {
        // Subclasses add their own formulas through getPropertyFormulas, so this reaches every
        // property formula of the component.
        List formulas = getPropertyFormulas();
        for (int i = 0; i < formulas.size(); i++) {
            ((FormulaField)formulas.get(i)).setReferences();
        }
    }

    /**
     * reset the references as the formulas in this component are attached to
     */
    void resetReferencesFromFormulas() {
        List formulas = getPropertyFormulas();
        for (int i = 0; i < formulas.size(); i++) {
            ((FormulaField)formulas.get(i)).resetReferences();
        }
    }

    /**
     * get a list of all formulas witch are active for properties or the same as suppress
     *
     * @return a non null list list
     */
    public List getPropertyFormulas() {
        // A new list is built on every call, and overriding versions such as Region's append to
        // it.
        ArrayList formulas = new ArrayList();
        if (suppressFormula != null) {
            formulas.add(suppressFormula);
        }
        if (keepTogetherFormula != null) {
            formulas.add(keepTogetherFormula);
        }
        if (backColorFormula != null) {
            formulas.add(backColorFormula);
        }
        return formulas;
    }

    /**
     * Change all aliases with the {@code oldAlias} to the {@code newAlias} in the property formulas.
     *
     * @param oldAlias the old alias name
     * @param newAlias the new alias name
     * @param ds the new Datasource
     * @throws ReportException to prevent the change too
     */
    void changeAllAliases(String oldAlias, String newAlias, Datasource ds) throws ReportException {
        List formulas = getPropertyFormulas();
        for (Iterator iterator = formulas.iterator(); iterator.hasNext();) {
            FormulaField formula = (FormulaField)iterator.next();
            formula.renameReferences(oldAlias, newAlias, ds);
        }
    }

    /**
     * add a formula to this collection
     *
     * @param formula return value
     */
    void addFormula(FormulaField formula) {

        // Only assigns the field. No binding or validation happens, the previous formula is not
        // cleared, and unknown tokens are ignored.
        switch (formula.propertyToken) {
            case 1001:
                suppressFormula = formula;
                break;
            case 1006:
                keepTogetherFormula = formula;
                break;
            case 1073:
                backColorFormula = formula;
                break;
            default:
                break;
        }
    }

    /**
     * Returns a parameter string of this component.
     *
     * @return a string describing the state of this component
     */
    public String paramString() {
        return getClass().getName();
    }

    /**
     * The base implementation handles no child elements and returns null.
     */
    public NodeParser parseElement(
            ReportElementType type,
            String tagName,
            Attributes atts,
            Map<String, Object> parameters) throws FatalParserException {
        return null;
    }

    public void parseText(String ch, Map<String, Object> parameters) {
    }

    public void parseEndElement(ReportElementType type, String tagName, Map<String, Object> parameters)
            throws FatalParserException {
    }

    public boolean isDOMParser() {
        return false;
    }

    public void parseDOM(Node node, Map<String, Object> params) throws FatalParserException {
    }

    /**
     * copy all site relevant properties to a target
     *
     * @param component source component
     */
    void copyFrom(ReportComponent component) {
        // The formula objects are shared with the source rather than copied, so both components
        // refer to the same FormulaField instances.
        suppress = component.suppress;
        suppressFormula = component.suppressFormula;
        keepTogether = component.keepTogether;
        keepTogetherFormula = component.keepTogetherFormula;
        setBackColor(component.getBackColor());
        backColorFormula = component.backColorFormula;
    }

    /**
     * Gets the custom data object of this component.
     *
     * @return a custom data object or null if no data is given
     */
    public Object getCustomData() {
        return customData;
    }

    /**
     * set the custom data
     *
     * @param customData the custom data object, may be null
     */
    public void setCustomData(Object customData) {

        this.customData = customData;
    }
}
