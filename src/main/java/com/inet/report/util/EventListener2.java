/*
 * Callback contract with one method for each of add, remove and change.
 */
package com.inet.report.util;

public interface EventListener2 {

    void onAdded(Object object);

    void onRemoved(Object object);

    void onChanged(Object object);

}
