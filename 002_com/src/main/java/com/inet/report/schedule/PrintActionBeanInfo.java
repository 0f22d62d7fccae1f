/*
 * Describes PrintAction to JavaBeans introspection: a localized bean name and description, plus
 * property descriptors for copies, printerName, useColor, orientation and quality. Every
 * descriptor gets localized display names through ScheduleUtils.getMsg. printerName also carries a
 * list of choices made of a localized default-printer label followed by the names of the installed
 * print services. PrintAction.setPrinterName maps that label back to null.
 */
package com.inet.report.schedule;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ArrayList;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * This class is a BeanInfo class for use with the PrintAction class.
 */
public final class PrintActionBeanInfo extends SimpleBeanInfo {

    /**
     * All descriptors are built against this class, so each named property needs a matching getter
     * and setter in PrintAction.
     */
    private static final Class beanClass = PrintAction.class;

    /**
     * Returns the bean descriptor using the getMsg() method to obtain internationalized strings for
     * its display name and for its short description.
     * 
     * @return the bean descriptor with both a display name and short description
     */
    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor bd = new BeanDescriptor(beanClass);

        // Sets the descriptor name to the fully qualified class name rather than the short name
        // BeanDescriptor derives by default.
        bd.setName("com.inet.report.schedule.PrintAction");
        bd.setDisplayName(ScheduleUtils.getMsg("printactionbeaninfo.displayname"));
        bd.setShortDescription(ScheduleUtils.getMsg("printactionbeaninfo.shortdescription"));

        return bd;
    }

    /**
     * Describes all properties of the PrintAction class.
     * 
     * @return the property descriptors for the PrintAction class
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {

            // PropertyDescriptor(name, class) looks up the getter and setter by reflection and
            // throws IntrospectionException when either is missing.
            PropertyDescriptor copies = new PropertyDescriptor("copies", beanClass);
            copies.setShortDescription(ScheduleUtils.getMsg("printactionbeaninfo.copies.shortdescription"));

            copies.setDisplayName(ScheduleUtils.getMsg("printactionbeaninfo.copies.displayname"));

            PropertyDescriptor printerName = new PropertyDescriptor("printerName", beanClass);
            printerName.setShortDescription(ScheduleUtils.getMsg("printactionbeaninfo.printername.shortdescription"));
            printerName.setDisplayName(ScheduleUtils.getMsg("printactionbeaninfo.printername.displayname"));

            // lookup printer names so they can be selected
            ArrayList defaultValues = new ArrayList();
            // This label must stay identical to the one setPrinterName compares against, or
            // choosing it would store the label as a literal printer name.
            defaultValues.add(ScheduleUtils.getMsg("printactionbeaninfo.printername.default_printer"));

            // The service list is fetched again on each call, so the choices reflect the printers
            // installed at that moment and may hold duplicate names.
            PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
            for (int i = 0; i < printServices.length; i++) {
                defaultValues.add(printServices[i].getName());
            }

            // Attached as a named attribute of the descriptor under the key "defaultValues", for
            // editors that read it from the descriptor.
            printerName.setValue("defaultValues", defaultValues);

            PropertyDescriptor useColor = new PropertyDescriptor("useColor", beanClass);
            useColor.setShortDescription(ScheduleUtils.getMsg("printactionbeaninfo.usecolor.shortdescription"));
            useColor.setDisplayName(ScheduleUtils.getMsg("printactionbeaninfo.usecolor.displayname"));

            PropertyDescriptor orientation = new PropertyDescriptor("orientation", beanClass);
            orientation.setShortDescription(ScheduleUtils.getMsg("printactionbeaninfo.orientation.shortdescription"));
            orientation.setDisplayName(ScheduleUtils.getMsg("printactionbeaninfo.orientation.displayname"));
            // Localized labels for the three orientation choices, stored as named attributes under
            // the keys "default", "portrait" and "landscape".
            orientation.setValue("default", ScheduleUtils.getMsg("printactionbeaninfo.orientation.default"));
            orientation.setValue("portrait", ScheduleUtils.getMsg("printactionbeaninfo.orientation.portrait"));
            orientation.setValue("landscape", ScheduleUtils.getMsg("printactionbeaninfo.orientation.landscape"));

            PropertyDescriptor quality = new PropertyDescriptor("quality", beanClass);
            quality.setShortDescription(ScheduleUtils.getMsg("printactionbeaninfo.quality.shortdescription"));
            quality.setDisplayName(ScheduleUtils.getMsg("printactionbeaninfo.quality.displayname"));
            // Localized labels for the quality choices, stored under the keys "normal", "draft"
            // and "high".
            quality.setValue("normal", ScheduleUtils.getMsg("printactionbeaninfo.quality.normal"));
            quality.setValue("draft", ScheduleUtils.getMsg("printactionbeaninfo.quality.draft"));
            quality.setValue("high", ScheduleUtils.getMsg("printactionbeaninfo.quality.high"));

            PropertyDescriptor[] rv = new PropertyDescriptor[] {copies, printerName, useColor, orientation, quality};

            return rv;
        } catch (IntrospectionException ex) {
            // A null result tells the Introspector to fall back to reflection-based discovery of
            // the properties, losing the localized names and printer choices.
            return null;
        }
    }

}
