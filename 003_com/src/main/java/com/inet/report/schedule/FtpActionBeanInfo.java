/*
 * Supplies JavaBeans metadata for FtpAction, describing its own four properties server, port,
 * userName and password. It then appends the properties of its superclass FileAction. It gets
 * those through Introspector.getBeanInfo(FileAction.class), which picks up FileActionBeanInfo, so
 * the four FileAction properties follow the four FTP ones. Labels and descriptions come from
 * Messages.getMsg by key.
 */
package com.inet.report.schedule;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ArrayList;

public final class FtpActionBeanInfo extends SimpleBeanInfo {

	private static final Class beanClass = FtpAction.class;
	
	/**
	 * @see BeanInfo#getBeanDescriptor()
	 */
	@Override
	public BeanDescriptor getBeanDescriptor() {
		BeanDescriptor descriptor = new BeanDescriptor(beanClass);
		descriptor.setName("com.inet.report.schedule.FtpAction");
		descriptor.setDisplayName(Messages.getMsg("ftpactionbeaninfo.displayname"));
		descriptor.setShortDescription(Messages.getMsg("ftpactionbeaninfo.shortdescription"));
		return descriptor;
	}

	/**
	 * @see BeanInfo#getPropertyDescriptors()
	 */
	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		// Collected in a list so that whatever was added before an IntrospectionException is still
		// returned; for example, if the superclass lookup fails, the four FTP descriptors come
		// back alone.
		final ArrayList<PropertyDescriptor> descriptors = new ArrayList<PropertyDescriptor>();
		try {
			final PropertyDescriptor server = new PropertyDescriptor("server", beanClass);
			server.setShortDescription(Messages.getMsg("ftpactionbeaninfo.server.shortdescription"));
			server.setDisplayName(Messages.getMsg("ftpactionbeaninfo.server.displayname"));

			final PropertyDescriptor port = new PropertyDescriptor("port", beanClass);
			port.setShortDescription(Messages.getMsg("ftpactionbeaninfo.port.shortdescription"));
			port.setDisplayName(Messages.getMsg("ftpactionbeaninfo.port.displayname"));

			final PropertyDescriptor userName= new PropertyDescriptor("userName", beanClass);
			userName.setShortDescription(Messages.getMsg("ftpactionbeaninfo.userName.shortdescription"));
			userName.setDisplayName(Messages.getMsg("ftpactionbeaninfo.userName.displayname"));

			final PropertyDescriptor password= new PropertyDescriptor("password", beanClass);
			password.setShortDescription(Messages.getMsg("ftpactionbeaninfo.password.shortdescription"));
			password.setDisplayName(Messages.getMsg("ftpactionbeaninfo.password.displayname"));

			descriptors.add(server);
			descriptors.add(port);
			descriptors.add(userName);
			descriptors.add(password);

			// The introspector finds FileActionBeanInfo by its name, so this returns path,
			// appendDate, appendTime and dateFormat as that class defines them.
			BeanInfo superBeanInfo = Introspector.getBeanInfo(FileAction.class);
			if (superBeanInfo != null) {
				PropertyDescriptor[] propertyDescriptors = superBeanInfo.getPropertyDescriptors();
				// FileActionBeanInfo returns null when its own descriptors fail, so this guard
				// makes the superclass part empty in that case.
				if (propertyDescriptors != null) {
					for (int i = 0; i < propertyDescriptors.length; i++) {
						descriptors.add(propertyDescriptors[i]);
					}
				}
			}

		} catch (IntrospectionException e) {
			// nothing
		}
		// Never null: at worst an empty array when one of the first four descriptors could not be
		// built.
		return descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
	}
}
