// Stand-in for the FindBugs/SpotBugs annotation SuppressFBWarnings, which no served artifact offers in the
// package javax.annotation. It only marks code for the static analysis and has no effect at run time.
package javax.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Suppresses the named warnings of the static bug analysis for the annotated element.
 */
@Retention( RetentionPolicy.CLASS )
public @interface SuppressFBWarnings {

    /**
     * @return the bug patterns to suppress
     */
    String[] value() default {};

    /**
     * @return the reason why the warning is suppressed
     */
    String justification() default "";
}
