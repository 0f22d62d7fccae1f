// Stand-in for the JSR-305 annotation ParametersAreNonnullByDefault, kept beside the stand-ins of
// Nonnull and Nullable that replace the served jsr305 artifact. It only documents the contract.
package javax.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks that the parameters of the methods in the annotated element are never null unless marked otherwise.
 */
@Documented
@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.TYPE, ElementType.PACKAGE, ElementType.METHOD, ElementType.CONSTRUCTOR } )
public @interface ParametersAreNonnullByDefault {
}
