package com.inet.report.beans;

import com.inet.report.encode.DecoderFactory;

import java.awt.Component;
import java.awt.Graphics;
import java.util.Properties;

/**
 * Component that is used to signal any kind of errors by the creation
 * of Java beans.<br>
 * The constant {@link #ORIGINAL_CLASS} can be used in the property set
 * to get the original classname.<br>
 * Formulas and some custom properties are also available.
 */
public class ErrorJavaBean extends Component
{
  /** Property name of the original classname. */
  public static final String ORIGINAL_CLASS = "ErrorJavaBean.originalClassName";

  /** Class name of this Bean. */
  public static final String CLASS_NAME = ErrorJavaBean.class.getName();


  /** Property name of the not used custom properties. */
  public static final String PROPERTIES = "properties";

  /** Property name of the not used formulas. */
  public static final String FORMULAS = "formulas";

  /** The not used custom properties. */
  private Properties properties = new Properties();

  /** The not used formulas. */
  private Properties formulas = new Properties();


  /**
   * Set the not used custom properties by ErrorJavaBean.java
   * @param properties The not used custom properties
   */
  public void setProperties(Properties properties)
  {
    // A null passed here makes paint throw a NullPointerException, because paint reads the
    // properties without a check.
    this.properties = properties;
  }


  /**
   * Returns the not used custom properties by ErrorJavaBean.java
   * @return the not used custom properties
   */
  public Properties getProperties()
  {
    return properties;
  }


  /**
   * Set the not used formulas by ErrorJavaBean.java
   * @param formulas The not used formulas
   */
  public void setFormulas(Properties formulas)
  {
    this.formulas = formulas;
  }


  /**
   * Returns the not used formulas by ErrorJavaBean.java
   * @return the not used formulas
   */
  public Properties getFormulas()
  {
    return formulas;
  }

  /* (non-Javadoc)
   * @see java.awt.Component#paint(java.awt.Graphics)
   */
  @Override
  public void paint(Graphics g)
  {
    String msg;
    // Whoever creates the bean fills this property with the class that failed to load; when it is
    // absent, "unknown" is shown instead.
    String tmp = properties.getProperty(ORIGINAL_CLASS);
    if (tmp != null)
    {
      msg = "The java bean \"" + tmp + "\" could not be found in classpath";
    }
    else
    {
      msg = "The java bean \"unknown\" could not be found in classpath";
    }
    // The error image is created at the component's current size on every paint.
    java.awt.Image img = DecoderFactory.getErrorImage(msg, getWidth(), getHeight());

    // The image is drawn 1:1 from its top left, clipped to the component's width and height.
    g.drawImage(img, 0, 0, getWidth(), getHeight(), 0, 0, getWidth(), getHeight(), this);
  }

}
