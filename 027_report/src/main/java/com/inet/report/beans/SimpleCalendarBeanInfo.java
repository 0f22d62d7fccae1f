package com.inet.report.beans;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import javax.swing.ImageIcon;

/**
 * this simple BeanInfo is used to describe the <CODE>SimpleCalendar</CODE> bean
 * to all Java IDEs
 */
public class SimpleCalendarBeanInfo extends SimpleBeanInfo {

    /**
     * The ternary fills cachedClass on first load, so the Class object is looked up only once and
     * shared by every method of this BeanInfo.
     */
    static private Class simpleCalendarClass = (SimpleCalendarBeanInfo.cachedClass == null ? (SimpleCalendarBeanInfo.cachedClass = loadClass("com.inet.report.beans.SimpleCalendar")) : SimpleCalendarBeanInfo.cachedClass);
    static Class cachedClass;

    /**
     * return a description of SimpleCalendar as an BeanDescriptor
     */
    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor bd = new BeanDescriptor(simpleCalendarClass);

        bd.setName("com.inet.report.beans.SimpleCalendar");
        bd.setDisplayName("Example calendar bean");
        bd.setShortDescription("A simple calendar showing one month " +
                "with highlighted date");

        return bd;
    }

    /**
     * return a description of SimpleCalendar's properties as an
     * array of PropertyDescriptor objects
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            // Each PropertyDescriptor needs getter and setter methods for the named property on
            // SimpleCalendar; renaming one there makes this throw IntrospectionException.
            PropertyDescriptor date = new PropertyDescriptor("date", simpleCalendarClass);
            date.setDisplayName("Date to show");

            PropertyDescriptor titleBackground = new PropertyDescriptor("titleBackground", simpleCalendarClass);
            titleBackground.setDisplayName("Background color of title");

            PropertyDescriptor titleFontColor = new PropertyDescriptor("titleFontColor", simpleCalendarClass);
            titleFontColor.setDisplayName("Font color of title");

            PropertyDescriptor selectedFontColor = new PropertyDescriptor("selectedFontColor", simpleCalendarClass);
            selectedFontColor.setDisplayName("Font color of the highlighted day");

            PropertyDescriptor selectedBackground = new PropertyDescriptor("selectedBackground", simpleCalendarClass);
            selectedBackground.setDisplayName("Background color of the highlighted day");

            PropertyDescriptor cellFontSize = new PropertyDescriptor("cellFontSize", simpleCalendarClass);
            cellFontSize.setDisplayName("Font size in pixels of the cells (days)");

            PropertyDescriptor drawGrid = new PropertyDescriptor("drawGrid", simpleCalendarClass);
            drawGrid.setDisplayName("Draw the grid");

            // The order of this array is the order in which IDEs list the properties.
            PropertyDescriptor[] rv = {
                    date,
                    titleBackground,
                    titleFontColor,
                    selectedFontColor,
                    selectedBackground,
                    cellFontSize,
                    drawGrid
            };
            return rv;
        }
        catch (IntrospectionException e) {
            // should never occur - if the properties are not defined for
            // SimpleCalendar then we cannot continue, which results
            // in a serious error
            throw new Error(e.toString());
        }
    }

    /**
     * return an image associated with the given type.
     *
     * @param iconKind one of the icon constants of the BeanInfo interface;
     * only BeanInfo.ICON_COLOR_16x16 returns an image, all others return null
     */
    public java.awt.Image getIcon(int iconKind) {
        switch (iconKind) {
            case BeanInfo.ICON_COLOR_16x16:
                // The icon is looked up relative to the SimpleCalendar class, so calendar.gif has
                // to sit in the same package as that class.
                ImageIcon i = new ImageIcon(simpleCalendarClass.getResource("calendar.gif"));
                return i.getImage();
            default:
                return null;
        }
    }

    /**
     * Turns a missing class into an Error when this class is initialized, because a BeanInfo
     * without its bean class cannot describe anything.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
