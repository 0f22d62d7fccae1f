package com.inet.report.config.structure.model.properties;

import com.inet.report.config.structure.model.ConfigCategory;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.config.structure.model.ConfigLink;
import com.inet.report.config.structure.model.action.ConfigAction;
import com.inet.report.config.structure.model.condition.ConfigCondition;
import com.inet.report.config.structure.model.validator.async.ConfigValidator;
import com.inet.report.config.structure.model.validator.client.ClientValidator;
import com.inet.report.config.structure.util.ConfigUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A single property in a {@link ConfigCategory}.
 */
public abstract class ConfigProperty<T extends Serializable> implements Serializable, Cloneable
{

    /**
     * property is available in Standalone
     */
    public static final int VISIBILITY_STANDALONE = 1;

    /**
     * property is available in servlet mode
     */
    public static final int VISIBILITY_SERVLET = 2;

    /**
     * property is available in designer
     */
    public static final int VISIBILITY_DESIGNER = 4;

    /**
     * property is available in Standalone and in Servlet
     */
    public static final int VISIBILITY_STANDALONE_SERVLET = VISIBILITY_STANDALONE | VISIBILITY_SERVLET;

    /**
     * property is available everywhere
     */
    public static final int VISIBILITY_EVERYWHERE = VISIBILITY_STANDALONE | VISIBILITY_SERVLET | VISIBILITY_DESIGNER;

    /**
     * the {@link ConfigKey} of this {@link ConfigProperty}.
     */
    private ConfigKey key;

    /**
     * The label, which will appear on the UI near this {@link ConfigProperty}.
     */
    private String label;

    /**
     * Tooltip will appear, if one hovers this {@link ConfigProperty}.
     */
    private String tooltip;

    /**
     * the {@link ConfigCategory}, where this {@link ConfigProperty} is locate on.
     */
    private ConfigCategory parent;

    /**
     * the parent {@link ConfigProperty} if this {@link ConfigProperty} is located inside of a {@link GroupProperty}
     */
    private ConfigProperty<?> parentProperty;

    /**
     * the {@link #VISIBILITY_STANDALONE_SERVLET}, to which listed products this {@link ConfigProperty} is visible
     */
    private int visibility = VISIBILITY_SERVLET | VISIBILITY_STANDALONE;

    /**
     * Needs a plus-License to use, otherwise its not possible to set the value
     */
    private boolean needPlusLicense;

    /**
     * the list of child properties, if this is a group
     */
    private List<ConfigProperty<?>> childProperties = new ArrayList<ConfigProperty<?>>( 0 );

    /**
     * All properties of this {@link ConfigProperty}, which holds a link to another {@link ConfigCategory}.
     */
    private ConfigLink linkTo;

    /**
     * If this ValidatorList is <code>null</code>, the ClientModel doesn't do any
     * client validation. If it is <i>not</i> <code>null</code>, all of -this'
     * validators are applied.
     */
    private List<ClientValidator<T>> clientValidators = new ArrayList<ClientValidator<T>>( 0 );

    /**
     * the condition which (if null or true) marks the property as humanVisible,
     * otherwise not
     */
    private ConfigCondition condition;

    /**
     * marks this {@link ConfigProperty} as needing a restart.
     */
    private boolean needRestart;

    /**
     * list of server validators
     */
    private transient List<ConfigValidator<T>> serverValidators = new ArrayList<ConfigValidator<T>>( 0 );

    /**
     * list of async server validators
     */
    private transient List<ConfigValidator<T>> asyncValidators = new ArrayList<ConfigValidator<T>>( 0 );

    /**
     * list of actions, to run on server when one of this property is changed
     */
    private transient List<ConfigAction<T>> actions = new ArrayList<ConfigAction<T>>( 0 );

    /**
     * The untouched value of this {@link ConfigProperty}.
     */
    private T value;

    // Compatible GWT-Loader:
    protected ConfigProperty()
    {
        // needed for deserialisation with gwt
    }

    /**
     * Constructor for default {@link PropertyTag}s
     *
     * @param key
     */
    public ConfigProperty( ConfigKey key )
    {
        this.key = key;
    }

    /**
     * Returns the given key of the configured property. If this is null only a
     * Label will appear.
     *
     * @return given key
     */
    public String getKey()
    {
        if( key == null )
        {
            return null;
        }
        // A null key means the property is only a label and is skipped by ClientModel save, reset
        // and apply.
        return key.getKey();
    }

    /**
     * key of this property
     *
     * @return the key
     */
    public ConfigKey getConfigKey()
    {
        return key;
    }

    /**
     * key of this property
     *
     * @param key the key to use
     */
    public void setConfigKey( ConfigKey key )
    {
        this.key = key;
    }

    /**
     * all properties of this property, which holds a link to another
     * configuration category.
     *
     * @param linkTo
     */
    public void setLinkTo( ConfigLink linkTo )
    {
        this.linkTo = linkTo;
    }

