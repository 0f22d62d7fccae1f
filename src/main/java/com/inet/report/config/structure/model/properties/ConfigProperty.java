package com.inet.report.config.structure.model.properties;

import com.inet.report.config.structure.model.ConfigCategory;
import com.inet.report.config.structure.model.ConfigLink;
import com.inet.report.config.structure.model.condition.ConfigCondition;
import com.inet.config.ConfigKey;
import com.inet.report.config.structure.model.validator.async.ConfigValidator;
import com.inet.report.config.structure.model.validator.client.ClientValidator;
import com.inet.report.config.structure.util.ConfigUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Abstract Configuration Property.
 *
 * @param <T> The value type.
 */
public abstract class ConfigProperty<T extends Serializable> implements Serializable, Cloneable {
    /**
     * Standalone Property.
     */
    public static final int VISIBILITY_STANDALONE = 0x01;

    /**
     * Servlet Property.
     */
    public static final int VISIBILITY_SERVLET = 0x02;

    /**
     * Designer Property.
     */
    public static final int VISIBILITY_DESIGNER = 0x04;

    /**
     * Show in standalone or servlet.
     */
    public static final int VISIBILITY_STANDALONE_SERVLET = VISIBILITY_STANDALONE | VISIBILITY_SERVLET;

    /**
     * Show everywhere.
     */
    public static final int VISIBILITY_EVERYWHERE = VISIBILITY_STANDALONE | VISIBILITY_SERVLET | VISIBILITY_DESIGNER;

    private ConfigKey key;
    private String label;
    private String tooltip;
    private ConfigCategory parent;
    private ConfigProperty<?> parentProperty;
    /**
     * Bit flags; combine the VISIBILITY_ constants with bitwise OR.
     */
    private int visibility = VISIBILITY_STANDALONE_SERVLET; // default show in standalone or servlet.
    private boolean needPlusLicense;
    private List<ConfigProperty<?>> childProperties = new ArrayList<>( 0 );
    private ConfigLink linkTo;
    private List<ClientValidator<T>> clientValidators = new ArrayList<>(0);
    private ConfigCondition condition;
    private ConfigCondition visibleCondition;
    private ConfigCondition onlySaveIfCondition;
    private boolean needRestart;

    /**
     * Validators are transient, so after deserialization these lists are null unless they are set
     * again.
     */
    private transient List<ConfigValidator<T>> serverValidators = new ArrayList<>(0);
    private transient List<ConfigValidator<T>> asyncValidators = new ArrayList<>(0);
    
    /**
     * The internal property-value.
     */
    private T value;

    /**
     * Constructor just for serialisation.
     */
    protected ConfigProperty() {
        // -
    }

    /**
     * Constructor.
     *
     * @param key the property-key or NULL for a grouping property.
     */
    public ConfigProperty( ConfigKey key ) {
        // A null key marks a grouping property; getKey then returns null.
        this.key = key;
    }

    /**
     * get config key.
     *
     * @return the key
     */
    public String getKey() {
        if( key == null ) {
            return null;
        }
        return key.getKey();
    }

    /**
     * Access to the internal config-key.
     *
     * @return the configuration-key.
     */
    public ConfigKey getConfigKey() {
        return key;
    }

    /**
     * Replacing of the internal configuration key.
     *
     * @param key the configuration to set.
     */
    public void setConfigKey( ConfigKey key ) {
        this.key = key;
    }

    /**
     * Links this property to another.
     *
     * @param linkTo destination property.
     */
    public void setLinkTo( ConfigLink linkTo ) {
        this.linkTo = linkTo;
    }

    /**
     * Get the link to another property.
     *
     * @return the destination property.
     */
    public ConfigLink getLinkTo() {
        return linkTo;
    }

    /**
     * Add a property.
     *
     * @param configProperty property to add
     */
    public void addConfigProperty( ConfigProperty<?> configProperty ) {

        // Uses equals, not identity, so an equal but separate child is rejected as a duplicate
        // too.
        if( childProperties.contains( configProperty ) ) {
            throw new IllegalArgumentException( "Property " + configProperty + " already added!" );
        }

        // Keyless children are skipped. So are children with a save condition, which lets
        // properties share a key when only one is saved.
        if( configProperty.getKey() != null && configProperty.getOnlySaveIfCondition() == null ) {
            ConfigUtils.checkKeyUnique( configProperty, parent );
        }

        // Without a parent yet, the child's category is set later, when setParent walks down the
        // children.
        if( parent != null ) {
            configProperty.setParent( parent );
        }

        childProperties.add( configProperty );
        // Set after the add so parentProperty only points to a list that holds this child.
        configProperty.parentProperty = this;
    }

