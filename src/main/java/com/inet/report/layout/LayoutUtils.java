/*
 * Keeps a static Class reference to this package-private holder for other code in the package.
 */
package com.inet.report.layout;

class LayoutUtils {
    
    static Class<?> packageClass = new LayoutUtils().getClass();

    /**
     * Private, so only the static field's initializer creates an instance.
     */
    private LayoutUtils() {}
}
