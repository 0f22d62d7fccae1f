/*
 * Describes PrintAction to the java.beans introspection classes: a bean descriptor with a
 * localized name and description, and descriptors for five properties (copies, printerName,
 * useColor, orientation, quality) with localized labels. The printerName descriptor carries a list
 * of selectable names, made of a localized default-printer entry followed by the name of every
 * print service installed when the method runs. The orientation and quality descriptors carry
 * named attributes holding localized labels for their choices.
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
 * Bean information for PrintAction, used by the java.beans classes.
 * 
 */
public final class PrintActionBeanInfo extends SimpleBeanInfo {

    private static final Class beanClass = PrintAction.class;

    /*
     * (non-Javadoc)
     * @see java.beans.BeanInfo#getBeanDescriptor()
     */
    @Override
    public BeanDescriptor getBeanDescriptor() {
        // A new descriptor is built on every call, so the localized texts reflect the locale in
        // effect at that moment.
        BeanDescriptor bd = new BeanDescriptor(beanClass);
        bd.setName("com.inet.report.schedule.PrintAction"); //$NON-NLS-1$
        bd.setDisplayName(ScheduleUtils.localize("printactionbeaninfo.displayname")); //$NON-NLS-1$
        bd.setShortDescription(ScheduleUtils.localize("printactionbeaninfo.shortdescription")); //$NON-NLS-1$
        return bd;
    }

    /*
     * (non-Javadoc)
     * @see java.beans.BeanInfo#getPropertyDescriptors()
     */
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        // Each PropertyDescriptor constructor looks up matching getter and setter methods on
        // PrintAction, such as getCopies and setCopies, and throws IntrospectionException if they
        // are not found.
        try {
            // create 'copies' property
            PropertyDescriptor pdc = new PropertyDescriptor("copies", beanClass); //$NON-NLS-1$
            pdc.setShortDescription(ScheduleUtils.localize("printactionbeaninfo.copies.shortdescription")); //$NON-NLS-1$
            pdc.setDisplayName(ScheduleUtils.localize("printactionbeaninfo.copies.displayname")); //$NON-NLS-1$

            PropertyDescriptor pdn = new PropertyDescriptor("printerName", beanClass); //$NON-NLS-1$
            pdn.setShortDescription(ScheduleUtils.localize("printactionbeaninfo.printername.shortdescription")); //$NON-NLS-1$
            pdn.setDisplayName(ScheduleUtils.localize("printactionbeaninfo.printername.displayname")); //$NON-NLS-1$
            ArrayList values = new ArrayList();
            // fill the list of possible values, starting with the default printer entry
            values.add(ScheduleUtils.localize("printactionbeaninfo.printername.default_printer")); //$NON-NLS-1$
            // Passing null for both the flavor and the attributes asks for all installed services,
            // so the list is rebuilt from the printers present at each call.
            PrintService[] availablePrintService = PrintServiceLookup.lookupPrintServices(null, null);
            for (int i = 0; i < availablePrintService.length; ++i) {
                values.add(availablePrintService[i].getName());
            }
            // The list is stored under the key "defaultValues", for whatever component reads this
            // descriptor's attributes.
            pdn.setValue("defaultValues", values);

            PropertyDescriptor pdc2 = new PropertyDescriptor("useColor", beanClass); //$NON-NLS-1$
            pdc2.setShortDescription(ScheduleUtils.localize("printactionbeaninfo.usecolor.shortdescription")); //$NON-NLS-1$
            pdc2.setDisplayName(ScheduleUtils.localize("printactionbeaninfo.usecolor.displayname")); //$NON-NLS-1$

            PropertyDescriptor pdc3 = new PropertyDescriptor("orientation", beanClass); //$NON-NLS-1$
            pdc3.setShortDescription(ScheduleUtils.localize("printactionbeaninfo.orientation.shortdescription")); //$NON-NLS-1$
            pdc3.setDisplayName(ScheduleUtils.localize("printactionbeaninfo.orientation.displayname")); //$NON-NLS-1$

            pdc3.setValue("default", ScheduleUtils.localize("printactionbeaninfo.orientation.default")); //$NON-NLS-1$ //$NON-NLS-2$
            pdc3.setValue("portrait", ScheduleUtils.localize("printactionbeaninfo.orientation.portrait")); //$NON-NLS-1$ //$NON-NLS-2$
            pdc3.setValue("landscape", ScheduleUtils.localize("printactionbeaninfo.orientation.landscape")); //$NON-NLS-1$ //$NON-NLS-2$

            PropertyDescriptor pdc4 = new PropertyDescriptor("quality", beanClass); //$NON-NLS-1$
            pdc4.setShortDescription(ScheduleUtils.localize("printactionbeaninfo.quality.shortdescription")); //$NON-NLS-1$
            pdc4.setDisplayName(ScheduleUtils.localize("printactionbeaninfo.quality.displayname")); //$NON-NLS-1$

            pdc4.setValue("normal", ScheduleUtils.localize("printactionbeaninfo.quality.normal")); //$NON-NLS-1$ //$NON-NLS-2$
            pdc4.setValue("draft", ScheduleUtils.localize("printactionbeaninfo.quality.draft")); //$NON-NLS-1$ //$NON-NLS-2$
            pdc4.setValue("high", ScheduleUtils.localize("printactionbeaninfo.quality.high")); //$NON-NLS-1$ //$NON-NLS-2$

            // One failing descriptor aborts the whole array, because every constructor call sits
            // in the same try block.
            return new PropertyDescriptor[] { pdc, pdn, pdc2, pdc3, pdc4 };
        } catch (IntrospectionException ie) {
        }
        // Reached only when an IntrospectionException was caught, in which case no descriptors are
        // returned.
        return null;
    }
    
}
