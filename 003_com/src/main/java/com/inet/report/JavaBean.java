package com.inet.report;

import com.inet.lib.list.StringList;
import com.inet.report.formula.FormulaCalendar;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;
import com.inet.report.renderer.BorderUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.image.ImageObserver;
import java.beans.BeanDescriptor;
import java.beans.Beans;
import java.beans.Customizer;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.swing.JComponent;

import org.xml.sax.Attributes;

/**
 * An element for a JavaBean. When set as a bean class an instance of this
 * bean will be created and drawn at the elements position.<br>
 * Properties can be set to the bean element either as a value or as a
 * formula field.<br>
 * <br>
 * The internally used bean instance only supports GUI component beans.
 */
@SuppressWarnings("unchecked")
public class JavaBean extends AbstractFontElement implements HyperlinkProperties {

    /**
     * Prefix for java beans introduced for formula language
     */
    private static String beanFormulaPrefix = "jbf_";

    /**
     * Class types supported by crystal clear
     */
    private static Class[] supportedTypes = new Class[] { String.class, Boolean.class, Byte.class, Character.class,
                                                         Short.class, Integer.class, Long.class, Float.class,
                                                         Double.class, java.math.BigInteger.class,
                                                         java.math.BigDecimal.class, URL.class, Color.class, boolean.class,
                                                         byte.class, char.class, short.class, int.class, long.class,
                                                         float.class, double.class, Date.class, java.sql.Date.class, Time.class,
                                                         Timestamp.class,byte[].class };

    /**
     * Store properties with that name as a String, this is necessary for
     * properties with an attached property editor to ensure the original string
     * is reloaded
     */
    private static final String SPECIAL_STRING_PREFIX = ".string";

    /**
     * Format used to convert dates to and from strings
     */
    private static DateFormat dateFormat = DateFormat.getDateTimeInstance( DateFormat.FULL, DateFormat.FULL, Locale.US );

    /**
     * The bean instance used at design time.
     */
    private transient Component designComponent;

    /**
     * The bean instance used at runtime.
     */
    private transient Component runtimeComponent;

    /**
     * Customizer for property bean
     */
    private transient Customizer customizer;

    /**
     * Bean class name
     */
    private String beanClassName;

    /**
     * Holds all set bean properties
     */
    private final HashMap properties = new HashMap();

    /**
     * paint element to image before painting the image
     */
    private boolean paintToImage = false;

    /**
     * Scale factor of the bean component
     */
    private double scale = 1;

    /**
     * Formula for the scale factor of the bean component
     */
    private FormulaField scaleFormula;

    static {
        defaultValues.put( 1304, new Double( 1.0 ) );
    }

    /**
     * avoid logging all warnings for each class only one.
     */
    private static StringList loggedErrors = new StringList();

    /**
     * Default Constructor.
     */
    JavaBean( EngineContext context, Section parent ) {
        super( 68, context, parent );
    }

    /**
     * Sets the class name of the <code>java.awt.Component</code> implement
     * the internal bean instance.
     * Examples classname:
     * <code>javax.swing.JTable</code>
     * <code>javax.swing.JTextArea</code>
     * <code>javax.swing.JButton</code>
     * <code>javax.swing.JLabel</code>
     * <code>javax.swing.JPanel</code>
     * @param className the name of a Componentclass
     * @throws ReportException any occuring Exception will be packed into a ReportException
     * and rethrown.
     */
    public void setBeanClassName( String className ) throws ReportException {
        if( className == null || !className.equals( beanClassName ) ) {
            designComponent = null;
            runtimeComponent = null;
            customizer = null;
        }
        beanClassName = className;
        init();
    }

    /**
     * Get the bean the property is showen for.
     * @return the name of the bean class.
     */
    public String getBeanClassName() {
        return beanClassName;
    }

    /**
     * Get the customizer that can be used for configuration of this bean.
     * @return the java bean customizer or null if no customizer exists.
     */
    public Customizer getCustomizer() {
        if( customizer == null && designComponent != null ) {
            try {
                BeanDescriptor beanDescriptor = Introspector.getBeanInfo( designComponent.getClass() ).getBeanDescriptor();
                if( beanDescriptor != null && beanDescriptor.getCustomizerClass() != null ) {
                    // A customizer is created only once and cached; later calls return the same
                    // instance.
                    customizer = (Customizer)beanDescriptor.getCustomizerClass().newInstance();
                }
            } catch (Exception e) {
                // on error no customizer is found.
                BaseUtils.error("can't create customizer");
            }
        }
        return customizer;
    }

