/*
 * Describes PrintAction's settings to a JavaBeans property editor through a bean descriptor with a
 * localized name and description, plus five property descriptors in a fixed order. The printer
 * name property gets a choice list: a localized default-printer label, followed by the name of
 * every print service found at the time of the call. PrintAction.setPrinterName turns that label
 * back into null. Orientation and quality each attach localized labels for their three choices
 * under fixed keys.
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
 * BeanInfo class for {@link PrintAction}. Sets some constraints and information about the properties.
 */
public final class PrintActionBeanInfo extends SimpleBeanInfo {

    /** The class for the PrintAction. */
    private static final Class printActionClass = PrintAction.class;

    /**
     * {@inheritDoc}
     */
    @Override
    public BeanDescriptor getBeanDescriptor() {
        // A new descriptor is built on every call, with texts read from Messages at that moment.
        BeanDescriptor ret = new BeanDescriptor( printActionClass );
        ret.setName( "com.inet.report.schedule.PrintAction" );
        ret.setDisplayName( Messages.getMsg( "printactionbeaninfo.displayname" ) );
        ret.setShortDescription( Messages.getMsg( "printactionbeaninfo.shortdescription" ) );
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            // Each PropertyDescriptor constructor looks up the matching getter and setter on
            // PrintAction by name. If either is missing it throws IntrospectionException, which
            // ends the whole method.
            PropertyDescriptor copies = new PropertyDescriptor( "copies", printActionClass );
            copies.setShortDescription( Messages.getMsg( "printactionbeaninfo.copies.shortdescription" ) );
            copies.setDisplayName( Messages.getMsg( "printactionbeaninfo.copies.displayname" ) );
            PropertyDescriptor printerName = new PropertyDescriptor( "printerName", printActionClass );
            printerName.setShortDescription( Messages.getMsg( "printactionbeaninfo.printername.shortdescription" ) );
            printerName.setDisplayName( Messages.getMsg( "printactionbeaninfo.printername.displayname" ) );
            ArrayList list = new ArrayList();
            list.add( Messages.getMsg( "printactionbeaninfo.printername.default_printer" ) );
            // Printers are looked up on every call; with none installed, the list holds only the
            // default label.
            PrintService[] services = PrintServiceLookup.lookupPrintServices( null, null );
            for ( int i = 0; i < services.length; i++ ) {
                list.add( services[i].getName() );
            }
            printerName.setValue( "defaultValues", list );
            PropertyDescriptor useColor = new PropertyDescriptor( "useColor", printActionClass );
            useColor.setShortDescription( Messages.getMsg( "printactionbeaninfo.usecolor.shortdescription" ) );
            useColor.setDisplayName( Messages.getMsg( "printactionbeaninfo.usecolor.displayname" ) );
            PropertyDescriptor orientation = new PropertyDescriptor( "orientation", printActionClass );
            orientation.setShortDescription( Messages.getMsg( "printactionbeaninfo.orientation.shortdescription" ) );
            orientation.setDisplayName( Messages.getMsg( "printactionbeaninfo.orientation.displayname" ) );
            // Only display labels are attached here, while the numbers stored stay those of
            // PrintAction's ORIENTATION constants.
            orientation.setValue( "default", Messages.getMsg( "printactionbeaninfo.orientation.default" ) );
            orientation.setValue( "portrait", Messages.getMsg( "printactionbeaninfo.orientation.portrait" ) );
            orientation.setValue( "landscape", Messages.getMsg( "printactionbeaninfo.orientation.landscape" ) );
            PropertyDescriptor quality = new PropertyDescriptor( "quality", printActionClass );
            quality.setShortDescription( Messages.getMsg( "printactionbeaninfo.quality.shortdescription" ) );
            quality.setDisplayName( Messages.getMsg( "printactionbeaninfo.quality.displayname" ) );
            quality.setValue( "normal", Messages.getMsg( "printactionbeaninfo.quality.normal" ) );
            quality.setValue( "draft", Messages.getMsg( "printactionbeaninfo.quality.draft" ) );
            quality.setValue( "high", Messages.getMsg( "printactionbeaninfo.quality.high" ) );
            // Callers receive the properties in the order of this array.
            PropertyDescriptor[] ret = { copies, printerName, useColor, orientation, quality };
            return ret;
        } catch (IntrospectionException e) {
            // Under the BeanInfo contract a null array means no explicit descriptors, so the
            // Introspector falls back to analysing PrintAction by reflection.
            return null;
        }
    }

}
