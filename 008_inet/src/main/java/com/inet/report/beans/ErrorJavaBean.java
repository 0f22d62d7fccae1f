/*
 * Stands in for a bean whose class could not be loaded. It keeps that bean's properties and
 * formulas, and paints a message naming the missing class, read from the key
 * ErrorJavaBean.originalClassName and rendered as an image of the component's size.
 */
package com.inet.report.beans;

import com.inet.report.encode.ImageDecoder;

import java.awt.Component;
import java.awt.Graphics;
import java.util.Properties;

/**
 * This bean will be shown when a java bean class can't be found in the classpath
 */
public class ErrorJavaBean extends Component {
    
    /**
     * These start as empty Properties so that paint can read them before any setter runs. Passing
     * null to setProperties makes paint throw.
     */
    private Properties properties = new Properties();
    private Properties formulas   = new Properties();
	
	public void setProperties(Properties properties) {
	    this.properties = properties;
	}
	public Properties getProperties() {
	    return properties;
	}
	public void setFormulas(Properties formulas) {
	    this.formulas = formulas;
	}
	public Properties getFormulas() {
	    return formulas;
	}
	/**
	 * @see java.awt.Component#paint( java.awt.Graphics )
	 */
	public void paint(Graphics g) {
	    String originalClassName = properties.getProperty("ErrorJavaBean.originalClassName");
	    String text;
	    
	    // When the key is absent, the message names the class as unknown.
	    if(originalClassName != null) {
	        text = "The java bean \"" + originalClassName + "\" could not be found in classpath";
	    } else {
	        text = "The java bean \"unknown\" could not be found in classpath";
	    }
	    java.awt.Image image = ImageDecoder.createImage(text, getWidth(), getHeight());
		g.drawImage(image, 0, 0, getWidth(), getHeight(), 0, 0, getWidth(), getHeight(),this);
	}
}