    /**
     * Get all property descriptors that are available for the current java bean.
     * The Property descriptor will be empty if no bean instance exists.
     * @return all propertydescriptors found to access/set meta information of
     * the chose bean class.
     * @throws ReportException if no BeanInfo for the bean class can be generated
     */
    PropertyDescriptor[] getBeanPropertyDescriptors() throws ReportException {
        try {
            if( designComponent != null ) {
                PropertyDescriptor[] descriptors = Introspector.getBeanInfo( designComponent.getClass() ).getPropertyDescriptors();
                // A BeanInfo may report no descriptors; an empty array keeps callers from handling
                // null.
                return descriptors == null ? new PropertyDescriptor[0] : descriptors;
            }
        } catch( IntrospectionException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        return new PropertyDescriptor[0];
    }

    /**
     * Get all property descriptors that are available for GUI display for the current java bean. This
     * method returns a filtered list of the descriptors that can be received by #getBeanPropertyDescriptors().
     * Filterd properties will be properties that are not supported by crystal clear but exist in the
     * bean class. such as getAccessibleContext
     * @return the property descriptors for a java bean class.
     * @throws ReportException if BeanInfo can't be loaded.
     */
    public PropertyDescriptor[] getBeanPropertyDescriptorsForGUI() throws ReportException {
        return filterPropertyDescriptors( getBeanPropertyDescriptors() );
    }

    /**
     * Filters the propertyDescriptor and returns only properties that are
     * supported by crystal clear.
     * @param descriptors the descriptors to filter
     * @return the crystal clear supported property descriptors contained in the
     * descriptor array
     */
    private PropertyDescriptor[] filterPropertyDescriptors( PropertyDescriptor[] descriptors ) {
        // count of filtered descriptors and flags of the kept ones
        int count = 0;
        // Two passes: the first flags descriptors to keep and counts removals so the result array
        // can be sized exactly.
        boolean[] checker = new boolean[descriptors.length];

        PropertyDescriptor descriptor;
        String name;

        for( int i = 0; i < descriptors.length; i++ ) {
            checker[i] = true;
            descriptor = descriptors[i];

            // null descriptors are filtered
            if( descriptor == null ) {
                count++;
                checker[i] = false;
            } else {
                name = descriptor.getName();
                // filter standard properties
                if( "x".equals( name ) || "y".equals( name ) || "width".equals( name ) || "height".equals( name )
                    || "visible".equals( name ) || "toolTipText".equals( name ) || "doubleBuffered".equals( name )
                    // check supported property:
                    || !isSupportedProperty( descriptor )) {
                    count++;
                    checker[i] = false;
                }
            }
        }

        // remove properties
        PropertyDescriptor[] newDescriptors = new PropertyDescriptor[descriptors.length - count];
        count = 0;
        for( int i = 0; i < descriptors.length; i++ ) {
            if( checker[i] ) {
                newDescriptors[count++] = descriptors[i];
            }
        }
        return newDescriptors;
    }

    /**
     * Determine if the property descriptor is supported by crystal clear.
     * @param descriptor to check
     * @return true if the property is supported by CrystalClear
     */
    private boolean isSupportedProperty( PropertyDescriptor descriptor ) {
        Class propertyType = descriptor.getPropertyType();
        if( propertyType == null ) {
            return false;
        }

        // check if any CC supported type
        for( int j = 0; j < supportedTypes.length; j++ ) {
            if( supportedTypes[j].equals( propertyType ) ) {
                // is a supported type, test if read/write methods are supported
                if( descriptor.getReadMethod() != null && descriptor.getWriteMethod() != null ) {
                    return true;
                }
                return false;
            }
        }

        // check if any property editor can support the type
        Class customEditorClass = descriptor.getPropertyEditorClass();
        if( customEditorClass != null && PropertyEditor.class.isAssignableFrom( customEditorClass ) ) {
            return true;
        }
        return false;
    }

    /**
     * Gets the <tt>PropertyDescriptor</tt> by property name.<br>
     * @param name The name of the property.
     * @return the property descriptor.
     * @throws ReportException if the property is unknown.
     */
    PropertyDescriptor getPropertyDescriptor( String name ) throws ReportException {
        PropertyDescriptor[] descriptors = getBeanPropertyDescriptors();
        PropertyDescriptor desc;
        for( int i = 0; i < descriptors.length; i++ ) {
            desc = descriptors[i];
            if( desc.getName().equals( name ) ) {
                return desc;
            }
        }
        Object[] arguments = { name, beanClassName };
        throw ReportExceptionFactory.createReportException( ErrorCode.UnknownBeanProperty, arguments );
    }

    /**
     * JavaBeanFields# can be set to dynamically supply values for bean properties. The returned
     * values have to match the property type.
     * NullPointer will be set as values for false returned values.
     * Throwables (Exceptions) will be handled as if null was returned from the property getXXX method.
     * @param beanProperty the property to set a formula
     * @param formula the formulafield that dynamically supplies the property value
     * @throws ReportException if the property to set is invalid.
     */
    public void setBeanProperty( String beanProperty, FormulaField formula ) throws ReportException {
        PropertyHolder h = (PropertyHolder)properties.get( beanProperty );
        if( h == null ) {
            h = loadProperty( beanProperty, false );
        }

        // clear old formula
        FormulaField.clearFormula( h.formula );
        h.formula = attachFormula( formula, 1302, "javaBeanFormula" );
    }

    /**
     * Sets a property value of the bean.
     * @param beanProperty name of the property to set.
     * @param value value to set
     * @throws ReportException if the property to set is unknown or if the property type does not match the value type.
     */
    public void setBeanProperty( String beanProperty, Object value ) throws ReportException {
        // A null value is ignored, so a property can never be reset to null through this method.
        if( value == null ) {
            // missing property, skip
            return;
        }

        PropertyHolder h;
        // shall a string set be performed?
        if( beanProperty.endsWith( SPECIAL_STRING_PREFIX ) ) {
            // A name ending in ".string" was saved through a property editor; the suffix is cut
            // off and the text goes back through the editor.
            this.setStringProperty( beanProperty.substring( 0, beanProperty.indexOf( SPECIAL_STRING_PREFIX ) ), value );
            return;
        }
        // fetch property
        h = (PropertyHolder)properties.get( beanProperty );
        if( h == null ) {
            // load property if not already loaded
            h = loadProperty( beanProperty, false );
        }

        // check property type and value type
        Class valueType = value.getClass();

        // A property whose descriptor has no type, such as an indexed-only one, cannot be
        // assigned.
        Class propertyType = h.propertyType;
        if( propertyType == null ) {
            Object[] messageArgs = { beanProperty, beanClassName };
            throw ReportExceptionFactory.createReportException( ErrorCode.BeanCannotAssign, messageArgs );
        }

        if( propertyType.equals( valueType ) ) {
            // if value type and property type equal: store as value
            h.setValue( value );
        } else if( valueType.equals( String.class ) ) {
            // on value is string, save as string
            h.setStringValue( (String)value );
        } else {
            // otherwise use value
            h.setValue( value );
        }
    }

    /**
     * Sets the bean property value for a property that has a Property editor class.<br>
     * @param beanProperty NAme of the property
     * @param value value to set
     * @throws ReportException if the property can't be loaded
     */
    private void setStringProperty( String beanProperty, Object value ) throws ReportException {
        PropertyHolder h = (PropertyHolder)properties.get( beanProperty );
        if( h == null ) {
            h = loadProperty( beanProperty, false );
        }

        h.setStringValue( (String)value );
    }

    /**
     * Convert a string to a string with the type specified by the 2nd parameter
     * using the 3rd parameter as property editor or null, if type is directly
     * supported.
     * @param stringValue the string to convert
     * @param valueType the target type
     * @param propertyEditor an optional proepertyEditor or null
     * @return the converted object
     * @throws ReportException if the value can not be converted by neither property editor nor default conversion
     */
    static Object stringToValue( String stringValue, Class valueType, PropertyEditor propertyEditor )
            throws ReportException {
        // The property editor takes precedence; when it throws, conversion falls back to the
        // built-in types.
        if( propertyEditor != null ) {
            try {
                propertyEditor.setAsText( stringValue );
                Object value = propertyEditor.getValue();
                return value;
            } catch( Throwable th ) {
                // may be the property editor can not handle the
                // property, ignore the error
                BaseUtils.error( th );
            }
        }
        // primitive value
        String valueTypeName = valueType.getName();
        Object currentValue = null;
        try {
            if( valueType.equals( Boolean.class ) || valueTypeName.equals( "boolean" ) ) {
                currentValue = Boolean.valueOf( stringValue );
            } else if( valueType.equals( Byte.class ) || valueTypeName.equals( "byte" ) ) {
                currentValue = Byte.valueOf( stringValue );
            } else if( valueType.equals( Character.class ) || valueTypeName.equals( "char" ) ) {
                // An empty string becomes '\0' rather than failing.
                currentValue = new Character( stringValue.length() > 0 ? stringValue.charAt( 0 ) : '\0' );
            } else if( valueType.equals( Short.class ) || valueTypeName.equals( "short" ) ) {
                currentValue = Short.valueOf( stringValue );
            } else if( valueType.equals( Integer.class ) || valueTypeName.equals( "int" ) ) {
                currentValue = Integer.valueOf( stringValue );
            } else if( valueType.equals( Long.class ) || valueTypeName.equals( "long" ) ) {
                currentValue = Long.valueOf( stringValue );
            } else if( valueType.equals( Float.class ) || valueTypeName.equals( "float" ) ) {
                currentValue = Float.valueOf( stringValue );
            } else if( valueType.equals( Double.class ) || valueTypeName.equals( "double" ) ) {
                currentValue = Double.valueOf( stringValue );
            }

            // else complex types
            else if( valueType.equals( String.class ) ) {
                currentValue = stringValue;
            } else if( valueType.equals( BigInteger.class ) ) {
                currentValue = new BigInteger( stringValue );
            } else if( valueType.equals( BigDecimal.class ) ) {
                currentValue = new BigDecimal( stringValue );
            } else if( valueType.equals( URL.class ) ) {
                currentValue = new URL( stringValue );
            } else if( valueType.equals( Color.class ) ) {
                // Colours are stored as signed ARGB integers from getRGB, so the alpha flag is
                // true to keep the alpha bits.
                currentValue = new Color( Integer.valueOf( stringValue ).intValue(), true );
            } else if( valueType.equals( Date.class ) ) {
                // Dates use the shared US FULL date-time format, the same one valueToString uses,
                // so values round-trip; DateFormat is not thread safe and this instance is static, so
                // access to it is synchronized.
                synchronized( dateFormat ) {
                    currentValue = dateFormat.parse( stringValue );
                }
            } else if( valueType.equals( java.sql.Date.class ) ) {
                Date date;
                synchronized( dateFormat ) {
                    date = dateFormat.parse( stringValue );
                }
                currentValue = new java.sql.Date( date.getTime() );
            } else if( valueType.equals( Time.class ) ) {
                synchronized( dateFormat ) {
                    currentValue = new Time( dateFormat.parse( stringValue ).getTime() );
                }
            } else if( valueType.equals( Timestamp.class ) ) {
                synchronized( dateFormat ) {
                    currentValue = new Timestamp( dateFormat.parse( stringValue ).getTime() );
                }
            }

            // reconstruction of arrays is not possible at runtime -> no support
            // Properties can not be reconstructed, an empty instance is used
            else if( valueType.equals( Properties.class ) ) {
                // Properties cannot be restored from a string; an empty instance is returned.
                currentValue = new Properties();
            } else {
                // Unsupported types, including arrays, end up as a BeanCannotConvert error.
                throw new Exception( "Cannot convert from string" );
            }
        } catch( Exception e ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.BeanCannotConvert, stringValue, valueType
                    .getName() );
        }
        return currentValue;
    }

