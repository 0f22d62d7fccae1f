package com.inet.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type that is used across parts of the product but is not part of the public API. It can change without notice.
 */
@Documented
@Target( ElementType.TYPE )
@Retention( RetentionPolicy.CLASS )
public @interface InternalApi {
}
