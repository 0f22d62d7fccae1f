/*
 * Supplies JavaBeans metadata for FtpAction: a bean descriptor with translated name and
 * description, and property descriptors for server, port, userName and password followed by those
 * the Introspector reports for FileAction. Both classes are loaded by name on first use and kept
 * in static cache fields. A failing introspection is swallowed, so callers then get only the
 * descriptors added before the failure.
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
 * A BeanInfo class that describes the properties of the FtpAction which are shown in the
 * configuration panel: server, port, user name, password and the properties of the FileAction.
 */
public final class FtpActionBeanInfo extends SimpleBeanInfo {

  /**
   * The cache field is still null during static initialization, so loadClass always runs here; if
   * FtpAction is missing, the thrown error makes this class fail to initialize.
   */
  private final static Class ftpActionClass = FtpActionBeanInfo.ftpActionClassCache != null ? FtpActionBeanInfo.ftpActionClassCache : ( FtpActionBeanInfo.ftpActionClassCache = loadClass( "com.inet.report.schedule.FtpAction" ) );
  static Class ftpActionClassCache;
  static Class fileActionClassCache;

  public final BeanDescriptor getBeanDescriptor() {
    BeanDescriptor beandescr = new BeanDescriptor( ftpActionClass );
    // Overrides the simple class name that BeanDescriptor uses by default with the fully qualified
    // name.
    beandescr.setName( "com.inet.report.schedule.FtpAction" );
    beandescr.setDisplayName( ScheduleUtils.translate( "ftpactionbeaninfo.displayname" ) );
    beandescr.setShortDescription( ScheduleUtils.translate( "ftpactionbeaninfo.shortdescription" ) );
    return beandescr;
  }

  public final PropertyDescriptor[] getPropertyDescriptors() {
    ArrayList propertydescriptors = new ArrayList();
    try {
      PropertyDescriptor beanprop;

      beanprop = new PropertyDescriptor( "server", ftpActionClass );
      beanprop.setShortDescription( ScheduleUtils.translate( "ftpactionbeaninfo.server.shortdescription" ) );
      beanprop.setDisplayName( ScheduleUtils.translate( "ftpactionbeaninfo.server.displayname" ) );

      PropertyDescriptor beanprop2;
      beanprop2 = new PropertyDescriptor( "port", ftpActionClass );
      beanprop2.setShortDescription( ScheduleUtils.translate( "ftpactionbeaninfo.port.shortdescription" ) );
      beanprop2.setDisplayName( ScheduleUtils.translate( "ftpactionbeaninfo.port.displayname" ) );

      PropertyDescriptor beanprop3;
      beanprop3 = new PropertyDescriptor( "userName", ftpActionClass );
      beanprop3.setShortDescription( ScheduleUtils.translate( "ftpactionbeaninfo.userName.shortdescription" ) );
      beanprop3.setDisplayName( ScheduleUtils.translate( "ftpactionbeaninfo.userName.displayname" ) );

      PropertyDescriptor beanprop4;
      beanprop4 = new PropertyDescriptor( "password", ftpActionClass );
      beanprop4.setShortDescription( ScheduleUtils.translate( "ftpactionbeaninfo.password.shortdescription" ) );
      beanprop4.setDisplayName( ScheduleUtils.translate( "ftpactionbeaninfo.password.displayname" ) );

      // The four descriptors are added only after all of them were built, so if any constructor
      // throws IntrospectionException, none of them is returned.
      propertydescriptors.add( beanprop );
      propertydescriptors.add( beanprop2 );
      propertydescriptors.add( beanprop3 );
      propertydescriptors.add( beanprop4 );
      
      // add properties of the parent
      Class clazz = fileActionClassCache != null ? fileActionClassCache : ( fileActionClassCache = loadClass( "com.inet.report.schedule.FileAction" ) );
      // Descriptors from FileAction are appended unfiltered after the four above, so a name that
      // appears in both lists is returned twice.
      BeanInfo parentInfo = Introspector.getBeanInfo( clazz );
      if ( parentInfo != null ) {
        PropertyDescriptor[] parentProperties = parentInfo.getPropertyDescriptors();
        if ( parentProperties != null ) {
          for ( int i = 0; i < parentProperties.length; i++ ) {
            propertydescriptors.add( parentProperties[i] );
          }
        }
      }
    } catch ( IntrospectionException ex ) {
      //do nothing
    }
    PropertyDescriptor[] property = new PropertyDescriptor[propertydescriptors.size()];
    // The presized array receives the elements, giving an empty array when introspection failed
    // before any add.
    return (PropertyDescriptor[])propertydescriptors.toArray( property );
  }

  private static Class loadClass( String name ) {
    try {
      return Class.forName( name );
    } catch ( ClassNotFoundException e ) {
      // Converting to an Error means the IntrospectionException handler in getPropertyDescriptors
      // does not catch a missing class.
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }

}