    /**
     * JavaBeanFields# can be set to dynamically supply values for bean property. The returned
     * values have to match the property type.
     * NullPointer will be set as values for false returned values.
     * Throwables (Exceptions) will be handled as if null was returned from the property getXXX method.
     * @param beanProperty the name of the property to check
     * @return the setted property or null if no property was set
     * @throws ReportException if the property to check is invalid.
     */
    public FormulaField getBeanPropertyFormula( String beanProperty ) throws ReportException {
        PropertyHolder h = (PropertyHolder)properties.get( beanProperty );
        if( h == null ) {
            return null;
        }
        return h.formula;
    }

    /**
     * Gets the bean property value.
     * @param key The property name.
     * @return the property value
     * @throws ReportException if the property to get is invallid.
     */
    public Object getBeanPropertyValue( String key ) throws ReportException {
        PropertyHolder h = (PropertyHolder)properties.get( key );
        if( h == null ) {
            PropertyDescriptor pda = getPropertyDescriptor( key );
            Object result;
            try {
                // Without a stored holder the live value is read from the runtime instance; read
                // errors give null.
                result = pda.getReadMethod().invoke( runtimeComponent, (Object[])null );
            } catch( Exception th ) {
                BaseUtils.error( th );
                result = null;
            }
            return result;
        }
        return h.getValue();
    }

    /**
     * Get the Formular Language Type for the passed type. This is used to return a property value as
     * additional formula to a formula language using the class as default.
     * @param valueType the class type to request
     * @return the formula language type for that value
     */
    public int getCrystalClearBeanPropertyType( Class valueType ) {
        // Colours are reported as numbers, matching convertValue, which takes a colour number for
        // Color properties.
        if( Number.class.isAssignableFrom( valueType ) || byte.class.equals( valueType )
            || short.class.equals( valueType ) || int.class.equals( valueType ) || long.class.equals( valueType )
            || float.class.equals( valueType ) || double.class.equals( valueType ) || Color.class.equals( valueType )) {
            return 6;
        }
        if( boolean.class.isAssignableFrom( valueType ) || Boolean.class.isAssignableFrom( valueType )) {
            return 8;
        }
        if( String.class.isAssignableFrom( valueType ) || Character.class.equals( valueType )
            || char.class.equals( valueType ) || URL.class.equals( valueType )) {
            return 11;
        }
        // Exact matches for java.sql.Date and Time are checked before the Date test, because both
        // subclass java.util.Date.
        if( valueType.equals( java.sql.Date.class ) ) {
            return 9;
        }
        if( valueType.equals( Time.class ) ) {
            return 10;
        }
        if( valueType.equals( java.util.Date.class ) || valueType.equals( Timestamp.class ) ) {
            return 15;
        }
        if( Time.class.isAssignableFrom( valueType ) ) {
            return 10;
        }
        if( java.sql.Date.class.isAssignableFrom( valueType ) ) {
            return 9;
        }
        if( Date.class.isAssignableFrom( valueType ) ) {
            return 15;
        }
        if( byte[].class.isAssignableFrom( valueType ) ) {
            return 14;
        }
        // 0 means the type has no formula language equivalent.
        return 0;
    }
    
