package com.inet.report.config.structure.model.properties;

import com.inet.report.config.structure.model.ConfigCategory;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.config.structure.model.ConfigLink;
import com.inet.report.config.structure.model.condition.ConfigCondition;
import com.inet.report.config.structure.model.validator.async.ConfigValidator;
import com.inet.report.config.structure.model.validator.client.ClientValidator;
import com.inet.report.config.structure.util.ConfigUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The base class for all types of properties
 *
 * @param <T> the type of the property
 */
public abstract class ConfigProperty<T extends Serializable> implements Serializable, Cloneable
{
    /**
     * Constant for properties which may only configured in the standalone admin
     */
    public static final int VISIBILITY_STANDALONE = 1;

    /**
     * Constant for properties which may only configured in the servlet admin
     */
    public static final int VISIBILITY_SERVLET = 2;

    /**
     * Constant for properties which may only configured in the report designer
     */
    public static final int VISIBILITY_DESIGNER = 4;

    /**
     * Constant for properties which may be configured in the standalone and the servlet admin
     */
    public static final int VISIBILITY_STANDALONE_SERVLET = 3;

    /**
     * Constant for properties which may be configured everywhere
     */
    public static final int VISIBILITY_EVERYWHERE = 7;

    /**
     * The key which identifies the property
     */
    private ConfigKey key;
    /**
     * The label of the property
     */
    private String label;
    /**
     * The tooltip for the property
     */
    private String tooltip;

    /**
     * The direct parent category of the property
     */
    private ConfigCategory parent;

    /**
     * The parent property if the property is a sub property
     */
    private ConfigProperty<?> parentProperty;

    /**
     * One of the VISIBILITY constants
     */
    private int visibility = VISIBILITY_STANDALONE_SERVLET;

    /**
     * True if the property depends to a plus license feature, otherwise false
     */
    private boolean needPlusLicense;

    /**
     * The list of all children properties of this property
     */
    private List<ConfigProperty<?>> childProperties = new ArrayList<>( 0 );

    /**
     * The link to the help page
     */
    private ConfigLink linkTo;

    /**
     * List of all client validators
     */
    private List<ClientValidator<T>> clientValidators = new ArrayList<>( 0 );

    /**
     * Definition which has to be true when the property should be visible
     */
    private ConfigCondition condition;

    /**
     * True if a change of the property needs a restart to become active
     */
    private boolean needRestart;

    /**
     * List of all server validators, which are executed server sided
     */
    private transient List<ConfigValidator<T>> serverValidators = new ArrayList<>( 0 );

    /**
     * List of all async validators, which are executed by a request from the client
     */
    private transient List<ConfigValidator<T>> asyncValidators = new ArrayList<>( 0 );

    /**
     * The value of the property
     */
    private T value;

    /**
     * Default Constructor
     */
    protected ConfigProperty()
    {
    }

    /**
     * Default Constructor
     *
     * @param key the key which identifies the property
     */
    public ConfigProperty( ConfigKey key )
    {
        // A null key is allowed here; getKey then returns null and addConfigProperty skips the
        // uniqueness check, but getDefaultValue in subclasses may dereference the key.
        this.key = key;
    }

    /**
     * Getter for the key
     *
     * @return the key
     */
    public String getKey()
    {
        if( key == null )
        {
            return null;
        }
        return this.key.getKey();
    }

    /**
     * Returns the backing object of {@link #key}
     *
     * @return configkey
     */
    public ConfigKey getConfigKey()
    {
        return key;
    }

    /**
     * Sets the parameter <code>key</code> as {@link #key}
     *
     * @param key the ConfigKey
     */
    public void setConfigKey( ConfigKey key )
    {
        this.key = key;
    }

    /**
     * A setter for the help link.
     *
     * @param linkTo the ConfigLink
     */
    public void setLinkTo( ConfigLink linkTo )
    {
        this.linkTo = linkTo;
    }

    /**
     * Returns the link to set with setLinkTo
     *
     * @return the help link
     */
    public ConfigLink getLinkTo()
    {
        return linkTo;
    }

