// Stand-in for the JSR-305 annotation Nonnull. The served jsr305 artifact does not allow it on type uses
// (for example inside type arguments), where this code puts it. It only documents the contract.
package javax.annotation;

import static java.lang.annotation.ElementType.*;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks that the annotated value is never null.
 */
@Documented
@Retention( RetentionPolicy.RUNTIME )
@Target( { METHOD, PARAMETER, FIELD, LOCAL_VARIABLE, TYPE_USE } )
public @interface Nonnull {
}