    /**
     * Modifies the component's size and the font, the background and the foreground of the component.
     * Additionaly, self defined property formulas will calculated and set to the bean instance.
     * @param scale the double value of the scale attribute. A value of 1 results in
     * no additional scaling.
     * @throws ReportException if the bean instance can't be created
     */
    private void applyScaleToComponent(double scale) throws ReportException {
        init();

        // maximize swing component space to element.
        designComponent.setSize( (int) (this.width/15 / scale), (int) (this.height/15 / scale) );

        // set the font, background and foreground to align unsupported bean properties
        // the best way possible.
        FontMetrics fmetrics;
        // At design time the formula font metrics are used, since formulas are not evaluated then.
        if(Beans.isDesignTime() ) {
            fmetrics = getFormulaFontMetrics( report );
        } else {
            fmetrics = getFontMetrics( report );
        }

        Font font = fmetrics.getFont();
        boolean isUnderlined = resolveUnderline( report );
        boolean isStrikeout = resolveStrikeout( report );
        if( isUnderlined || isStrikeout ) {
            // The font's own attribute map receives underline and strikethrough so that one
            // derived Font carries both styles.
            Map attributes = font.getAttributes();
            if( isUnderlined ){
            	attributes.put( TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON );
            }
            if( isStrikeout ){
            	attributes.put( TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON );
            }
            font = new Font( attributes );
        }
        // the font of a JMathComponent is not overridden
        if (!"net.sourceforge.jeuclid.swing.JMathComponent".equals(beanClassName)) designComponent.setFont( font );

        int cc_fcolor = resolveFontColor( report );
        if( cc_fcolor != -1 ) {
            designComponent.setForeground( RDC.toJavaColor( cc_fcolor ) );
        } else {
            // When no font colour resolves, the foreground falls back to white.
            designComponent.setForeground( new Color( 0xffffffff ) );
        }

        int cc_appearance = BorderUtil.resolveBackColor(this);
        if( cc_appearance != -1 ) {
            designComponent.setBackground( RDC.toJavaColor( cc_appearance ) );
        } else {
            // When no back colour resolves, the background also falls back to white;
            // fillBackground paints nothing in this case.
            designComponent.setBackground( new Color( 0xffffffff ) );
        }

        // use the report's locale
        designComponent.setLocale( report.locale );

        // Every stored property is reapplied to the design instance on each call, in the map's
        // iteration order, so properties that depend on each other may be set in any order.
        Iterator<PropertyHolder> keys = properties.values().iterator();
        PropertyHolder h;

        Object[] arguments = new Object[1];

        while( keys.hasNext() ) {

            // fetch next property
            h = keys.next();

            // load value
            try {

                // evaluate formula if existing and evaluatable
                if( h.formula != null && !Beans.isDesignTime() ) {
                    Object newValue = FormulaEvaluator.evaluateObject(h.formula, h.getValue(), null);

                    // check value is null or need convert
                    if( newValue == null ) {
                        arguments[0] = null;
                    } else {
                        // Formula results come as numbers or strings and are converted to the
                        // exact property type before the write method is invoked.
                        arguments[0] = convertValue( h.propertyType, newValue );
                    }

                    // special String support for lists
                    if( arguments[0] instanceof String && h.propertyType != String.class ) {
                        PropertyEditor editor = h.editor;
                        if( editor != null ) {
                            editor.setAsText( (String)arguments[0] );
                            arguments[0] = editor.getValue();
                        }
                    }
                } else {
                    // use saved value
                    arguments[0] = h.getValue();
                }

                // set the property
                h.writeMethod.invoke( designComponent, arguments );

            } catch( InvocationTargetException e ) {
                if( BaseUtils.isWarn() ) {
                    // The key joins class name, property name and exception message, so a new
                    // message for the same property is logged again.
                    String _key = beanClassName + h.name + e.getTargetException().getMessage();
                    // the same error of a bean property is logged only once
                    if (!loggedErrors.contains(_key)) {
                        // loggedErrors is static, so the once-only rule holds across all JavaBean
                        // elements of the VM.
                        loggedErrors.addElement(_key);
                        StringBuffer buffer=new StringBuffer();
                        buffer.append('(');
                        for (int i=0; i<arguments.length; i++) {
                            if (i!=0) buffer.append(',');
                            buffer.append(arguments[i]);
                        }
                        buffer.append(')');
                        String _ii = buffer.toString();
                        buffer.setLength(0);
                        buffer.append("Exception occured setting java bean property ");
                        buffer.append(beanClassName);
                        buffer.append('.');
                        buffer.append(h.name);
                        buffer.append(_ii);
                        buffer.append(':');
                        buffer.append(' ');
                        buffer.append(e.getTargetException());
    
                        BaseUtils.warning( buffer.toString() );
                        BaseUtils.warning2( e.getTargetException() );
                        BaseUtils.warning(
                                    "Please note that this exception will not be written to the log for this bean property if occurring again." );
                    }
                }
            } catch( Throwable th ) {
                // just report error
                if( BaseUtils.isError() ) {
                    BaseUtils.error( "Error on setting:" + h.name ); //$NON-NLS-1$
                    BaseUtils.error( th );
                }
            }
        }
    }

    /**
     * Converts a simple value to the provided propertyType.
     * @param propertyType The desired primitive type of the value.
     * @param value the value to convert.
     * @return the converted value
     * @throws Throwable if a conversion error occurs
     */
    private Object convertValue( Class propertyType, Object value ) throws Throwable {

        Class type = propertyType;

        // if property is java.awt.Color the value is a color number
        if( type.equals( Color.class ) ) {
            // A Color property receives the formula's number as a colour value and is converted by
            // RDC.
            value = RDC.toJavaColor( ((Number)value).intValue() );
            return value;
        }

        // need to convert alle primitive numbers and big numbers
        if( type.equals( byte.class ) || type.equals( Byte.class ) ) {
            value = new Byte( ((Number)value).byteValue() );
        } else if( type.equals( short.class ) || type.equals( Short.class ) ) {
            value = new Short( ((Number)value).shortValue() );
        } else if( type.equals( int.class ) || type.equals( Integer.class ) ) {
            value = new Integer( ((Number)value).intValue() );
        } else if( type.equals( long.class ) || type.equals( Long.class ) ) {
            value = new Long( ((Number)value).longValue() );
        } else if( type.equals( float.class ) || type.equals( Float.class ) ) {
            value = new Float( ((Number)value).floatValue() );
        } else if( type.equals( BigInteger.class ) ) {
            // BigInteger is built from longValue, so fractions are truncated: 3.9 becomes 3.
            value = new BigInteger( "" + ((Number)value).longValue() );
        } else if( type.equals( BigDecimal.class ) ) {
            // BigDecimal is built from a double and keeps its binary expansion: 0.1 does not
            // become exactly 0.1.
            value = new BigDecimal( ((Number)value).doubleValue() );
        } else if( type.equals( char.class ) || type.equals( Character.class ) ) {
            // Char and URL properties expect a string result; a number throws ClassCastException,
            // which the caller's Throwable handler logs.
            String tmp = (String)value;
            char ch = ' ';
            if( tmp.length() > 0 ) {
                ch = tmp.charAt( 0 );
            }
            // An empty string gives a space here, whereas stringToValue gives '\0'.
            value = new Character( ch );
        } else if( type.equals( URL.class ) ) {
            value = new URL( (String)value );
        }

        // Double and other types are returned unchanged.
        return value;
    }

    private void fillBackground(Graphics2D g) {
        int cc_color = BorderUtil.resolveBackColor(this);
        if( cc_color != -1 ) {
            Color col = RDC.toJavaColor( cc_color );
            Color oldColor = g.getColor();
            boolean changed = !col.equals(oldColor);
            if (changed) g.setColor( col );
            g.fillRect(0, 0, designComponent.getWidth(), designComponent.getHeight());
            if (changed) g.setColor( oldColor );
        }
    }

    private void paintToImage(Graphics2D g, double scale) {
        // use a temporary image to draw and paint on screen
        Image image = ImageFactory.createImage( this.width/15, this.height/15 );
        Graphics2D g2 = (Graphics2D)image.getGraphics();
        g2.scale( scale, scale );
        g2.setColor( Color.BLACK );

        fillBackground( g2 );

        paintComponent(g2);

        // draw image calculated from swing control
        g.drawImage( image, (int)(getX() + report.currentX + report.subreportOffsetX)/15,
                            (int)(getY() + report.currentY + report.subreportOffsetY)/15, new NoOpImageObserver());
    }