    /**
     * Adds an additional sub property to the property
     *
     * @param prop the additional sub property
     */
    public void addConfigProperty( ConfigProperty<?> prop )
    {
        // Duplicates are detected with equals, not identity, so a different child with the same
        // children, client validators, key and link is rejected as already added.
        if( childProperties.contains( prop ) )
        {
            throw new IllegalArgumentException( "Property " + prop + " already added!" );
        }
        // Keyless children are never checked for uniqueness; keyed ones are checked against the
        // category this property belongs to, which may still be null here.
        if( prop.getKey() != null )
        {
            // check if the key is unique
            ConfigUtils.checkKeyUnique( prop, parent );
        }
        // A child added before this property gets a category keeps a null parent until setParent
        // is called on this property, which then pushes the category down the whole subtree.
        if( this.parent != null )
        {
            prop.setParent( parent );
        }
        childProperties.add( prop );
        // Set last so a child rejected by the duplicate or uniqueness check keeps its previous
        // parent property.
        prop.parentProperty = this;
    }

    /**
     * Returns the list of all children properties (sub properties)
     *
     * @return the child properties
     */
    public List<ConfigProperty<?>> getChildProperties()
    {
        // Returns the live list; changes made through it bypass the duplicate check and do not set
        // parentProperty.
        return childProperties;
    }

    /**
     * Returns all assigned server validators, which will be evaluated server sided
     *
     * @return list of server validators
     */
    public List<ConfigValidator<T>> getServerValidators()
    {
        return serverValidators;
    }

    /**
     * Sets all assigned server validators, which will be evaluated server sided
     *
     * @param serverValidators list of server validators
     */
    public void setServerValidators( List<ConfigValidator<T>> serverValidators )
    {
        this.serverValidators = serverValidators;
    }

    /**
     * Returns all asynchron validators associated with current property
     *
     * @return list of validators
     */
    public List<ConfigValidator<T>> getAsyncValidators()
    {
        return asyncValidators;
    }

    /**
     * Sets all asynchron validators associated with current property
     *
     * @param asyncValidators list of asynchron validators
     */
    public void setAsyncValidators( List<ConfigValidator<T>> asyncValidators )
    {
        this.asyncValidators = asyncValidators;
    }

    /**
     * Adds a new asynchron validator to current property
     *
     * @param validator the new asych. validator to add
     */
    public void addAsyncValidator( ConfigValidator<T> validator )
    {
        this.asyncValidators.add( validator );
    }

    /**
     * Getter for the label of the property
     *
     * @return the label of the property
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * Setter for the label of the property
     *
     * @param label the label of the property
     */
    public void setLabel( String label )
    {
        this.label = label;
    }

    /**
     * Getter for the tooltip of the property
     *
     * @return the tooltip of the property
     */
    public String getTooltip()
    {
        return tooltip;
    }

    /**
     * Setter for the tooltip
     *
     * @param tooltip a simple tooltip
     */
    public void setTooltip( String tooltip )
    {
        this.tooltip = tooltip;
    }

    /**
     * Returns all client validators
     *
     * @return list of client validators
     */
    public List<ClientValidator<T>> getClientValidators()
    {
        return clientValidators;
    }

    /**
     * Setter to fill all client validators of the config
     *
     * @param clientValidators list of all validators
     */
    public void setClientValidators( List<ClientValidator<T>> clientValidators )
    {
        this.clientValidators = clientValidators;
    }

    /**
     * Add a addtional validator to property
     *
     * @param clientValidator the new client side validator
     */
    public void addClientValidator( ClientValidator<T> clientValidator )
    {
        this.clientValidators.add( clientValidator );
    }

    /**
     * Only children, client validators, key and link take part; value, label, visibility and the
     * transient validator lists do not, so two properties with different values are equal and hash
     * alike.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((childProperties == null) ? 0 : childProperties.hashCode());
        result = prime * result + ((clientValidators == null) ? 0 : clientValidators.hashCode());
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        result = prime * result + ((linkTo == null) ? 0 : linkTo.hashCode());
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        ConfigProperty<?> other = (ConfigProperty<?>)obj;
        // Fields are compared in the same set and order as hashCode uses, which keeps equals and
        // hashCode consistent; change both together.
        if( childProperties == null )
        {
            if( other.childProperties != null )
            {
                return false;
            }
        }
        else if( !childProperties.equals( other.childProperties ) )
        {
            return false;
        }
        if( clientValidators == null )
        {
            if( other.clientValidators != null )
            {
                return false;
            }
        }
        else if( !clientValidators.equals( other.clientValidators ) )
        {
            return false;
        }
        if( key == null )
        {
            if( other.key != null )
            {
                return false;
            }
        }
        else if( !key.equals( other.key ) )
        {
            return false;
        }
        if( linkTo == null )
        {
            if( other.linkTo != null )
            {
                return false;
            }
        }
        else if( !linkTo.equals( other.linkTo ) )
        {
            return false;
        }
        return true;
    }

    /**
     * Gets the condition object, which was defined as requirement for this property
     *
     * @return the defined condition or <code>null</code>
     */
    public ConfigCondition getCondition()
    {
        return condition;
    }

