/*
 * Describes the SimpleCalendar component to JavaBeans introspection: a bean descriptor with name,
 * display name and short description, a fixed list of seven properties with readable labels, and a
 * 16x16 color icon. Each method builds its objects anew on every call, all bound to the same bean
 * class.
 */
package com.inet.report.beans;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import javax.swing.ImageIcon;

/**
 * Bean information of <code>SimpleCalendar</code>
 * @see com.inet.report.beans.SimpleCalendar
 */
public class SimpleCalendarBeanInfo extends SimpleBeanInfo {

    /**
     * Every descriptor is bound to this class, so the accessors named below are looked up on
     * SimpleCalendar.
     */
    private static Class beanClass = SimpleCalendar.class;

    /**
     * @see java.beans.SimpleBeanInfo#getBeanDescriptor()
     */
    @Override
    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor bd = new BeanDescriptor(beanClass);
        bd.setName("com.inet.report.beans.SimpleCalendar");
        bd.setDisplayName("Example calendar bean");
        bd.setShortDescription("A simple calendar showing one month with highlighted date");
        return bd;
    }

    /**
     * @see java.beans.SimpleBeanInfo#getPropertyDescriptors()
     */
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        PropertyDescriptor[] pds;
        try {
            // PropertyDescriptor finds the accessors by bean naming, e.g. "date" resolves to
            // getDate/setDate and the boolean "drawGrid" to isDrawGrid/setDrawGrid; a missing
            // accessor throws IntrospectionException.
            PropertyDescriptor pd = new PropertyDescriptor("date", beanClass);
            pd.setDisplayName("Date to show");
            PropertyDescriptor pd1 = new PropertyDescriptor("titleBackground", beanClass);
            pd1.setDisplayName("Background color of title");
            PropertyDescriptor pd2 = new PropertyDescriptor("titleFontColor", beanClass);
            pd2.setDisplayName("Font color of title");
            PropertyDescriptor pd3 = new PropertyDescriptor("selectedFontColor", beanClass);
            pd3.setDisplayName("Font color of the highlighted day");
            PropertyDescriptor pd4 = new PropertyDescriptor("selectedBackground", beanClass);
            pd4.setDisplayName("Background color of the highlighted day");
            PropertyDescriptor pd5 = new PropertyDescriptor("cellFontSize", beanClass);
            pd5.setDisplayName("Font size in pixels of the cells (days)");
            PropertyDescriptor pd6 = new PropertyDescriptor("drawGrid", beanClass);
            pd6.setDisplayName("Draw the grid");
            
            // Returning a non-null array makes introspection use only these seven properties, so
            // the properties inherited from Component are not offered.
            pds = new PropertyDescriptor[] {pd, pd1, pd2, pd3, pd4, pd5, pd6};
        } catch (IntrospectionException ex) {
            // A renamed or removed accessor therefore fails loudly at introspection instead of
            // silently dropping the property.
            throw new Error(ex.toString());
        }
        return pds;
    }

    /**
     * @see java.beans.SimpleBeanInfo#getIcon(int)
     */
    @Override
    public java.awt.Image getIcon(int iconKind) {
        switch (iconKind) {
        case BeanInfo.ICON_COLOR_16x16:
            // The image is loaded relative to the bean class's package; every other icon kind
            // falls through to null, meaning no icon.
            return new ImageIcon(beanClass.getResource("calendar.gif")).getImage();
        }
        return null;
    }
}