    /**
     * Get all childs of this property.
     *
     * @return the childs.
     * @see #addConfigProperty(ConfigProperty)
     */
    public List<ConfigProperty<?>> getChildProperties() {
        // Returns the live list; changes to it skip the duplicate and key checks in
        // addConfigProperty.
        return childProperties;
    }

    /**
     * Get the list of server-side validators.
     *
     * @return list of all validators.
     */
    public List<ConfigValidator<T>> getServerValidators() {
        return serverValidators;
    }

    /**
     * Set the list of server-side validators.
     *
     * @param serverValidators list of all validators.
     */
    public void setServerValidators( List<ConfigValidator<T>> serverValidators ) {
        this.serverValidators = serverValidators;
    }

    /**
     * Get list of server-side asynchronously validators.
     *
     * @return list of all validators.
     */
    public List<ConfigValidator<T>> getAsyncValidators() {
        return asyncValidators;
    }

    /**
     * Set list of server-side asynchronously validators.
     *
     * @param serverValidators list of all asynchronous validators.
     */
    public void setAsyncValidators( List<ConfigValidator<T>> serverValidators ) {
        this.asyncValidators = serverValidators;
    }

    /**
     * Add a asynchronously server-side validator.
     *
     * @param validator the asynchronously validator.
     */
    public void addAsyncValidator( ConfigValidator<T> validator ) {
        this.asyncValidators.add( validator );
    }

    /**
     * Get the UI label.
     *
     * @return the label-string.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Set label.
     *
     * @param label the label to set.
     */
    public void setLabel( String label ) {
        this.label = label;
    }

    /**
     * Get Tooltip.
     *
     * @return the tooltip.
     */
    public String getTooltip() {
        return tooltip;
    }

    /**
     * Set Tooltip.
     *
     * @param tooltip the tooltip to set.
     */
    public void setTooltip( String tooltip ) {
        this.tooltip = tooltip;
    }

    /**
     * Get list of client-side validators.
     *
     * @return List of client-side validators.
     */
    public List<ClientValidator<T>> getClientValidators() {
        return clientValidators;
    }

    /**
     * Set list of client-side validators.
     *
     * @param clientValidators the validators.
     */
    public void setClientValidators( List<ClientValidator<T>> clientValidators ) {
        this.clientValidators = clientValidators;
    }

    /**
     * Add a client-side validator.
     *
     * @param clientValidator the validator to add.
     */
    public void addClientValidator( ClientValidator<T> clientValidator ) {
        this.clientValidators.add( clientValidator );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Only the children, client validators, key and link count. This matches equals, so
        // properties that differ in label or value are still equal.
        final int prime = 31;
        int result = 1;
        result = prime * result + ( childProperties == null ? 0 : childProperties.hashCode() );
        result = prime * result + ( clientValidators == null ? 0 : clientValidators.hashCode() );
        result = prime * result + ( key == null ? 0 : key.hashCode() );
        result = prime * result + ( linkTo == null ? 0 : linkTo.hashCode() );
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        // Compares the same four fields as hashCode, plus the exact runtime class.
        if( this == obj ) {
            return true;
        }
        if( obj == null ) {
            return false;
        }
        if( getClass() != obj.getClass() ) {
            return false;
        }

        ConfigProperty<?> other = (ConfigProperty<?>)obj;
        if( childProperties == null ) {
            if( other.childProperties != null ) {
                return false;
            }
        } else if( !childProperties.equals( other.childProperties ) ) {
            return false;
        }
        if( clientValidators == null ) {
            if( other.clientValidators != null ) {
                return false;
            }
        } else if( !clientValidators.equals( other.clientValidators ) ) {
            return false;
        }
        if( key == null ) {
            if( other.key != null ) {
                return false;
            }
        } else if( !key.equals( other.key ) ) {
            return false;
        }
        if( linkTo == null ) {
            if( other.linkTo != null ) {
                return false;
            }
        } else if( !linkTo.equals( other.linkTo ) ) {
            return false;
        }

        return true;
    }

    /**
     * Returns the filter condition of this property.
     *
     * @return the {@link ConfigCondition} object.
     */
    public ConfigCondition getCondition() {
        return condition;
    }

    /**
     * Sets the filter condition of this property. In UI this property is displayed only if this condition matches.
     *
     * @param condition The {@link ConfigCondition}.
     */
    public void setCondition( ConfigCondition condition ) {
        this.condition = condition;
    }

    /**
     * Sets a condition when the property should be visible or hidden.
     *
     * @param visibleCondition Condition for visible
     */
    public void setVisibleCondition( ConfigCondition visibleCondition ) {
        this.visibleCondition = visibleCondition;
    }