    /**
     * Sets the condition requirement for this property
     *
     * @param condition the condition to set
     */
    public void setCondition( ConfigCondition condition )
    {
        this.condition = condition;
    }

    /**
     * Getter for the value of the property. If the value is null, the default value will return
     *
     * @see #getDefaultValue()
     * @return the value or the default value if the value is null
     */
    public T getValue()
    {
        // A stored null never reaches callers directly: it is replaced by the default, which may
        // itself be null. Setting null is therefore the way to fall back to the default.
        if( this.value == null )
        {
            return getDefaultValue();
        }
        return value;
    }

    /**
     * @param stringValue Has to be a valid String representation of the model value
     * @throws InvalidTypeException Will be thrown when the stringValue cannot be converted to the correct value
     */
    public abstract void setStringValue( String stringValue ) throws InvalidTypeException;

    /**
     * @return the converted value of this property
     */
    public abstract String getValueAsString();

    /**
     * Setter for the value
     *
     * @param value the value to set
     */
    public final void setValue( T value )
    {
        this.value = value;
    }

    /**
     * Generates the default value for this property
     *
     * @return the default value of this property
     */
    public abstract T getDefaultValue();

    /**
     * Sets the parent {@link ConfigCategory} of this property and of all its children
     *
     * @param cat the parent of the property
     */
    public void setParent( ConfigCategory cat )
    {
        this.parent = cat;
        // Recurses through all descendants, so every node of a property subtree shares one
        // category.
        for( ConfigProperty<?> prop : getChildProperties() )
        {
            prop.setParent( cat );
        }
    }

    /**
     * Set the visibility of the property
     *
     * @param visibility one of the {@link #VISIBILITY_SERVLET}, {@link #VISIBILITY_STANDALONE} or
     *            {@link #VISIBILITY_DESIGNER}
     */
    public void setVisibility( int visibility )
    {
        // Not checked against the constants; values are bit flags, e.g. STANDALONE 1 | SERVLET 2 =
        // STANDALONE_SERVLET 3, and adding DESIGNER 4 gives EVERYWHERE 7.
        this.visibility = visibility;
    }

    /**
     * Returns the visibility
     *
     * @see #setVisibility(int)
     * @return flag
     */
    public int getVisibility()
    {
        return visibility;
    }

    /**
     * Check if the property needs a plus license feature
     *
     * @return true if the property depends to a plus license feature
     */
    public boolean isNeedPlusLicense()
    {
        return needPlusLicense;
    }

    /**
     * Sets flag
     *
     * @param needPlusLicense boolean
     */
    public void setNeedPlusLicense( boolean needPlusLicense )
    {
        this.needPlusLicense = needPlusLicense;
    }

    /**
     * Returns flag that a change of this property needs a restart.
     *
     * @return true if a restart is needed
     */
    public boolean isNeedRestart()
    {
        return needRestart;
    }

    /**
     * Setter for the needRestart flag.
     *
     * @param needRestart the needRestart to set
     */
    public void setNeedRestart( boolean needRestart )
    {
        this.needRestart = needRestart;
    }

    /**
     * Returns the parent category
     *
     * @return the parent i.e. ConfigCategory
     */
    public ConfigCategory getParentCategory()
    {
        return parent;
    }

    /**
     * Returns the parent property
     *
     * @return the parent or null
     * @see #parentProperty
     */
    public ConfigProperty<?> getParentProperty()
    {
        return parentProperty;
    }

    /**
     * Checks if any of the children of this property, at any depth, requires a plus license feature
     *
     * @return true if any child property requires a plus license feature
     */
    public boolean hasChildWhichRequiresPlusLicense()
    {
        // Depth first; returns on the first child that needs the plus license itself or through
        // any descendant, and false for a property without children.
        for( ConfigProperty<?> v : childProperties )
        {
            if( v.isNeedPlusLicense() || v.hasChildWhichRequiresPlusLicense() )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Base implementation has no extra label keys; subclasses may override, callers must handle
     * null.
     */
    @Nullable
    public String[] getExtraLabelKeys()
    {
        return null;
    }
}