    /**
     * Prepages component drawing using no double buffering strategy for swing components.
     * @param g2 the graphics to draw to without any Grapics2D manipulations.
     */
    private void paintComponent( Graphics2D g2 ) {

        // disable double buffering if the component supports this feature
        if( designComponent instanceof JComponent ) {
            ((JComponent)designComponent).setDoubleBuffered( false );
        }

        // morph the displayable state at paintToImage time, but only for this component, not for the siblings.
        // return to previous state after that
        boolean displayable = true;
        // An undisplayable component is made displayable just for painting and reverted afterwards
        // so that no peer stays allocated; a NullPointerException from addNotify is treated as
        // already displayable.
        if( !designComponent.isDisplayable() ) {
            try {
                designComponent.addNotify();
                displayable = false;
            } catch( NullPointerException e ) {
                // ignore errors, if such occurs, the state is as if already
                // displayable
            }
        }
        // paint swing component to image
        designComponent.paint( g2 );

        // if was morphed, return to original state
        if( !displayable ) {
            designComponent.removeNotify();
        }
    }

    /**
     * Draws the Bean to the report.
     * @param g The graphics context.
     */
    void draw( Graphics2D g) {
        double scale = getScaleFactor();

        // apply all settings first
        try {
            // A failure to create the bean is only logged; nothing is painted when designComponent
            // is then null.
            applyScaleToComponent( scale );
        } catch( ReportException e ) {
            BaseUtils.warning( "JavaBean error while setting bean values: " + e.getMessage() );
        }
        if( designComponent == null ) {
            return;
        }

        if( isPaintToImage() ) {
            paintToImage(g, scale);
        } else {
            // for AbstractGraphics2D the offset and the scale are applied as transformation
            // and the transformed component bounds are set as clip.
            if (g instanceof AbstractGraphics2D) {
                    // set graphics transformation
                    AffineTransform af = AffineTransform.getTranslateInstance( (x + report.currentX + report.subreportOffsetX)/15,
                            (y + report.currentY + report.subreportOffsetY)/15);
                    af.scale(scale, scale);

                AbstractGraphics2D absGraphics2d=(AbstractGraphics2D)g;
                // The clip is the component bounds after translation and scaling, so the bean
                // cannot paint outside its element.
                Shape usedArea=af.createTransformedShape(designComponent.getBounds());
                absGraphics2d.transform(af);
                absGraphics2d.setUserClip(usedArea);
            } else {
                // other graphics are only scaled
                g.scale(scale, scale);
            }

            fillBackground( g );

            paintComponent( g);

            // The graphics passed in is disposed here, so callers must pass a copy they can give
            // up.
            g.dispose();
        }
    }

    /**
     * Sets a formula to a property or a scale formula
     * @param formula a formula that sets a bean property
     */
    @Override
    void applyFormulaField( FormulaField formula ) {

        // if java bean formula
        String fName = formula.getName();
        // Formulas named with the prefix drive bean properties, e.g. "jbf_text" sets property
        // "text"; they return early and never reach the superclass.
        if( fName != null && fName.startsWith( beanFormulaPrefix ) ) {
            String beanProperty = fName.substring( beanFormulaPrefix.length(), fName.length() );
            if (beanProperty.length() > 0) {
                try {
                    setBeanProperty( beanProperty, formula );
                } catch( ReportException e ){
                    BaseUtils.warning2( e );
                }
            }
            return;
        }
        // The scale formula is attached here and still also passed to the superclass.
        if( formula.propertyToken == 1304 ) {
            setScaleFormula( formula );
        }
        super.applyFormulaField( formula );
    }

    /**
     * Store the general properties (scale) of the element to the output
     * @param out the print writer to write to
     * @param depth the intendation dept for invisible children
     */
    private void writeScaleProperties(PrintWriter out, int depth) {
        String indent = BaseUtils.getSpaces( depth );
        depth++;

        StringBuffer tmp = new StringBuffer();

        // store scale if not default
        if( !defaultValues.isDefault( 1304, scale ) ) {
            XmlWriter.appendAttribute( tmp, depth, PropertyKind.Scale.name(), String.valueOf(scale));
        }

        // store scale formula if set
        if( scaleFormula != null ) {
            scaleFormula.saveProperty( tmp, depth, "scale" );
        }
        
        out.print( indent );
        out.print( "<" );
        out.print( "GeneralJavaBeanProperties" );
        out.print( ">\n" );

        out.print( tmp.toString() );
        out.print( indent );
        out.print( "<" );
        out.print( "/" );
        out.print( "GeneralJavaBeanProperties" );
        out.print( ">\n" );
    }

    /**
     * Store the bean properties to the output
     * @param out the print writer to write to
     * @param depth the intendation dept for invisible children
     */
    private void writeBeanProperties( PrintWriter out, int depth ) {
        String indent = BaseUtils.getSpaces( depth );
        
        // Fetch all properties that can be written
        PropertyDescriptor[] properties;
        try {
            properties = getBeanPropertyDescriptors();
        } catch( Exception e ) {
            BaseUtils.error( e );
            return;
        }
        PropertyDescriptor desc;
        PropertyHolder h;
        StringBuffer tmp = new StringBuffer();

        // save properties
        String name;
        // ErrorJavaBean keeps the original bean's properties and formulas in its own Properties;
        // they are written out as if they belonged to the original bean.
        if (!beanClassName.equals("com.inet.report.beans.ErrorJavaBean")){
            for( int i = 0; i < properties.length; i++ ) {
                desc = properties[i];
                name = desc.getName();
                h = (PropertyHolder)this.properties.get( name );
                if( h != null ) {
                    // read property value of this bean
                    Object defaultValue = this;
                    try {
                        defaultValue = h.readMethod.invoke( runtimeComponent, (Object[])null );
                    } catch( Exception e ) {
                        BaseUtils.error( e );
                    }
    
                    // Editor-backed values are always saved as text with the ".string" suffix so
                    // they reload through the editor.
                    if( h.getEditor() != null ) {
                        // save the string representation with property editors to
                        // reconstruct values correctly
                        appendProperty( depth, tmp, PropertyKind.BeanProperty, name + SPECIAL_STRING_PREFIX, h.getStringRepresentation() );
                    } else {
                        // store within properties if default value was changed or
                        // if no defaultvalue can be found,
                        // if not default value was found null will allways be
                        // different to a actual value,
                        // no need for null pointer check on value
                        try {
                            if( report.getFormulaEnvironment().getFormulaCalculator().compare( defaultValue, h.getValue() ) != 0 ) {
                                appendProperty( depth, tmp, PropertyKind.BeanProperty, name, h.getStringRepresentation() );
                            }
                        } catch( NullPointerException e ) {
                            if( FormulaCalendar.compare( defaultValue, h.getValue() ) != 0 ) {
                                appendProperty( depth, tmp, PropertyKind.BeanProperty, name, h.getStringRepresentation() );
                            }
                        }
                    }
    
                    // override formula with internal name for export format
                    if( h.formula != null ) {
                        // Renamed on save so that on reload applyFormulaField finds the prefix and
                        // routes it back to this property.
                        h.formula.name = beanFormulaPrefix + name;
                        h.formula.saveProperty( tmp, depth + 1, "javaBeanFormula" );
                    }
                }
            }
        } else {
            //save the properties in the correct way
            try {
                // Cloned so that removing the original class name entry does not change the bean's
                // live Properties.
                Properties properties2 = (Properties)((Properties)this.getBeanPropertyValue("properties")).clone(); //clone, because we remove the ErrorJavaBean.originalClassName
                properties2.remove("ErrorJavaBean.originalClassName");
                Properties formulas = (Properties)this.getBeanPropertyValue("formulas");
                
                String[] args = (String[])properties2.keySet().toArray(new String[properties2.size()]);
                for (int i=0; i<args.length; i++){
                    appendProperty( depth, tmp, PropertyKind.BeanProperty, args[i], properties2.getProperty(args[i]) );
                }
                
                args = (String[])formulas.keySet().toArray(new String[formulas.size()]);
                Fields fields = report.getFields();
                for (int i=0; i<args.length; i++){
                    // Each saved formula is also registered as a report formula field as a side
                    // effect of writing.
                    FormulaField f = fields.addFormulaField(args[i], formulas.getProperty(args[i]), 3);
                    f.saveProperty( tmp, depth + 1, "javaBeanFormula" );
                }
            } catch (ReportException e){
                // ignored
            }
        }

        // write values only if existing
        if( tmp.length() > 0 ) {
            out.print( indent );
            out.print( "<" );
            out.print( "JavaBeanProperties" );
            out.print( ">\n" );

            out.print( tmp.toString() );
            out.print( indent );
            out.print( "</" );
            out.print( "JavaBeanProperties" );
            out.print( ">\n" );
        }
    }

