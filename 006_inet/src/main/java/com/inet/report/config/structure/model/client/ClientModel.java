package com.inet.report.config.structure.model.client;

import com.inet.report.config.structure.model.ConfigCategory;
import com.inet.report.config.structure.model.ConfigLink;
import com.inet.report.config.structure.model.HasConfigProperties;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.config.structure.model.properties.InvalidTypeException;
import com.inet.report.config.structure.model.properties.PasswordTextProperty;
import com.inet.report.config.structure.model.properties.SelectConfigProperty;
import com.inet.report.config.structure.util.ConfigUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Connects {@link ConfigModel} and Client/UI.
 */
public class ClientModel
{

    /**
     * orginal(untouched) properties of this {@link ClientModel}
     */
    private HashMap<String, String> originalProperties = new HashMap<String, String>();

    /**
     * property holder for all properties
     */
    private HasConfigProperties allPropertiesHolder;

    /**
     * Creates a new {@link ClientModel} for a {@link ConfigCategory}.
     *
     * @param allPropertiesHolder is a {@link ConfigCategory} which has
     *        {@link ConfigProperty}s assigned
     */
    public ClientModel( ConfigCategory allPropertiesHolder )
    {
        this.allPropertiesHolder = allPropertiesHolder;
        storeOriginals( allPropertiesHolder.getProperties() );
    }

    /**
     * Creates a new {@link ClientModel} for a {@link ConfigLink}.
     *
     * @param allPropertiesHolder is a {@link ConfigLink} which has
     *        {@link ConfigProperty}s assigned
     */
    public ClientModel( ConfigLink allPropertiesHolder )
    {
        this.allPropertiesHolder = allPropertiesHolder;
        // For a link, originals come from the link's properties only, while save, reset and apply
        // walk allPropertiesHolder.getProperties().
        addLinkedProperties( allPropertiesHolder );
    }

    /**
     * add a {@link ConfigLink} to this {@link ClientModel}.
     *
     * @param link the link which should be added to this {@link ClientModel}.
     */
    private void addLinkedProperties( ConfigLink link )
    {
        for( ConfigProperty<?> p : link.getProperties() )
        {
            // Originals are keyed by key string, so two properties sharing a key overwrite each
            // other's snapshot.
            originalProperties.put( p.getKey(), p.getValueAsString() );
            storeOriginals( p.getChildProperties() );
        }
    }

    /**
     * Stores the current string values of the given properties and their children as original values.
     *
     * @param stringValues the properties to store
     */
    private void storeOriginals( List<ConfigProperty<?>> stringValues )
    {
        for( ConfigProperty<?> p : stringValues )
        {
            // Properties with a null key are stored under the null key of the HashMap.
            originalProperties.put( p.getKey(), p.getValueAsString() );
            storeOriginals( p.getChildProperties() );
        }
    }

    /**
     * Retrieve all modified properties, which have to be save at the server
     *
     * @return modified properties
     */
    public List<ConfigProperty<?>> getModifiedPropertiesToSave()
    {
        List<ConfigProperty<?>> results = new ArrayList<ConfigProperty<?>>();
        collectModifiedPropertiesToSave( allPropertiesHolder.getProperties(), results );
        return results;
    }

    /**
     * creates a diff between new and old values of {@link ConfigProperty}s and
     * add changed to the results collection
     *
     * @param props are {@link ConfigProperty}s which diff is calculated from
     *        {@link #originalProperties}
     * @param changedProperties results of {@link ConfigProperty}s which have
     *        changed
     */
    private void collectModifiedPropertiesToSave( Collection<ConfigProperty<?>> props,
        Collection<ConfigProperty<?>> changedProperties )
    {
        for( ConfigProperty<?> clientProperty : props )
        {
            if( clientProperty.getKey() != null )
            {
                String newValue = clientProperty.getValueAsString();
                // A key never snapshotted gives null here, so any non-null value counts as
                // modified.
                String oldValue = originalProperties.get( clientProperty.getKey() );
                if( !ConfigUtils.isEqual( newValue, oldValue ) )
                {
                    if( clientProperty instanceof PasswordTextProperty )
                    {
                        // Password strings are encrypted per call, so two encryptions of the same
                        // text can differ; comparing the decrypted texts avoids saving an
                        // unchanged password.
                        if( !ConfigUtils.isEqual( ConfigUtils.decrypt( newValue ), ConfigUtils.decrypt( oldValue ) ) )
                        {
                            changedProperties.add( clientProperty );
                        }
                    }
                    else
                    {
                        changedProperties.add( clientProperty );
                    }
                }
            }
            // Children are visited even when the parent has no key, because keyless properties may
            // still group keyed ones.
            collectModifiedPropertiesToSave( clientProperty.getChildProperties(), changedProperties );
        }
    }

    /**
     * Overwrites all properties with their origin/untouched properties.
     */
    public void reset()
    {
        reset( allPropertiesHolder.getProperties() );
    }

    /**
     * reset all {@link #allPropertiesHolder} and their children to their old
     * values before a new value was set.
     *
     * @param clientProperties is a collection of properties which should be reset.
     */
    private void reset( List<ConfigProperty<?>> clientProperties )
    {
        for( ConfigProperty<?> clientProperty : clientProperties )
        {
            if( clientProperty.getKey() != null )
            {
                try
                {
                    // A key absent from the snapshot resets the value to null, which makes
                    // getValue fall back to the default.
                    clientProperty.setStringValue( originalProperties.get( clientProperty.getKey() ) );
                }
                catch( InvalidTypeException e )
                {
                    // A snapshot value that no longer parses for this type is treated as a
                    // programming error and rethrown unchecked.
                    throw new RuntimeException( "Cannot reset property's value:" + clientProperty.getKey()
                        + " original value is " + originalProperties.get( clientProperty.getKey() ), e );
                }
            }
            reset( clientProperty.getChildProperties() );
        }
    }

    /**
     * Changes the untouched value of all {@link #allPropertiesHolder} to their
     * current value.
     */
    public void applyValues()
    {
        applyValues( allPropertiesHolder.getProperties() );
    }

    /**
     * Changes the untouched value of all watched properties to their current
     * value.
     *
     * @param clientProperties properties and their children which should be applied
     */
    private void applyValues( List<ConfigProperty<?>> clientProperties )
    {
        for( ConfigProperty<?> clientProperty : clientProperties )
        {
            if( clientProperty.getKey() != null )
            {
                // After this, getModifiedPropertiesToSave reports nothing until values change
                // again.
                originalProperties.put( clientProperty.getKey(), clientProperty.getValueAsString() );
                if( clientProperty instanceof SelectConfigProperty )
                {
                    ( (SelectConfigProperty)clientProperty ).setOriginalValue( ( (SelectConfigProperty)clientProperty ).getValue() );
                }
            }
            applyValues( clientProperty.getChildProperties() );
        }
    }
}