    /**
     * all properties of this property, which holds a link to another
     * configuration category.
     *
     * @return the linkTo
     */
    public ConfigLink getLinkTo()
    {
        return linkTo;
    }

    /**
     * add a child proprty. It will be shown inside the {@link ConfigPropertyGroup}
     *
     * @param prop the child property to add
     * @throws IllegalArgumentException is thrown when prop was already added or if the key is not unique
     */
    public void addConfigProperty( ConfigProperty<?> prop )
    {
        // contains uses equals, which compares children, validators, key and link, so a distinct
        // but equal instance is also rejected.
        if( childProperties.contains( prop ) )
        {
            throw new IllegalArgumentException( "Property " + prop + " already added!" );
        }

        if( prop.getKey() != null )
        {
            // Uniqueness is checked against the parent category; before a parent is set, parent is
            // null and the check runs against that.
            ConfigUtils.checkKeyUnique( prop, parent );
        }

        // associate with this instance
        if( parent != null )
        {
            // Children added before this property gets a category receive it later through
            // setParent.
            prop.setParent( parent );
        }

        childProperties.add( prop );
        // Set last, so a rejected property keeps its old parent property.
        prop.parentProperty = this;
    }

    /**
     * list of the child properties of this property
     *
     * @return the childProperties
     */
    public List<ConfigProperty<?>> getChildProperties()
    {
        // The live list is returned; adding to it directly skips the uniqueness check and parent
        // linking.
        return childProperties;
    }

    /**
     * server sided validators. Will be called by sending form data to the server
     *
     * @return the validators
     */
    public List<ConfigValidator<T>> getServerValidators()
    {
        return serverValidators;
    }

    /**
     * server sided validators. Will be called by sending form data to the server
     *
     * @param validators the validator to set
     */
    public void setServerValidators( List<ConfigValidator<T>> validators )
    {
        this.serverValidators = validators;
    }

    /**
     * server sided validators. Will be called on changed value of input
     *
     * @return the validators
     */
    public List<ConfigValidator<T>> getAsyncValidators()
    {
        return asyncValidators;
    }

    /**
     * server sided validators. Will be called on changed value of input
     *
     * @param validator async validator to set
     */
    public void setAsyncValidators( List<ConfigValidator<T>> validator )
    {
        this.asyncValidators = validator;
    }

    /**
     * add a server validator. Will be called on changed value of input
     *
     * @param validator async validator to add
     */
    public void addAsyncValidator( ConfigValidator<T> validator )
    {
        // Fails if setAsyncValidators was given null or an unmodifiable list.
        this.asyncValidators.add( validator );
    }

    /**
     * The label, which will appear on the UI near {@link PropertyTag}.
     *
     * @return the label or null if label is missing
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * The label, which will appear on the UI near {@link PropertyTag}.
     *
     * @param label the label to set
     */
    public void setLabel( String label )
    {
        this.label = label;
    }

    /**
     * Label, which will appear when hovering the {@link PropertyTag}.
     *
     * @return the tooltip or null
     */
    public String getTooltip()
    {
        return tooltip;
    }

    /**
     * Label, which will appear when hovering the {@link PropertyTag}.
     *
     * @param tooltip
     */
    public void setTooltip( String tooltip )
    {
        this.tooltip = tooltip;
    }

    /**
     * If this ValidatorList is <code>null</code>, the ClientModel doesn't do
     * any client validation. If it is <i>not</i> <code>null</code>, all of
     * -this' validators are applied.
     *
     * @return the validator or null if not set.
     */
    public List<ClientValidator<T>> getClientValidators()
    {
        return clientValidators;
    }

    /**
     * If this ValidatorList is <code>null</code>, the ClientModel doesn't do
     * any client validation. If it is <i>not</i> <code>null</code>, all of
     * -this' validators are applied.
     *
     * @param validators
     */
    public void setClientValidators( List<ClientValidator<T>> validators )
    {
        this.clientValidators = validators;
    }

    /**
     * If this ValidatorList is <code>null</code>, the ClientModel doesn't do
     * any client validation. If it is <i>not</i> <code>null</code>, all of
     * -this' validators are applied.
     *
     * @param validator
     */
    public void addClientValidator( ClientValidator<T> validator )
    {
        // Fails with a NullPointerException if setClientValidators was given null.
        clientValidators.add( validator );
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Only the fields compared in equals are hashed; value, label and parent are left out, so
        // changing the value does not move a property in a hash set.
        result = prime * result + ( ( childProperties == null ) ? 0 : childProperties.hashCode() );
        result = prime * result + ( ( clientValidators == null ) ? 0 : clientValidators.hashCode() );
        result = prime * result + ( ( key == null ) ? 0 : key.hashCode() );
        result = prime * result + ( ( linkTo == null ) ? 0 : linkTo.hashCode() );
        return result;
    }