    /**
     * Store a single property id/pair to the output buffer
     * @param level the indent depth
     * @param out the out buffer
     * @param kind the kind of the property, used as tag name
     * @param name the property name
     * @param value the property value
     */
    private void appendProperty( int level, StringBuffer out, PropertyKind kind, String name, String value ) {
        out.append(
                   BaseUtils.getSpaces( level + 1 ) + "<" + kind.name() + XmlWriter.attribute( "name", name )
                   + XmlWriter.attribute( "value", value ) + "/" + ">\n" );
    }

    /**
     * Gets the string value using the stored property editor or the default
     * string conversion.
     * @param value the aproperty value.
     * @param propertyEditor the property editor fromm which the string from the value is received
     * @return the string value
     */
    static String valueToString( Object value, PropertyEditor propertyEditor ) {
        if( propertyEditor != null ) {
            try {
                propertyEditor.setValue( value );
                String text = propertyEditor.getAsText();
                return text;
            } catch( Throwable th ) {
                // may be the property editor can not handle the
                // property, ignore the error
                BaseUtils.error( th );
            }
        }

        // for default types the print method has to be enough to create the
        // string from those objects
        if( value instanceof Color ) {
            // Colours are written as the signed ARGB integer that stringToValue reads back.
            return String.valueOf( ((Color)value).getRGB() );
        }
        if( value instanceof Date ) {
            synchronized( dateFormat ) {
                return dateFormat.format( (Date)value );
            }
        }
        // For a null value this returns the string "null".
        return String.valueOf( value );
    }

    /**
     * Checks whether the class with the given name can be used as java bean.
     * @param beanName the class name of the bean
     * @throws ReportException if the class can't be used as java bean or can't be found<br>
     */
    public static void checkBean( String beanName ) throws ReportException {
        try {
            // The instance is created only to test that the class loads, has a public no-arg
            // constructor and is a Component; it is discarded afterwards.
            Component c = (Component)BaseUtils.classForName( beanName ).newInstance();
            // The result is not used; this test has no effect.
            if( c == null ) {
            }
        } catch( ClassNotFoundException e ) {
            Object[] arguments = { beanName, e };
            throw ReportExceptionFactory.createReportException( ErrorCode.BeanNotFound, arguments );
        } catch( InstantiationException e ) {
            Object[] arguments = { beanName, e };
            throw ReportExceptionFactory.createReportException( ErrorCode.BeanNotValidBean, arguments );
        } catch( IllegalAccessException e ) {
            Object[] arguments = { beanName, e };
            throw ReportExceptionFactory.createReportException( ErrorCode.BeanNoPublicConstr, arguments );
        } catch( ClassCastException e ) {
            Object[] arguments = { beanName, e };
            throw ReportExceptionFactory.createReportException( ErrorCode.BeanNotComponent, arguments );
        } catch( LinkageError e ) {
            Object[] arguments = { beanName, e };
            throw ReportExceptionFactory.createReportException( ErrorCode.BeanNotLoaded, arguments );
        } catch( HeadlessException e ) {
            Object[] arguments = { beanName };
            throw ReportExceptionFactory.createReportException( ErrorCode.BeanNotLightweight, arguments );
        }

        // Only a class directly in package java.awt is rejected; the last dot must sit at index 8,
        // so java.awt.event classes pass this test.
        int i = beanName.lastIndexOf( '.' );
        if( i == 8 && "java.awt".equals( beanName.substring( 0, i ) ) ) {
            // bean class is not lightweight, because it comes from java.awt
            Object[] arguments = { beanName };
            throw ReportExceptionFactory.createReportException( ErrorCode.BeanNotLightweight, arguments );
        }
    }

    /**
     * Initialize the bean instance if not already initialized and the class name is set.
     * @throws ReportException if bean instantiation error occured.
     */
    private void init() throws ReportException {

        // Lazy and idempotent: returns at once when the instances already exist or no class name
        // is set; setBeanClassName discards the instances when the class name changes.
        if( designComponent != null || beanClassName == null ) {
            return;
        }

        try {
            Class<?> beanClass = BaseUtils.classForName( beanClassName );
            // Two separate instances are created so that writing properties to the design instance
            // never changes the values read from the runtime instance, which serves as the source
            // of defaults.
            designComponent = (Component)beanClass.newInstance();
            runtimeComponent = (Component)beanClass.newInstance();
        } catch( ClassNotFoundException e ) {
            Object[] arguments = { beanClassName, e };
            throw ReportExceptionFactory.createReportException( ErrorCode.BeanNotFound, arguments );
        } catch( InstantiationException e ) {
            Object[] arguments = { beanClassName, e };
            throw ReportExceptionFactory.createReportException( ErrorCode.BeanNotValidBean, arguments );
        } catch( IllegalAccessException e ) {
            Object[] arguments = { beanClassName, e };
            throw ReportExceptionFactory.createReportException( ErrorCode.BeanNoPublicConstr, arguments );
        } catch( ClassCastException e ) {
            Object[] arguments = { beanClassName, e };
            throw ReportExceptionFactory.createReportException( ErrorCode.BeanNotComponent, arguments );
        } catch( LinkageError e ) {
            Object[] arguments = { beanClassName, e };
            throw ReportExceptionFactory.createReportException( ErrorCode.BeanNotLoaded, arguments );
        }

        // The check runs after both instances are created, so a java.awt class (for example
        // java.awt.Button, last dot at index 8) throws but stays assigned as designComponent and
        // runtimeComponent.
        int i = beanClassName.lastIndexOf( '.' );
        if( i == 8 && "java.awt".equals( beanClassName.substring( 0, i ) ) ) {
            // bean class is not lightweight, because it comes from java.awt
            Object[] arguments = { beanClassName };
            throw ReportExceptionFactory.createReportException( ErrorCode.BeanNotLightweight, arguments );
        }

        // store read and write methods and editor classes for later access
        for( PropertyHolder h : (Collection<PropertyHolder>)properties.values() ) {
            PropertyDescriptor desc = getPropertyDescriptor( h.name );
            h.readMethod = desc.getReadMethod();
            h.writeMethod = desc.getWriteMethod();
            try {
                // The editor class is stored but the editor itself is created lazily by
                // PropertyHolder.getEditor.
                h.editorClass = desc.getPropertyEditorClass();
            } catch( Throwable t ) {
                BaseUtils.error( t );
            }
        }
    }

