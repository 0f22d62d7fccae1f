package com.inet.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Sets the JSON name of a field if it differs from the Java field name. The serializer reads it at run time.
 */
@Documented
@Target( ElementType.FIELD )
@Retention( RetentionPolicy.RUNTIME )
public @interface JsonField {

    /**
     * @return the name of the field in the JSON data
     */
    String name();
}
