/*
 * Publishes JavaBeans metadata for the scheduler's e-mail action so an IDE can show and edit it.
 * The class object for EmailAction is resolved once, when this class is initialized, and shared by
 * both descriptor methods. getBeanDescriptor supplies the action's name and texts, and
 * getPropertyDescriptors supplies seven editable properties. Every label and description is looked
 * up by key through ScheduleUtil.getText.
 */
package com.inet.report.schedule;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Describes those attributes used by the IDE to show and enable editing the mail 
 * action.
 *
 * @see com.inet.report.schedule.EmailAction for class details
 */
public final class EmailActionBeanInfo extends SimpleBeanInfo {

    /**
     * When this initializer runs, loadedClass still holds its default null, so the ternary always
     * calls loadClass and stores the result in loadedClass as well as in beanClass. If EmailAction
     * cannot be found, the error surfaces on first use of this BeanInfo.
     */
    private static final Class beanClass = ((EmailActionBeanInfo.loadedClass == null)
             ? (EmailActionBeanInfo.loadedClass = loadClass("com.inet.report.schedule.EmailAction"))
             : EmailActionBeanInfo.loadedClass);
    /**
     * Package-visible cache of the class object, filled as a side effect of the beanClass
     * initializer above.
     */
    static Class loadedClass;

    /**
     * Describe this scheduler object.
     *
     * @return the description
     */
    public final BeanDescriptor getBeanDescriptor() {
        // A new descriptor is built on each call, so callers never share or alter one instance.
        BeanDescriptor beanDescriptor = new BeanDescriptor(beanClass);

        // Overrides the default descriptor name, which would be the simple class name, with the
        // fully qualified name.
        beanDescriptor.setName("com.inet.report.schedule.EmailAction");
        beanDescriptor.setDisplayName(
            ScheduleUtil.getText("emailactionbeaninfo.displayname"));
        beanDescriptor.setShortDescription(
            ScheduleUtil.getText("emailactionbeaninfo.shortdescription"));

        return beanDescriptor;
    }

    /**
     * Describe the attributes of the mail action which are used by the ide to retrieve the
     * labels and descriptions.
     *
     * @return the attributes
     */
    public final PropertyDescriptor[] getPropertyDescriptors() {
        try {
            // This constructor looks up the property's accessors on EmailAction, so each name here
            // must match a getter and setter there or IntrospectionException is thrown.
            PropertyDescriptor to = new PropertyDescriptor("to", beanClass);

            to.setShortDescription(
                ScheduleUtil.getText("emailactionbeaninfo.to.shortdescription"));
            to.setDisplayName(
                ScheduleUtil.getText("emailactionbeaninfo.to.displayname"));

            PropertyDescriptor bc = new PropertyDescriptor("bc", beanClass);

            bc.setShortDescription(
                ScheduleUtil.getText("emailactionbeaninfo.bc.shortdescription"));
            bc.setDisplayName(
                ScheduleUtil.getText("emailactionbeaninfo.bc.displayname"));

            PropertyDescriptor cc = new PropertyDescriptor("cc", beanClass);

            cc.setShortDescription(
                ScheduleUtil.getText("emailactionbeaninfo.cc.shortdescription"));
            cc.setDisplayName(
                ScheduleUtil.getText("emailactionbeaninfo.cc.displayname"));

            PropertyDescriptor subject = new PropertyDescriptor("subject",
                    beanClass);

            subject.setShortDescription(
                ScheduleUtil.getText("emailactionbeaninfo.subject.shortdescription"));
            subject.setDisplayName(
                ScheduleUtil.getText("emailactionbeaninfo.subject.displayname"));

            PropertyDescriptor message = new PropertyDescriptor("message",
                    beanClass);

            message.setShortDescription(
                ScheduleUtil.getText("emailactionbeaninfo.message.shortdescription"));
            message.setDisplayName(
                ScheduleUtil.getText("emailactionbeaninfo.message.displayname"));

            PropertyDescriptor attachReport = new PropertyDescriptor("attachReport",
                    beanClass);

            attachReport.setShortDescription(
                ScheduleUtil.getText("emailactionbeaninfo.attachreport.shortdescription"));
            attachReport.setDisplayName(
                ScheduleUtil.getText("emailactionbeaninfo.attachreport.displayname"));

            PropertyDescriptor zipAttachment = new PropertyDescriptor("zipAttachment",
                    beanClass);

            zipAttachment.setShortDescription(
                ScheduleUtil.getText("emailactionbeaninfo.zipattachment.shortdescription"));
            zipAttachment.setDisplayName(
                ScheduleUtil.getText("emailactionbeaninfo.zipattachment.displayname"));

            // The array holds exactly the seven descriptors built above, each with its texts
            // already set.
            PropertyDescriptor[] propertyDescriptors = new PropertyDescriptor[] {
                    to, bc, cc, subject, message, attachReport, zipAttachment
                };

            return propertyDescriptors;
        } catch (IntrospectionException e) {
            // Any single property that fails introspection discards all seven, and null tells the
            // Introspector to analyse the bean automatically instead.
            return null;
        }
    }

    /**
     * Converts the checked ClassNotFoundException into a NoClassDefFoundError so it can be thrown
     * from a static field initializer, keeping the original message.
     */
    private static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException point) {
            throw new NoClassDefFoundError(point.getMessage());
        }
    }
}