    /**
     * Compares the child properties, client validators, key and link.
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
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
        // Exact class match, so a subclass instance never equals its superclass instance even with
        // equal fields.
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        ConfigProperty<?> other = (ConfigProperty<?>)obj;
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
     * the condition which (if null or true) marks the property as humanVisible,
     * otherwise not
     *
     * @return the condition
     */
    public ConfigCondition getCondition()
    {
        return condition;
    }

    /**
     * the condition which (if null or true) marks the property as humanVisible,
     * otherwise not
     *
     * @param expression the condition to set
     */
    public void setCondition( ConfigCondition expression )
    {
        this.condition = expression;
    }

    /**
     * add an action to be performed when this property was changed
     *
     * @param action {@link ConfigAction} to add
     */
    public void addAction( ConfigAction<T> action )
    {
        actions.add( action );
    }

    /**
     * list of actions, which are performed when this property was changed
     *
     * @return the actions, which where defined
     */
    public List<ConfigAction<T>> getActions()
    {
        return actions;
    }

    /**
     * list of actions, which are performed when this property was changed
     *
     * @param actions the actions, which where defined
     */
    public void setActions( List<ConfigAction<T>> actions )
    {
        this.actions = actions;
    }

    /**
     * Returns the value of this {@link PropertyTag} by using the {@link #key}.
     *
     * @return the untouched value of this Element.
     */
    public T getValue()
    {
        if( value == null )
        {
            // A stored null means "use the default", so clearing the value never loses the
            // default.
            return getDefaultValue();
        }
        return value;
    }

    /**
     * Sets a new Value to this {@link PropertyTag}.
     *
     * @param newValue the new value
     * @throws InvalidTypeException is thrown if value does not matches the property type
     */
    public abstract void setStringValue( String newValue ) throws InvalidTypeException;

    /**
     * gets the value as string representation.
     *
     * @return the value as string
     */
    public abstract String getValueAsString();

    /**
     * Sets a new Value to this {@link PropertyTag}.
     *
     * @param newValue the value to set, null to use the default value
     */
    public final void setValue( T newValue )
    {
        // Null is allowed and means the default value applies.
        value = newValue;
    }

    /**
     * The default Value.
     *
     * @return the default value for the client
     */
    public abstract T getDefaultValue();

    /**
     * the {@link ConfigProperty#parent}
     *
     * @param category the parent to set
     */
    public void setParent( ConfigCategory category )
    {
        this.parent = category;
        // Recursive, so all descendants share the category of their top property.
        for( ConfigProperty<?> property : getChildProperties() )
        {
            property.setParent( category );
        }
    }

    /**
     * @param visibility the visibility to set
     * @see ConfigProperty#VISIBILITY_DESIGNER
     * @see ConfigProperty#VISIBILITY_SERVLET
     * @see ConfigProperty#VISIBILITY_STANDALONE
     */
    public void setVisibility( int visibility )
    {
        this.visibility = visibility;
    }

    /**
     * @return the visibility
     * @see ConfigProperty#VISIBILITY_DESIGNER
     * @see ConfigProperty#VISIBILITY_SERVLET
     * @see ConfigProperty#VISIBILITY_STANDALONE
     */
    public int getVisibility()
    {
        return visibility;
    }

    /**
     * @return should be protected by license
     */
    public boolean isNeedPlusLicense()
    {
        return needPlusLicense;
    }

    /**
     * @param needPlusLicense
     */
    public void setNeedPlusLicense( boolean needPlusLicense )
    {
        this.needPlusLicense = needPlusLicense;
    }

    /**
     * @return if value change needs restart
     */
    public boolean isNeedRestart()
    {
        return needRestart;
    }

    /**
     * @param needRestart
     */
    public void setNeedRestart( boolean needRestart )
    {
        this.needRestart = needRestart;
    }

    /**
     * get the parent configuration category
     *
     * @return the parent. Can be null for categories!
     */
    public ConfigCategory getParentCategory()
    {
        return parent;
    }

    /**
     * get the parent property
     *
     * @return the parent only if the property is inside a {@link GroupProperty}
     */
    public ConfigProperty<?> getParentProperty()
    {
        return parentProperty;
    }

    /**
     * @return true if a child has some property which requires a plus license
     */
    public boolean hasChildWhichRequiresPlusLicense()
    {
        for( ConfigProperty<?> prop : childProperties )
        {
            // Searches the whole subtree depth first and stops at the first hit.
            if( prop.isNeedPlusLicense() || prop.hasChildWhichRequiresPlusLicense() )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Only for backward compatibility of older properties file
     * 
     * @return list of additionally keys used to go to the label of this ConfigProperty. If there is no next key with a label, the next to next key is used, and so on.
     */
    @Nullable
    public String[] getExtraLabelKeys()
    {
        // Null means no extra keys; subclasses override to add older label keys.
        return null;
    }
}