    /**
     * load all properties from the internally brewed design instance to allow sometimes totally dynamic
     * bean properties.
     * @throws ReportException if a property can't be loaded.
     */
    public void applyProperties() throws ReportException {

        if( getCustomizer() != null ) {
            PropertyDescriptor[] pd = getBeanPropertyDescriptors();
            for( PropertyDescriptor element : pd ) {
                // Only beans with a customizer load all their properties, because a customizer can
                // change any of them.
                if( element.getReadMethod() != null && element.getWriteMethod() != null ) {
                    loadProperty( element.getName(), true );
                }
            }
        }
    }

    /**
     * Loads a bean property as property holder
     * @param name the property name to load (introspection. no 'set' prefix)
     * @param design if true the design time instance is used to load the property, else runtime instance
     * @return the determined property for the bean
     * @throws ReportException if the property can't be loaded.
     */
    private final PropertyHolder loadProperty( String name, boolean design ) throws ReportException {
        PropertyDescriptor desc = getPropertyDescriptor( name );

        // store in property holder
        PropertyHolder h = new PropertyHolder();
        h.readMethod = desc.getReadMethod();
        h.writeMethod = desc.getWriteMethod();

        // store the type and the name
        if( h.readMethod == null || h.writeMethod == null ) {
            Object[] obs = { name };
            throw ReportExceptionFactory.createReportException( ErrorCode.BeanNoRWMethod, obs );
        }

        h.propertyType = desc.getPropertyType();

        // some properties have customized property editors
        try {
            h.editorClass = desc.getPropertyEditorClass();
        } catch (Throwable t) {
            BaseUtils.error(t);
        }

        // try access default value, real value will be set later
        try {
            // Reads the current value from the instance as a starting value; a failure is only
            // logged and leaves the value null.
            h.setValue( h.readMethod.invoke( design ? designComponent : runtimeComponent, (Object[])null ) );
        } catch( Exception th ) {
            BaseUtils.error( th );
        }

        h.name = name;

        // A reload replaces any existing holder, discarding its formula and value.
        properties.put( name, h );

        return h;
    }

    /**
     * Property holders store all information to access properties of the bean
     * with or without a <code>PropertyEditor</code> without the need to create
     * a new property desrcopitor for the property each time.
     */
    private static final class PropertyHolder implements Serializable {

        /**
         * Property name
         */
        String name;

        /**
         * Property value
         */
        transient Object value;

        /**
         * Property value as string, used if value is inavailable
         */
        String stringValue;

        /**
         * Property type
         */
        Class propertyType;

        /**
         * Formula used to set the proerty
         */
        FormulaField formula;

        /**
         * read method reference
         */
        transient Method readMethod;

        /**
         * write method reference
         */
        transient Method writeMethod;

        /**
         * Property editor class
         */
        Class editorClass;

        /**
         * Property editor instance
         */
        transient PropertyEditor editor;

        /**
         * Get the property value
         * @return value or null
         */
        Object getValue() {

            // if value is set
            if( value != null ) {
                return value;
            }

            // if string value is set, create property
            if( stringValue != null ) {
                try {
                    // The value is rebuilt lazily from the string because value is transient and
                    // lost on serialization; on failure null is returned and the next call tries
                    // again.
                    value = stringToValue( stringValue, propertyType, getEditor() );
                    return value;
                } catch( ReportException r ) {
                    return null;
                }
            }

            // not available
            return null;
        }

        /**
         * Gets the string representation of the value for serializing
         * @return the string or null is not possible
         */
        String getStringRepresentation() {

            // stored string available
            if( stringValue != null ) {
                return stringValue;
            }

            // if value stored convert to string
            if( value != null ) {
                stringValue = valueToString( value, getEditor() );
                return stringValue;
            }

            return null;
        }

        /**
         * Sets the property value
         * @param value value to set
         */
        void setValue( Object value ) {
            // The string form is recomputed on every set so that getStringRepresentation always
            // matches the current value.
            this.value = value;
            this.stringValue = valueToString( value, getEditor() );
        }

        /**
         * Sets the string value
         * @param value string value to set
         */
        void setStringValue( String value ) {
            // The string is kept even when conversion fails, so unconvertible values still save
            // unchanged.
            this.stringValue = value;
            try {
                this.value = stringToValue( value, propertyType, getEditor() );
            } catch( ReportException r ) {
                // ignore exception, value is simply not retrievable
            }
        }

        /**
         * Gets the property editor for conversion or null if not supported
         * @return a editor or null if not supported
         */
        PropertyEditor getEditor() {

            // editor allready set
            if( editor != null ) {
                // The editor is created once per holder and then reused; an editor without a
                // public no-arg constructor yields null.
                return editor;
            }

            // editor class is set create editor from
            if( editorClass != null ) {
                try {
                    editor = (PropertyEditor)editorClass.newInstance();
                    return editor;
                } catch( InstantiationException e ) {
                    return null;
                } catch( IllegalAccessException e ) {
                    return null;
                }
            }

            // no editor
            return null;
        }
    }

    /**
     * No op image observer class
     */
    class NoOpImageObserver implements ImageObserver {

        public boolean imageUpdate( Image img, int infoflags, int x, int y, int width, int height ) {
            return true;
        }
    }
    
    /**
     * Determines whether the element will painted to an image before painting
     * it to the real graphics.
     * @return true on using an image to paint the JavaBean component.
     */
    public boolean isPaintToImage() {
        return paintToImage;
    }

    /**
     * Use this if you want to paint the JavaBean component to an image before
     * painting it to the real graphics.
     * @param paintToImage true if you want to use images instead of graphics.
     */
    public void setPaintToImage( boolean paintToImage ) {
        this.paintToImage = paintToImage;
    }

    /**
     * Get the awt component for this element.
     * @return the component of this JavaBean.
     */
    public Component getBeanComponent() {
        try {
            applyScaleToComponent(getScaleFactor());
        } catch (ReportException e) {
        	BaseUtils.warning2( e );
        }
        return designComponent;
    }
    
