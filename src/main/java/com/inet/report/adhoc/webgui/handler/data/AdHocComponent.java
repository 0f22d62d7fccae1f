package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class representing a client-side JSON Model of a AdHoc Component
 */
@JsonData
public class AdHocComponent
{

    @Nonnull
    private GUID componentId;

    @Nonnull
    private String componentType;

    @Nonnull
    private Map<String, String> properties;

    /**
     * for serialization
     */
    @SuppressWarnings("unused")
    private AdHocComponent()
    {
    }

    /**
     * Creates a new instance with the containing values.
     * 
     * @param componentId The component id
     * @param componentType The component type
     * @param properties The map of properties that represents them
     */
    public AdHocComponent(@Nonnull GUID componentId,
                          @Nonnull String componentType,
                          @Nonnull Map<String, String> properties)
    {
        this.componentId = componentId;
        this.componentType = componentType;
        this.properties = properties;
    }

    /**
     * Getter of component id
     * 
     * @return the component id
     */
    public @Nonnull GUID getComponentId()
    {
        return componentId;
    }

    /**
     * Getter of the component type
     * 
     * @return The component type
     */
    public @Nonnull String getComponentType()
    {
        return componentType;
    }

    /**
     * Return the properties that are relevant to build the elements
     * 
     * @return Properties of the element
     */
    public @Nonnull Map<String, String> getProperties()
    {
        return properties;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(componentId, componentType, properties);
    }

    @Override
    public boolean equals(@Nullable Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        AdHocComponent other = (AdHocComponent)obj;
        return Objects.equals(componentId, other.componentId) && Objects.equals(componentType, other.componentType)
                && Objects.equals(properties, other.properties);
    }

}
