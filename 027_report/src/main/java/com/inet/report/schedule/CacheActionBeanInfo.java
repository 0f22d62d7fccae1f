/*
 * Bean metadata for CacheAction: the static block loads the class by name once and caches it, and
 * the descriptor methods attach localized display names and short descriptions to the bean and to
 * its single renderAllFormats property.
 */
package com.inet.report.schedule;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public final class CacheActionBeanInfo extends SimpleBeanInfo
{
    private static final Class beanClass;
    static Class cachedBeanClass;
    
    public final BeanDescriptor getBeanDescriptor() {
        final BeanDescriptor beanDescriptor;
        (beanDescriptor = new BeanDescriptor(CacheActionBeanInfo.beanClass)).setName("com.inet.report.schedule.CacheAction");
        beanDescriptor.setDisplayName(ScheduleUtils.getString("cacheactionbeaninfo.displayname"));
        beanDescriptor.setShortDescription(ScheduleUtils.getString("cacheactionbeaninfo.shortdescription"));
        return beanDescriptor;
    }
    
    /**
     * PropertyDescriptor finds the isRenderAllFormats and setRenderAllFormats accessors by the
     * bean naming rules; if introspection fails, returning null tells the java.beans introspector
     * to fall back to automatic analysis.
     */
    public final PropertyDescriptor[] getPropertyDescriptors() {
        PropertyDescriptor propertyDescriptor;
        try {
            (propertyDescriptor = new PropertyDescriptor("renderAllFormats", CacheActionBeanInfo.beanClass)).setShortDescription(ScheduleUtils.getString("cacheactionbeaninfo.renderAllFormats.shortdescription"));
            propertyDescriptor.setDisplayName(ScheduleUtils.getString("cacheactionbeaninfo.renderAllFormats.displayname"));
            return new PropertyDescriptor[] { propertyDescriptor };
        }
        catch (IntrospectionException ex) {
            return null;
        }
    }
    
    /**
     * A missing class surfaces as NoClassDefFoundError, an Error, so class initialization fails
     * rather than leaving beanClass null.
     */
    private static Class loadClass(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    
    static {
        beanClass = ((CacheActionBeanInfo.cachedBeanClass == null) ? (CacheActionBeanInfo.cachedBeanClass = loadClass("com.inet.report.schedule.CacheAction")) : CacheActionBeanInfo.cachedBeanClass);
    }
}
