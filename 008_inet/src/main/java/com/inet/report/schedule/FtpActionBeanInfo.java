/*
 * Supplies JavaBeans metadata for FtpAction. The four FTP connection properties (server, port,
 * userName and password) are described first. After them come whatever property descriptors the
 * Introspector reports for FileAction, the superclass, so path and date settings appear after the
 * connection settings. Unlike the other bean infos, failures never produce null: the method
 * returns the descriptors collected so far.
 */
package com.inet.report.schedule;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ArrayList;

/**
 * This class provides the bean descriptions for the action property.
 */
public final class FtpActionBeanInfo extends SimpleBeanInfo {

    /**
     * The four FTP descriptors bind to this class; the inherited ones come from the separate
     * FileAction lookup below.
     */
    private static final Class ftpActionClass = FtpAction.class;

    /* (non-Javadoc)
     * @see java.beans.BeanInfo#getBeanDescriptor()
     */
    @Override
    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor beanDescriptor = new BeanDescriptor( ftpActionClass );
        beanDescriptor.setName( "com.inet.report.schedule.FtpAction" );
        beanDescriptor.setDisplayName( ScheduleUtils.localize( "ftpactionbeaninfo.displayname" ) );
        beanDescriptor.setShortDescription( ScheduleUtils.localize( "ftpactionbeaninfo.shortdescription" ) );
        return beanDescriptor;
    }

    /* (non-Javadoc)
     * @see java.beans.BeanInfo#getPropertyDescriptors()
     */
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        // A growable list is used because the number of inherited descriptors is only known after
        // the Introspector call.
        ArrayList desc = new ArrayList();
        try {
            PropertyDescriptor desc1 = new PropertyDescriptor("server", ftpActionClass);
            desc1.setShortDescription(ScheduleUtils.localize("ftpactionbeaninfo.server.shortdescription"));
            desc1.setDisplayName(ScheduleUtils.localize("ftpactionbeaninfo.server.displayname"));

            PropertyDescriptor desc2 = new PropertyDescriptor("port", ftpActionClass);
            desc2.setShortDescription(ScheduleUtils.localize("ftpactionbeaninfo.port.shortdescription"));
            desc2.setDisplayName(ScheduleUtils.localize("ftpactionbeaninfo.port.displayname"));

            PropertyDescriptor desc3 = new PropertyDescriptor("userName", ftpActionClass);
            desc3.setShortDescription(ScheduleUtils.localize("ftpactionbeaninfo.userName.shortdescription"));
            desc3.setDisplayName(ScheduleUtils.localize("ftpactionbeaninfo.userName.displayname"));

            PropertyDescriptor desc4 = new PropertyDescriptor("password", ftpActionClass);
            desc4.setShortDescription(ScheduleUtils.localize("ftpactionbeaninfo.password.shortdescription"));
            desc4.setDisplayName(ScheduleUtils.localize("ftpactionbeaninfo.password.displayname"));

            // The adds happen only after all four descriptors are built. If any constructor
            // throws, none of the four are added and the result can be an empty array.
            desc.add(desc1);
            desc.add(desc2);
            desc.add(desc3);
            desc.add(desc4);

            // The file action properties.
            BeanInfo bi = Introspector.getBeanInfo( FileAction.class );
            // These checks keep a missing BeanInfo or descriptor array from causing a
            // NullPointerException; in that case only the four FTP entries are returned.
            if( bi != null ) {
                PropertyDescriptor[] pds = bi.getPropertyDescriptors();
                if( pds != null ) {
                    for( int i = 0; i < pds.length; i++ ) {
                        desc.add( pds[i] );
                    }
                }
            }
        } catch (IntrospectionException ex) {
            // ignore
        }
        // The result is never null. For example, if getBeanInfo throws after the four adds, the
        // method returns just those four descriptors.
        return (PropertyDescriptor[])desc.toArray( new PropertyDescriptor[desc.size()] );
    }

}