    /**
     * Get visible condition for this property.
     *
     * @return The condition to determine the visibility.
     */
    public ConfigCondition getVisibleCondition() {
        return visibleCondition;
    }

    /**
     * Get the condition for saving this property.
     *
     * @return the condition.
     */
    public ConfigCondition getOnlySaveIfCondition() {
        return onlySaveIfCondition;
    }

    /**
     * Set the condition when this property should be saved.
     *
     * @param onlySaveIfCondition the condition.
     */
    public void setOnlySaveIfCondition( ConfigCondition onlySaveIfCondition ) {
        this.onlySaveIfCondition = onlySaveIfCondition;
    }

    /**
     * The state as configuration-string. It has the type of the generic.
     *
     * @return The property value, or the {@link #getDefaultValue() default}-value if NULL
     */
    public T getValue() {
        // A null stored value means unset, so the default is returned. A property can therefore
        // never report null unless its default is null.
        if( value == null ) {
            return getDefaultValue();
        }

        return value;
    }

    /**
     * Sets the value from a configuration-string. The trimming and default-value-management is done by the properties.
     *
     * @param value The value.
     * @throws InvalidTypeException when the string-format cannot be converted to the appropriate value-type.
     */
    public abstract void setStringValue( String value ) throws InvalidTypeException;

    /**
     * Get the configuration-string for this property.
     *
     * @return the configuration-string respectively NULL.
     */
    public abstract String getValueAsString();

    /**
     * null is allowed, but this is handled different from "the key does not exist", see the description of
     * {@link #getValue()}.
     *
     * @param value the value
     */
    public final void setValue( T value ) {
        // Passing null resets to the default rather than storing an empty value.
        this.value = value;
    }

    /**
     * The {@link #getValue()} must return the default-value when nothing is set! This is ensured through this
     * default-method. To reset a value, the {@link #setValue(Serializable) setValue( null )} can be called.
     *
     * @return the default value for this property.
     */
    public abstract T getDefaultValue();

    /**
     * Sets the parent category and set the category of all Child.
     *
     * @param parent category.
     */
    public void setParent( ConfigCategory parent ) {
        // Recursive, so the whole child subtree gets the same category.
        this.parent = parent;
        for( ConfigProperty<?> child : getChildProperties() ) {
            child.setParent( parent );
        }
    }

    /**
     * @param visibility The properties visibility.
     * @see #VISIBILITY_STANDALONE
     * @see #VISIBILITY_SERVLET
     * @see #VISIBILITY_DESIGNER
     * @see #VISIBILITY_STANDALONE_SERVLET
     * @see #VISIBILITY_EVERYWHERE
     */
    public void setVisibility( int visibility ) {
        this.visibility = visibility;
    }

    /**
     * Default Property is visible in Standalone and Servlet only.
     *
     * @return visibility flags for the different platforms.
     */
    public int getVisibility() {
        return visibility;
    }

    /**
     * @return TRUE when this property is valid for plus-license-only.
     */
    public boolean isNeedPlusLicense() {
        return needPlusLicense;
    }

    /**
     * Set to TRUE when this property is valid for plus-license-only.
     *
     * @param needPlusLicense TRUE if only valid for plus-installations.
     */
    public void setNeedPlusLicense( boolean needPlusLicense ) {
        this.needPlusLicense = needPlusLicense;
    }

    /**
     * @return TRUE if a restart is needed after changing the configuration value
     */
    public boolean isNeedRestart() {
        return needRestart;
    }

    /**
     * Set to TRUE if a restart is needed after changing a configuration value
     *
     * @param needRestart TRUE if a restart is needed.
     */
    public void setNeedRestart( boolean needRestart ) {
        this.needRestart = needRestart;
    }

    /**
     * @return the parent-cat or NULL if not set.
     */
    public ConfigCategory getParentCategory() {
        return parent;
    }

    /**
     * @return the parent-property or NULL if not set.
     */
    public ConfigProperty<?> getParentProperty() {
        return parentProperty;
    }

    /**
     * Analyzes all sub-properties recursively, if a Plus-License is needed.
     *
     * @return TRUE when any sub-property needs a plus-license even if this property itself doesn't!
     */
    public boolean hasChildWhichRequiresPlusLicense() {
        // A depth-first search that stops at the first descendant needing a plus-license.
        for( ConfigProperty<?> cp : childProperties ) {
            if( cp.isNeedPlusLicense() || cp.hasChildWhichRequiresPlusLicense() ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Some properties need more than the this property value for the label. This method returns an additional value
     * list to generate the right label.
     *
     * @return NULL as default and optional array of string values for additional information.
     */
    @Nullable
    public String[] getExtraLabelKeys() {
        return null;
    }
}