    /**
     * Get the formulas that supply property values if any formula is set.
     * @return formula property fields
     */
    @Override
    public List getPropertyFormulas() {
        List lst = super.getPropertyFormulas();
        Iterator sKey = properties.keySet().iterator();
        PropertyHolder h;
        while( sKey.hasNext() ) {
            h = (PropertyHolder)properties.get( sKey.next() );
            if( h.formula != null ) {
               	lst.add( h.formula );
            }
        }
        return lst;
    }

    /**
     * Sets the scale factor of the bean component
     * @param scale the scale factor, greater than 0
     * @throws IllegalArgumentException Wenn <code>scale</code> kleiner oder gleich 0 ist.
     */
    public void setScale( double scale ) throws IllegalArgumentException {
        // Zero is rejected here, but loadScaleAttribute accepts any parsed value; getScaleFactor
        // guards the result.
        if( scale <= 0 ){
        	throw new IllegalArgumentException("The scale factor has to be greater than zero.");
        }
        this.scale = scale;
    }

    /**
     * Gets the scale factor of the bean component
     * @return the scale factor
     */
    public double getScale() {
        return scale;
    }
    
    /**
     * Sets formula to calculating image scale
     * @param formula Fomula to calculate the image scale
     */
    public void setScaleFormula( FormulaField formula ) {
        FormulaField.clearFormula( this.scaleFormula );
        scaleFormula = attachFormula( formula, 1304, "scale" );
    }

    /**
     * Gets formula to calculating image scale
     * @return this field
     */
    public FormulaField getScaleFormula() {
        return scaleFormula;
    }
    
    /**
     * Attribute Action for Transfer Enviroment
     * @param id the property id of the scale
     * @param data the string value for a scale attribute
     */
    void loadScaleAttribute( int id, String data ) {
        switch( id ) {
            case 1304:
                scale = Double.parseDouble( data );
                break;
            default:
                break;
        }
    }

    /**
     * Attribute Action for Transfer Enviroment
     * @param id the property id of the scale
     * @param formula the formula to be stored for scaling the image.
     */
    void loadScaleFormulaAttribute( int id, FormulaField formula ) {
        switch( id ) {
            case 1304:
                setScaleFormula( formula );
                break;
            default:
                break;
        }
    }

    /**
     * returns scale factor if has been evaluated from formula or defaultscale
     * if none is set
     *
     * @return double
     */
    private final double getScaleFactor() {
        double scale = FormulaEvaluator.evaluateDouble( this.scaleFormula, this.scale, null );
        // A scale of 0.001 or less, including a zero or negative formula result, falls back to 1
        // so the division in applyScaleToComponent is never by zero.
        if( scale <= 0.001 ) {
            // avoid division by zero
            scale = 1;
        }
        return scale;
    }

    /**
     * Save the element to the output
     * @param out the print writer to write to
     * @param depth the intendation dept for invisible children
     */
    @Override
    void writeXml( PrintWriter out, int depth ) {
        String indent = BaseUtils.getSpaces( depth );
        depth++;

        String classname = beanClassName;
        // ErrorJavaBean is saved under the original class name so the report reopens with the real
        // bean once it can be loaded.
        if (beanClassName.equals("com.inet.report.beans.ErrorJavaBean")){
            //special saving for the ErrorJavaBean!
            try {
                classname = ((Properties)getBeanPropertyValue("properties")).getProperty("ErrorJavaBean.originalClassName");
            } catch (ReportException e) {
                // ignored
            }
        }
        out.print( indent + "<" + "Element" + XmlWriter.attribute( "type", "JavaBean" )
            + XmlWriter.attribute( "classname", classname ) + XmlWriter.attribute( "paintToImage", paintToImage + "" ) + getAdditionalAttributes() + ">\n" );

        // write general properties
        writeProperties( out, depth, Element.defaultValues );
        writePropertyFormulas( out, depth, Element.defaultValues );

        // default as generic
        writeGenericProperties( out, depth );

        // apply all properties
        writeExtendedProperties( out, depth );

        // Store scale properties
        writeScaleProperties( out, depth );

        // store bean value properties
        writeBeanProperties( out, depth );

        out.print( indent + "<" + "/" + "Element" + ">\n" );
    }

    /**
     * Supported Property names or attributes of the JavaBean Element.
     */
    public enum PropertyKind {

        /**
         * The default that contains al attributes that are common to all elements.
         */
        DefaultAttribute,
        /**
         * The scale factor of the bean component. The default is 1.0.
         */
        Scale,
        /**
         * The property of the JavaBean Element that is not included in the default attributes. Required name and value attributes
         * indicate which property is set.
         */
        BeanProperty

    }

    /**
     * The stock Element parser to read a JavaBean. {@inheritDoc}
     * @return null if no sub element parser is used.
     */
    @Override
    public NodeParser parseElement( ReportElementType parent, String name, Attributes attrs, Map<String, Object> endTasks ) throws FatalParserException {
    	String _vs="";
        ReportElementType type = ReportElementType.fromName(name);
        switch (type) {
            case SCALE:
            	return super.parseElement(parent,name,attrs,endTasks);
            default:
                try {
                    parseAttribute( name, attrs );
                } catch( Exception e ) {
                    // extended exceptions information
                    if( report.getEngine().parserExceptions == null ) {
                        report.getEngine().parserExceptions = new ArrayList<Exception>();
                    }
                    report.getEngine().parserExceptions.add(e);
                    e.printStackTrace();
                }
               	if (parent!=null) {
               	    // Elements without a value attribute are not forwarded to the superclass.
               	    if (attrs.getValue("value")==null) return null;
               	    switch( parent ) {
               	    	case JAVA_BEAN_PROPERTIES:
               	    	case JAVA_BEAN_FORMULA:
               	    	case CONDITIONED_PROPERTIES:
               	    	case GENERAL_PROPERTIES:{
               	    		super.parseElement(parent,name,attrs,endTasks);
               	    		break;
               	    	}
               	    	default:
               	    		break;
               	    }
               	}
                return null;
        }
    }

    /**
     * Load an attribute value.
     * @param name the attribute name
     * @param attrs the attribute values that depend on the name
     * @throws ReportException if a depending value can't be retrieved.
     */
    private void parseAttribute( String name, Attributes attrs ) throws ReportException {
        String value = attrs.getValue("value");
        if (value==null) return;
        PropertyKind _pk = PropertyKind.DefaultAttribute;
        try {
            _pk = PropertyKind.valueOf(name);
        } catch( IllegalArgumentException e ) {
            // use default if not supported.
        }
        switch(_pk) {
            case Scale:{
                double scale = Double.parseDouble(value);
                // Non-positive scales from the file are ignored, so setScale never throws while
                // parsing.
                if( scale > 0 ) {
                    setScale( scale );
                }
            } break;
            case BeanProperty :{
                String beanProperty = attrs.getValue("name");
                if (beanProperty==null) return;
                // Values arrive as strings; setBeanProperty converts them, or treats a ".string"
                // suffix as editor text.
                setBeanProperty(beanProperty, value);
            }break;
            default:
                break;
        }
    }
}
