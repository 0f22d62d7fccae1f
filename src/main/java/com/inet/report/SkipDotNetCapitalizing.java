package com.inet.report;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type that is skipped when capitalizing the first char for the generated .NET API.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target
( { ElementType.TYPE } )
@Inherited
public @interface SkipDotNetCapitalizing {
}
