/*
 * Supplies JavaBeans introspection metadata for the PrintAction class, so bean-aware tools can
 * show it with localized texts. getBeanDescriptor names the bean and gives its display name and
 * description. getPropertyDescriptors describes copies, printerName, useColor, orientation and
 * quality, and adds a list of choices for printerName and option labels for orientation and
 * quality. Every visible string comes from ScheduleMessages, and the described class is resolved
 * once, when this class is initialized.
 */
package com.inet.report.schedule;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ArrayList;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public final class PrintActionBeanInfo extends SimpleBeanInfo {
    /**
     * Resolved by name during class initialization; if PrintAction is absent, loadClass raises
     * NoClassDefFoundError and this BeanInfo class cannot be used at all.
     */
    private static final Class printActionClass = loadClass("com.inet.report.schedule.PrintAction");

    public final BeanDescriptor getBeanDescriptor() {
        BeanDescriptor beanDescriptor = new BeanDescriptor(printActionClass);
        // Stores the fully qualified class name as the bean name; the display name and description
        // are localized texts.
        beanDescriptor.setName("com.inet.report.schedule.PrintAction");
        beanDescriptor.setDisplayName(ScheduleMessages.getMessage("printactionbeaninfo.displayname"));
        beanDescriptor.setShortDescription(ScheduleMessages.getMessage("printactionbeaninfo.shortdescription"));
        return beanDescriptor;
    }

    /**
     * Each PropertyDescriptor constructor looks up the read and write accessors on PrintAction. If
     * any of the five is missing, the IntrospectionException skips the rest and null is returned,
     * which by the BeanInfo contract makes the Introspector fall back to its own reflective
     * analysis.
     */
    public final PropertyDescriptor[] getPropertyDescriptors() {
        try {
            PropertyDescriptor propertyDescriptor = new PropertyDescriptor("copies", printActionClass);
            propertyDescriptor.setShortDescription(ScheduleMessages.getMessage("printactionbeaninfo.copies.shortdescription"));
            propertyDescriptor.setDisplayName(ScheduleMessages.getMessage("printactionbeaninfo.copies.displayname"));
            PropertyDescriptor propertyDescriptor2 = new PropertyDescriptor("printerName", printActionClass);
            propertyDescriptor2.setShortDescription(ScheduleMessages.getMessage("printactionbeaninfo.printername.shortdescription"));
            propertyDescriptor2.setDisplayName(ScheduleMessages.getMessage("printactionbeaninfo.printername.displayname"));
            ArrayList arrayList = new ArrayList();
            // The choice list for printerName starts with a localized default-printer entry,
            // followed by the name of each print service found when this method runs. It therefore
            // reflects the printers present at that moment, and with no printers it holds only the
            // default entry.
            arrayList.add(ScheduleMessages.getMessage("printactionbeaninfo.printername.default_printer"));
            // A null flavor and null attributes ask for all print services, without filtering.
            PrintService[] lookupPrintServices = PrintServiceLookup.lookupPrintServices(null, null);
            for (int i = 0; i < lookupPrintServices.length; i++) {
                arrayList.add(lookupPrintServices[i].getName());
            }
            propertyDescriptor2.setValue("defaultValues", arrayList);
            PropertyDescriptor propertyDescriptor3 = new PropertyDescriptor("useColor", printActionClass);
            propertyDescriptor3.setShortDescription(ScheduleMessages.getMessage("printactionbeaninfo.usecolor.shortdescription"));
            propertyDescriptor3.setDisplayName(ScheduleMessages.getMessage("printactionbeaninfo.usecolor.displayname"));
            PropertyDescriptor propertyDescriptor4 = new PropertyDescriptor("orientation", printActionClass);
            propertyDescriptor4.setShortDescription(ScheduleMessages.getMessage("printactionbeaninfo.orientation.shortdescription"));
            propertyDescriptor4.setDisplayName(ScheduleMessages.getMessage("printactionbeaninfo.orientation.displayname"));
            // Orientation and quality carry named attributes that map each option key to its
            // localized label for display.
            propertyDescriptor4.setValue("default", ScheduleMessages.getMessage("printactionbeaninfo.orientation.default"));
            propertyDescriptor4.setValue("portrait", ScheduleMessages.getMessage("printactionbeaninfo.orientation.portrait"));
            propertyDescriptor4.setValue("landscape", ScheduleMessages.getMessage("printactionbeaninfo.orientation.landscape"));
            PropertyDescriptor propertyDescriptor5 = new PropertyDescriptor("quality", printActionClass);
            propertyDescriptor5.setShortDescription(ScheduleMessages.getMessage("printactionbeaninfo.quality.shortdescription"));
            propertyDescriptor5.setDisplayName(ScheduleMessages.getMessage("printactionbeaninfo.quality.displayname"));
            propertyDescriptor5.setValue("normal", ScheduleMessages.getMessage("printactionbeaninfo.quality.normal"));
            propertyDescriptor5.setValue("draft", ScheduleMessages.getMessage("printactionbeaninfo.quality.draft"));
            propertyDescriptor5.setValue("high", ScheduleMessages.getMessage("printactionbeaninfo.quality.high"));
            return new PropertyDescriptor[]{propertyDescriptor, propertyDescriptor2, propertyDescriptor3, propertyDescriptor4, propertyDescriptor5};
        } catch (IntrospectionException e) {
            return null;
        }
    }

    private static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns the checked lookup failure into an Error so that it can be thrown from the
            // static field initializer.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
