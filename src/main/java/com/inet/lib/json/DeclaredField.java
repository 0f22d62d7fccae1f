package com.inet.lib.json;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonExcludeNull;
import com.inet.annotations.JsonField;

import java.lang.reflect.Field;

/**
 * A class to store some information about a field
 */
@InternalApi
public class DeclaredField {

    private final Field field;

    private final boolean excludeNull;

    private final String name;

    /**
     * Create a field. Usually by {@link ClassWrapper#getDeclaredFields()}
     *
     * @param field the field for a class
     */
    DeclaredField( Field field )
    {
        super();
        this.field = field;
        // The JSON name comes from @JsonField if present, otherwise from the Java field name.
        // ClassWrapper looks fields up by this name.
        excludeNull = null != field.getAnnotation( JsonExcludeNull.class );
        JsonField jsonField = field.getAnnotation( JsonField.class );
        name = jsonField != null ? jsonField.name() : field.getName();
    }

    /**
     * @return the field
     */
    public Field getField()
    {
        return field;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the excludeNull value if {@link JsonExcludeNull} is set
     */
    public boolean isExcludeNull()
    {
        return excludeNull;
    }

}
