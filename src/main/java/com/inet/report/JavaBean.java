package com.inet.report;

import com.inet.classloader.LoaderUtils;
import com.inet.lib.list.StringList;
import com.inet.lib.util.ColorUtils;
import com.inet.report.beans.ErrorJavaBean;
import com.inet.report.beans.IDataHandlerFactory;
import com.inet.report.beans.IDataHandlerSupport;
import com.inet.report.formula.FormulaUtils;
import com.inet.report.formula.ast.UDFWrapper;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.renderer.BorderPropertiesUtils;
import com.inet.report.util.ImageUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Rectangle;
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
 * <p>
 * This element represents a Java Beans component.
 * </p>
 */
public class JavaBean extends AbstractFontElement implements HyperlinkProperties, BorderProperties
{
    public static final String APPLY_PROPERTIES = "applyProperties";

    private static String BEAN_PROPERTY_FORMULA_ATT_NAME_PREFIX = "jbf_";

    private static Class<?>[] SUPPORTED_PROPERTY_TYPES = { String.class, Boolean.class, Byte.class,
            Character.class, Short.class, Integer.class, Long.class, Float.class, Double.class, BigInteger.class,
            BigDecimal.class, URL.class, Color.class, boolean.class, byte.class, char.class, short.class, int.class,
            long.class, float.class, double.class, Date.class, java.sql.Date.class, Time.class, Timestamp.class,
            byte[].class, };

    /**
     * DateFormat to parse string representation and to create one for properties of type Date.
     */
    private static DateFormat dateFormatterForSaveLoad = DateFormat.getDateTimeInstance( DateFormat.FULL,
                                                                                         DateFormat.FULL,
                                                                                         Locale.US );

    private transient Component bean;
    private transient Component defaultBean; // for default values

    private transient Customizer customizer;

    private String beanClassName;

    private final HashMap<String, PropertyValue> props = new HashMap<String, PropertyValue>();

    private boolean paintToImage = false;

    private double scale = 1;

    static {
        defaultAttributes.put( 1304, new Double( 1.0 ) );
    }

    /**
     * The formula for the scale factor of this java bean.
     */
    private FormulaField formulaScale;

    private static StringList invocationExceptionsAlreadyOccurredAndReadyToIgnore = new StringList();

    /**
     * Creates a JavaBean element.
     *
     * @param renderer the renderer for this JavaBean element
     * @param section the section for this JavaBean element
     */
    JavaBean( RendererBase<?> renderer, Section section )
    {
        super( 68, renderer, section );
    }

    /**
     * Set the fully qualified name of the bean class to run and to render. The bean has to be public
     * (ErrorJavaBean.CLASS_NAME is allowed although it is not even a bean) and it has to work lightweight.
     *
     * @param beanClassName the new bean class name.
     * @throws ReportException Exceptions while initializing the bean class (BeanNotFound, BeanNotValidBean,
     *             BeanNoPublicConstr, BeanNotComponent, BeanNotLoaded, BeanNotLightweight)
     */
    public void setBeanClassName( String beanClassName ) throws ReportException
    {
        if( beanClassName == null || !beanClassName.equals( this.beanClassName ) )
        {
            bean = null;
            defaultBean = null;
            customizer = null;
        }
        this.beanClassName = beanClassName;
        init();
    }

    /**
     * Get the fully qualified name of the bean class to run and to render.
     *
     * @return name.
     */
    public String getBeanClassName()
    {
        return beanClassName;
    }

    /**
     * The customizer or null if not available.
     *
     * @return the customizer as defined in BeanDescriptor or null
     */
    public Customizer getCustomizer()
    {
        if( customizer != null )
        {
            return customizer;
        }

        if( bean != null )
        {
            try
            {
                BeanDescriptor beanDescriptor = Introspector.getBeanInfo( bean.getClass() ).getBeanDescriptor();
                // The customizer is created once and cached. A failed creation is logged, and
                // creation is tried again on the next call.
                if( beanDescriptor != null && beanDescriptor.getCustomizerClass() != null )
                {
                    customizer = (Customizer)beanDescriptor.getCustomizerClass().newInstance();
                }
            }
            catch( Exception e )
            {
                BaseUtils.error( "can't create customizer" );
            }
        }

        return customizer;
    }

    /**
     * Returns all PropertyDescriptors of the bean.
     *
     * @return PropertyDescriptor array, empty if there is no bean.
     * @throws ReportException Any exception of the bean creation or introspection
     */
    PropertyDescriptor[] getBeanPropertyDescriptors() throws ReportException
    {
        try
        {
            if( bean != null )
            {
                PropertyDescriptor[] pds = Introspector.getBeanInfo( bean.getClass() ).getPropertyDescriptors();
                if( pds == null )
                {
                    return new PropertyDescriptor[0];
                }
                return pds;
            }
            return new PropertyDescriptor[0];
        }
        catch( IntrospectionException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }

    }

    /**
     * Return all PropertyDescriptors of the java bean that we want to show in the GUI.
     *
     * @return filtered PropertyDescriptor array
     * @throws ReportException Any exception of the bean creation or introspection
     */
    public PropertyDescriptor[] getBeanPropertyDescriptorsForGUI() throws ReportException
    {
        return filterPropertyDescriptors( getBeanPropertyDescriptors() );
    }

    /**
     * Return all PropertyDescriptors of the java bean that we want to show in the GUI. See code for which properties
     * are filtered.
     *
     * @param pdsOld origin PropertyDescriptor array
     * @return filtered PropertyDescriptor array
     */
    private PropertyDescriptor[] filterPropertyDescriptors( PropertyDescriptor[] pdsOld )
    {
        int count = 0;
        // Two passes: the first marks accepted descriptors and counts rejects, the second copies
        // accepted ones into an array sized exactly.
        final boolean[] accept = new boolean[pdsOld.length];
        for( int i = 0; i < pdsOld.length; i++ )
        {
            accept[i] = true;
            PropertyDescriptor pd = pdsOld[i];
            if( pd == null )
            {
                count++;
                accept[i] = false;
            }
            else
            {
                final String name = pd.getName();
                // Geometry, visibility, tooltip and buffering are controlled by the element
                // itself, so they are hidden from the GUI.
                if( "x".equals( name ) || "y".equals( name ) || "width".equals( name ) || "height".equals( name )
                    || "visible".equals( name ) || "toolTipText".equals( name ) || "doubleBuffered".equals( name )
                    || !isPropertySettableFromGUI( pd ) )
                {
                    count++;
                    accept[i] = false;
                }
            }
        }

        final PropertyDescriptor[] pds = new PropertyDescriptor[pdsOld.length - count];
        int pos = 0;
        for( int i = 0; i < pdsOld.length; i++ )
        {
            if( accept[i] )
            {
                pds[pos++] = pdsOld[i];
            }
        }
        return pds;
    }

    /**
     * Checks if the property has a supported data type.
     *
     * @param pd property
     * @return true/false
     */
    private boolean isPropertySettableFromGUI( PropertyDescriptor pd )
    {
        Class propertyType = pd.getPropertyType();
        if( propertyType == null )
        {
            return false;
        }

        for( int i = 0; i < SUPPORTED_PROPERTY_TYPES.length; i++ )
        {
            if( SUPPORTED_PROPERTY_TYPES[i].equals( propertyType ) )
            {
                // A supported type still needs both a getter and a setter to be editable.
                if( pd.getReadMethod() == null || pd.getWriteMethod() == null )
                {
                    return false;
                }
                else
                {
                    return true;
                }
            }
        }

        Class pecls = pd.getPropertyEditorClass();
        // Unsupported types are offered only when a property editor class is declared. Read and
        // write methods are not checked on this path.
        if( pecls != null && PropertyEditor.class.isAssignableFrom( pecls ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Returns a property descriptor of a bean property
     *
     * @param propertyName the name of the property
     * @return the PropertyDescriptor of the property
     * @throws ReportException if the property is unknown or any exception of the bean creation or introspection
     */
    PropertyDescriptor getBeanPropertyDescriptor( String propertyName ) throws ReportException
    {
        PropertyDescriptor[] pds = getBeanPropertyDescriptors();
        for( int i = 0; i < pds.length; i++ )
        {
            PropertyDescriptor pd = pds[i];
            if( pd.getName().equals( propertyName ) )
            {
                return pd;
            }
        }
        throw ReportExceptionFactory.createReportException( ErrorCode.UnknownBeanProperty, propertyName,
                                                            beanClassName );
    }

    /**
     * It is only allowed to set String properties and properties with property editors with a String via formula.
     *
     * @param propertyName The property of java bean
     * @param formula of the property
     * @throws ReportException Exceptions while initializing the bean class (BeanNotFound, BeanNotValidBean,
     *             BeanNoPublicConstr, BeanNotComponent, BeanNotLoaded, BeanNotLightweight)
     */
    public void setBeanProperty( String propertyName, FormulaField formula ) throws ReportException
    {
        // This compares references, not string contents, so only the ErrorJavaBean.CLASS_NAME
        // constant itself takes this branch. An equal string loaded from elsewhere would not
        // match.
        if( beanClassName == ErrorJavaBean.CLASS_NAME )
        {
            // JavaBean is an ErrorJavaBean: store formulas in the "formulas" property
            Properties props = (Properties)getBeanPropertyValue( "formulas" );
            if( props == null )
            {
                props = new Properties();
            }
            props.put( propertyName, formula );
            setBeanProperty( "formulas", props );
            return;
        }

        PropertyValue propertyValue = props.get( propertyName );
        if( propertyValue == null )
        {
            propertyValue = createPropertyValue( propertyName, false );
        }
        // Specific old formula references need be reset because they could be no longer valid
        FormulaField.resetOldFormulaReferences( propertyValue.formulaField );
        // Resetting the old references before replacing them keeps field references from a
        // previous formula from staying registered.
        propertyValue.formulaField = setPropertyFormulaType( formula, 1302, "javaBeanFormula" );
    }

    /**
     * Sets a bean property.
     *
     * @param propertyName name of the property
     * @param beanPropertyValue corresponding property value object
     * @throws ReportException Exceptions while converting (? cannot convert)
     */
    public void setBeanProperty( String propertyName, Object beanPropertyValue ) throws ReportException
    {
        // A null value is ignored, so it can never clear a property back to null.
        if( beanPropertyValue == null )
        {
            return;
        }

        // Reference comparisons again. The inner call passes the "properties" literal, which keeps
        // the recursion from wrapping the Properties object a second time.
        if( beanClassName == ErrorJavaBean.CLASS_NAME && propertyName != "properties" && propertyName != "formulas" )
        {
            // JavaBean is an ErrorJavaBean: store property values in properties (instead of formulas)
            Properties props = (Properties)getBeanPropertyValue( "properties" );
            if( props == null )
            {
                props = new Properties();
            }
            props.put( propertyName, beanPropertyValue );
            propertyName = "properties";
            beanPropertyValue = props;
        }

        // A saved name with the ".string" suffix marks a value written through a property editor.
        // The suffix is stripped and the text goes through the editor instead of type matching.
        if( propertyName.endsWith( ".string" ) )
        {
            setBeanPropertyStringRepresentation( propertyName.substring( 0, propertyName.indexOf( ".string" ) ),
                                                 beanPropertyValue );
            return;
        }

        PropertyValue propertyValue = props.get( propertyName );
        if( propertyValue == null )
        {
            propertyValue = createPropertyValue( propertyName, false );
        }

        // beanPropertyValue cannot be null

        Class clazz = beanPropertyValue.getClass();
        Class clazzp = propertyValue.clazz;
        if( clazzp == null )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.BeanCannotAssign, propertyName, beanClassName );
        }
        // When the classes match exactly the object is stored as is. A String for a non-String
        // property is parsed. Anything else, including a boxed value for a primitive property, is
        // stored unconverted and may fail later when the write method is invoked.
        if( clazzp.equals( clazz ) )
        {
            propertyValue.setValue( beanPropertyValue );
        }
        else if( clazz.equals( String.class ) )
        {
            propertyValue.setStringRepresentation( (String)beanPropertyValue );
        }
        else
        {
            propertyValue.setValue( beanPropertyValue );
        }
    }

    /**
     * Sets a bean property.
     *
     * @param propertyName name of the property
     * @param beanPropertyValue corresponding property value
     * @throws ReportException Exceptions while converting (? cannot convert)
     */
    private void setBeanPropertyStringRepresentation( String propertyName, Object beanPropertyValue )
            throws ReportException
    {
        PropertyValue propertyValue = props.get( propertyName );
        if( propertyValue == null )
        {
            propertyValue = createPropertyValue( propertyName, false );
        }

        propertyValue.setStringRepresentation( (String)beanPropertyValue );
    }

    /**
     * Try to convert string to object depending on class.
     *
     * @param value The value
     * @param clazz The class
     * @param editor PropertyEditor if available
     * @return Object or null
     * @throws ReportException Exceptions while converting (? cannot convert)
     */
    static Object convertFromString( final String value, Class<?> clazz, final java.beans.PropertyEditor editor )
            throws ReportException
    {
        // When the editor fails, the error is logged and the built-in conversions below are tried.
        if( editor != null )
        {
            try
            {
                editor.setAsText( value );
                return editor.getValue();
            }
            catch( Throwable t )
            {
                BaseUtils.error( t );
            }
        }

        String clazzName = clazz.getName();
        Object o = null;
        try
        {
            if( clazz.equals( Boolean.class ) || clazzName.equals( "boolean" ) )
            {
                o = Boolean.valueOf( value );

            }
            else if( clazz.equals( Byte.class ) || clazzName.equals( "byte" ) )
            {
                o = Byte.valueOf( value );

            }
            else if( clazz.equals( Character.class ) || clazzName.equals( "char" ) )
            {
                // Only the first character is kept. An empty string gives '\0'.
                o = new Character( value.length() > 0 ? value.charAt( 0 ) : '\0' );

            }
            else if( clazz.equals( Short.class ) || clazzName.equals( "short" ) )
            {
                o = Short.valueOf( value );

            }
            else if( clazz.equals( Integer.class ) || clazzName.equals( "int" ) )
            {
                o = Integer.valueOf( value );

            }
            else if( clazz.equals( Long.class ) || clazzName.equals( "long" ) )
            {
                o = Long.valueOf( value );

            }
            else if( clazz.equals( Float.class ) || clazzName.equals( "float" ) )
            {
                o = Float.valueOf( value );

            }
            else if( clazz.equals( Double.class ) || clazzName.equals( "double" ) )
            {
                o = Double.valueOf( value );

            }
            else if( clazz.equals( String.class ) )
            {
                o = value;

            }
            else if( clazz.equals( BigInteger.class ) )
            {
                o = new BigInteger( value );

            }
            else if( clazz.equals( BigDecimal.class ) )
            {
                o = new BigDecimal( value );

            }
            else if( clazz.equals( URL.class ) )
            {
                o = new URL( value );

            }
            else if( clazz.equals( Color.class ) )
            {
                // The stored integer is taken as ARGB with its alpha, matching getRGB in
                // convertToString. Example: -16777216 is opaque black.
                int i = Integer.valueOf( value ).intValue();
                o = new Color( i, true );
            }
            else if( clazz.equals( Date.class ) )
            {
                // Dates are written and read in the same US FULL date-time pattern. A DateFormat
                // is not thread safe, and this static instance is shared by all elements, so access
                // to it is synchronized.
                synchronized( dateFormatterForSaveLoad )
                {
                    o = dateFormatterForSaveLoad.parse( value );
                }
            }
            else if( clazz.equals( java.sql.Date.class ) )
            {
                java.util.Date date;
                synchronized( dateFormatterForSaveLoad )
                {
                    date = dateFormatterForSaveLoad.parse( value );
                }
                o = new java.sql.Date( date.getTime() );

            }
            else if( clazz.equals( Time.class ) )
            {
                synchronized( dateFormatterForSaveLoad )
                {
                    o = new Time( dateFormatterForSaveLoad.parse( value ).getTime() );
                }
            }
            else if( clazz.equals( Timestamp.class ) )
            {
                synchronized( dateFormatterForSaveLoad )
                {
                    o = new Timestamp( dateFormatterForSaveLoad.parse( value ).getTime() );
                }
            }
            else if( clazz.equals( Properties.class ) )
            {
                o = new Properties();
            }
            else
            {
                throw new Exception( "Cannot convert from string" );
            }
        }
        catch( Exception e )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.BeanCannotConvert, value, clazz.getName() );
        }
        return o;
    }

    /**
     * Returns the formula for the given bean property.
     *
     * @param propertyName property
     * @return FormulaField object
     * @throws ReportException Exceptions while converting (? cannot convert)
     */
    public FormulaField getBeanPropertyFormula( String propertyName ) throws ReportException
    {
        PropertyValue propertyValue = props.get( propertyName );
        if( propertyValue == null )
        {
            return null;
        }
        return PropertyConstants.setPropertyDefault( propertyValue.formulaField, propertyValue.value,
                                                     UDFWrapper.getCCTypeForClass( propertyValue.clazz ) );
    }

    /**
     * Returns the current value of the given property from the java bean.
     *
     * @param propertyName property
     * @return bean property value
     * @throws ReportException Exceptions while getting the property value (BeanNotFound, BeanNotValidBean,
     *             BeanNoPublicConstr, BeanNotComponent, BeanNotLoaded, BeanNotLightweight)
     */
    public Object getBeanPropertyValue( String propertyName ) throws ReportException
    {
        PropertyValue value = props.get( propertyName );
        if( value == null )
        {
            // Throws UnknownBeanProperty for names the bean does not have. A failure in the read
            // method only returns null.
            PropertyDescriptor pd = getBeanPropertyDescriptor( propertyName );
            try
            {
                // The value comes from defaultBean, so an unset property reports the bean's own
                // default and not a value changed on the live bean.
                return pd.getReadMethod().invoke( defaultBean, (Object[])null );
            }
            catch( Exception e )
            {
                // we cant return a property how it looked like originally
                BaseUtils.error( e );
                return null;
            }
        }
        else
        {
            return value.getValue();
        }
    }

    private void setValuesForBean( final double scale ) throws ReportException
    {
        init();

        // Element geometry is held in twips (15 per pixel at 96 dpi), so this gives the bean its
        // pixel size divided by the scale. Example: 3000 twips wide at scale 2 gives 3000/15/2 =
        // 100 pixels.
        bean.setSize( (int)( getWidth() / 15 / scale ),
                      (int)( getHeight() / 15 / scale ) );

        FontMetrics fm;
        if( Beans.isDesignTime() )
        {
            fm = getFontMetricsPixelRecomputeEveryTime( renderer );
        }
        else
        {
            fm = getFontMetricsPixel( renderer );
        }

        Font font = fm.getFont();
        boolean underline = getFontUnderline( renderer );
        boolean strikethrough = getFontStrikeout( renderer );
        if( underline || strikethrough )
        {
            Map<TextAttribute, Object> attributes = (Map<TextAttribute, Object>)font.getAttributes();
            if( underline )
            {
                attributes.put( TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON );
            }
            if( strikethrough )
            {
                attributes.put( TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON );
            }
            font = new Font( attributes );
        }
        // This bean class is excluded from receiving the report font.
        if( !"net.sourceforge.jeuclid.swing.JMathComponent".equals( beanClassName ) )
        {
            bean.setFont( font );
        }

        int fcolor = getFontColor( renderer );
        if( fcolor != -1 )
        {
            bean.setForeground( ColorUtils.toJavaColor( fcolor ) );
        }
        else
        {
            // Without a set color the bean gets opaque white (RGB -1), both for foreground and
            // background.
            bean.setForeground( new Color( -1 ) );
        }

        int backcolor = BorderPropertiesUtils.evalBackColor( this );
        if( backcolor != -1 )
        {
            bean.setBackground( ColorUtils.toJavaColor( backcolor ) );
        }
        else
        {
            bean.setBackground( new Color( -1 ) );
        }

        bean.setLocale( renderer.ressourceLocale );

        Iterator<PropertyValue> it = props.values().iterator();
        Object[] args = new Object[1];
        while( it.hasNext() )
        {
            final PropertyValue propertyValue = it.next();

            try
            {
                // Formulas are evaluated only at run time. In design time the stored static value
                // is written to the bean instead.
                if( propertyValue.formulaField != null && !Beans.isDesignTime() )
                {
                    Object value = PropertiesUtils.evalObjectProperty( propertyValue.formulaField,
                                                                       propertyValue.getValue(), null );
                    if( value == null )
                    {
                        args[0] = null;
                    }
                    else
                    {
                        args[0] = formulaValueToPropertyObject( propertyValue.clazz, value );
                    }
                    // A formula result of String for a non-String property is converted with the
                    // property editor when there is one. Without an editor the String is passed as
                    // is.
                    if( args[0] instanceof String && propertyValue.clazz != String.class )
                    {
                        PropertyEditor editor = propertyValue.getEditor();
                        if( editor != null )
                        {
                            editor.setAsText( (String)args[0] );
                            args[0] = editor.getValue();
                        }
                    }
                }
                else
                {
                    args[0] = propertyValue.getValue();

                }

                // args is shared across loop iterations and holds one slot for the single setter
                // argument.
                propertyValue.writeMethod.invoke( bean, args );
            }
            catch( InvocationTargetException e )
            {
                // With warnings disabled, a failing setter is skipped silently.
                if( !BaseUtils.isWarning() )
                {
                    continue;
                }

                // The key combines class name, property and exception message. Each distinct
                // failure is logged once per JVM, since the list is static and never cleared.
                final String key = beanClassName + propertyValue.name
                                   + e.getTargetException().getMessage();
                if( invocationExceptionsAlreadyOccurredAndReadyToIgnore.contains( key ) )
                {
                    continue;
                }

                invocationExceptionsAlreadyOccurredAndReadyToIgnore.addElement( key );

                StringBuilder buffer = new StringBuilder();
                buffer.append( '(' );
                for( int i = 0; i < args.length; i++ )
                {
                    if( i != 0 )
                    {
                        buffer.append( ',' );
                    }
                    buffer.append( args[i] );
                }
                buffer.append( ')' );
                String sargs = buffer.toString();
                buffer.setLength( 0 );
                buffer.append( "Exception occurred setting java bean property " );
                buffer.append( beanClassName );
                buffer.append( '.' );
                buffer.append( propertyValue.name );
                buffer.append( sargs );
                buffer.append( ':' );
                buffer.append( ' ' );
                buffer.append( e.getTargetException() );
                BaseUtils.warning( buffer.toString() );
                BaseUtils.warning( e.getTargetException() );
                BaseUtils.warning( "Please note that this exception will not be written to the log for this bean property if occurring again." );
            }
            catch( Throwable e )
            {
                if( BaseUtils.isError() )
                {
                    BaseUtils.error( "Error on setting:" + propertyValue.name );
                    BaseUtils.error( e );
                }
            }
        }
    }

    private Object formulaValueToPropertyObject( Class<?> clazz, final Object value ) throws Throwable
    {
        Object o = value;
        Class c = clazz;
        if( c.equals( Color.class ) )
        {
            // Formula colors arrive as numbers and are mapped through ColorUtils, not through the
            // ARGB constructor that convertFromString uses.
            o = ColorUtils.toJavaColor( ( (Number)o ).intValue() );
        }
        else if( c.equals( BigInteger.class ) )
        {
            Number n = (Number)o;
            // Going through longValue drops any fraction and limits the result to the long range.
            // Example: 12.9 gives BigInteger 12.
            o = new BigInteger( n.longValue() + "" );
        }
        else if( c.equals( BigDecimal.class ) )
        {
            Number n = (Number)o;
            // The double constructor keeps binary rounding error. Example: 0.1 becomes
            // 0.1000000000000000055511151231257827...
            o = new BigDecimal( n.doubleValue() );
        }
        else if( c.equals( URL.class ) )
        {
            o = new URL( (String)o );
        }
        else if( c.equals( byte.class ) || c.equals( Byte.class ) )
        {
            Number n = (Number)o;
            o = new Byte( n.byteValue() );
        }
        else if( c.equals( short.class ) || c.equals( Short.class ) )
        {
            Number n = (Number)o;
            o = new Short( n.shortValue() );
        }
        else if( c.equals( int.class ) || c.equals( Integer.class ) )
        {
            Number n = (Number)o;
            o = new Integer( n.intValue() );
        }
        else if( c.equals( long.class ) || c.equals( Long.class ) )
        {
            Number n = (Number)o;
            o = new Long( n.longValue() );
        }
        else if( c.equals( float.class ) || c.equals( Float.class ) )
        {
            Number n = (Number)o;
            o = new Float( n.floatValue() );
        }
        else if( c.equals( double.class ) || c.equals( Double.class ) )
        {
            Number n = (Number)o;
            o = new Double( n.doubleValue() );
        }
        else if( c.equals( char.class ) || c.equals( Character.class ) )
        {
            // Character properties expect a String formula result. An empty string gives a space
            // here, while convertFromString gives '\0'.
            final String s = (String)o;
            char value1 = ' ';
            if( s.length() > 0 )
            {
                value1 = s.charAt( 0 );
            }
            Character c0 = new Character( value1 );
            o = c0;
        }
        return o;
    }

    private void initGraphics( final Graphics2D g )
    {
        final int bc = BorderPropertiesUtils.evalBackColor( this );
        if( bc != -1 )
        {
            final Color c2 = ColorUtils.toJavaColor( bc );
            final Color color = g.getColor();
            boolean setColor = !c2.equals( color );
            if( setColor )
            {
                g.setColor( c2 );
            }
            g.fillRect( 0, 0, bean.getWidth(), bean.getHeight() );
            if( setColor )
            {
                g.setColor( color );
            }

        }
    }

    /**
     * Always returns true, and drawImage gets no further update callbacks through it.
     */
    class FakeImageObserver implements ImageObserver
    {
        @Override
        public boolean imageUpdate( Image img, int infoflags, int x, int y, int width, int height )
        {
            return true;
        }
    }

    /**
     * Draw to an image and then the image into the renderer.
     *
     * @param g the renderer to use.
     * @param scale scale factor to use.
     */
    private void drawToRendererAsImage( GraphicsBase g, final double scale )
    {
        // create the image
        Image cache = ImageUtils.newBufferedImage( getWidth() / 15, getHeight() / 15 );
        final Graphics2D g2 = (Graphics2D)cache.getGraphics();
        g2.scale( scale, scale );

        g2.setColor( Color.BLACK );
        initGraphics( g2 );
        drawInternal( g2 );
        g2.dispose();

        // now draw the image into the renderer
        Rectangle beanBounds = bean.getBounds();
        beanBounds.width = getWidth() / 15;
        beanBounds.height = getHeight() / 15;
        if( g.isSupportLocalCoordinates() )
        {
            g.setDeviceClip( beanBounds );
            g.drawImage( cache, 0, 0, new FakeImageObserver() );
        }
        else
        {
            // Without local coordinates the element position, including renderer offsets, is
            // converted from twips to pixels for the clip and draw origin.
            beanBounds.x = ( getX() + renderer.getXOffset() + renderer.getSubX() ) / 15;
            beanBounds.y = ( getY() + renderer.getYOffset() + renderer.getSubY() ) / 15;
            g.setDeviceClip( beanBounds );

            g.drawImage( cache, beanBounds.x, beanBounds.y, new FakeImageObserver() );
        }
    }

    private IDataHandlerFactory createDataHandlerFactory()
    {
        return new IDataHandlerFactory()
        {

            private Map<String, Field> map;

            /**
             * @see com.inet.report.beans.IDataHandlerFactory#getFieldValue(java.lang.String)
             */
            @Override
            public Object getFieldValue( String fieldName )
            {
                return renderer.getDataProvider().getFieldValueByName( fieldName );
            }

            /**
             * @see com.inet.report.beans.IDataHandlerFactory#getFieldsMap()
             */
            @Override
            public Map<String, Field> getFieldsMap()
            {
                if( map == null )
                {
                    map = new HashMap<String, Field>();
                    for( int i = 0; i < renderer.getFields().getDatabaseFieldsCount(); i++ )
                    {
                        try
                        {
                            DatabaseField field1 = renderer.getFields().getDatabaseField( i );
                            map.put( field1.getName(), field1 );
                        }
                        catch( ReportException e )
                        {
                            // can't happen
                        }
                    }
                    for( int i = 0; i < renderer.getFields().getFormulaFieldsCount(); i++ )
                    {
                        try
                        {
                            FormulaField field1 = renderer.getFields().getFormulaField( i );
                            map.put( field1.getName(), field1 );
                        }
                        catch( ReportException e )
                        {
                            // can't happen
                        }
                    }
                }
                return map;
            }
        };
    }

    private void drawInternal( Graphics2D g2 )
    {
        // in case of lightweight we force that child of the lightweight
        // component has no buffering to prevent renderer errors
        if( bean instanceof javax.swing.JComponent )
        {
            ( (javax.swing.JComponent)bean ).setDoubleBuffered( false );
        }
        boolean removeNotify = false;
        // paint needs a displayable component. A peer is attached only for the paint and removed
        // afterward, so no native resources stay held.
        if( !bean.isDisplayable() )
        {
            try
            {
                bean.addNotify();
                removeNotify = true;
            }
            catch( NullPointerException n )
            {
                // ignored, paint without notify
            }
        }
        bean.paint( g2 );
        if( removeNotify )
        {
            bean.removeNotify();
        }
    }

    /**
     * Draw the bean into renderer.
     *
     * @param g the renderer to use.
     */
    void draw( Graphics2D g )
    {
        final double scale = evalScale();
        try
        {
            // Errors while setting values are only warned about, and painting continues with
            // whatever state the bean has.
            setValuesForBean( scale );
        }
        catch( ReportException e )
        {
            BaseUtils.warning( "JavaBean error while setting bean values: " + e.getMessage() );
        }
        if( bean == null )
        {
            return;
        }
        if( isPaintToImage() )
        {
            // The cast assumes the image path is reached only with a GraphicsBase. Any other
            // Graphics2D causes a ClassCastException.
            drawToRendererAsImage( (GraphicsBase)g, scale );
        }
        else
        {
            if( g instanceof GraphicsBase )
            {
                AffineTransform gb2d = AffineTransform.getTranslateInstance( ( x + renderer.getXOffset()
                                                                               + renderer.getSubX() )
                                                                             / 15,
                                                                             ( y + renderer.getYOffset() + renderer.getSubY() )
                                                                                     / 15 );
                gb2d.scale( scale, scale );
                Shape s = this.bean.getBounds();
                GraphicsBase gb = (GraphicsBase)g;
                if( gb.isSupportLocalCoordinates() )
                {
                    // Local coordinates already include the position, so only the scale is
                    // applied, and only when it differs from 1 by more than 0.0001.
                    if( Math.abs( scale - 1 ) > 0.0001 )
                    {
                        gb.scale( scale, scale );
                    }
                }
                else
                {
                    s = gb2d.createTransformedShape( s );
                    gb.transform( gb2d );
                }
                ( (GraphicsBase)g ).setDeviceClip( s );
            }
            else
            {
                g.scale( scale, scale );
            }
            initGraphics( g );
            drawInternal( g );
            // The passed graphics is disposed here. Callers must hand in a copy they do not reuse.
            g.dispose();
        }
    }

    @Override
    void setPropertyFormulaNew( FormulaField formula )
    {
        // handle property formula for bean
        final String name = formula.getName();
        // Formulas named with the jbf_ prefix belong to bean properties. Every other name goes to
        // the element, with type 1304 additionally taken as the scale formula.
        if( name == null || !name.startsWith( BEAN_PROPERTY_FORMULA_ATT_NAME_PREFIX ) )
        {
            if( formula.propertyType == 1304 )
            {
                setScaleFormula( formula );
            }
            super.setPropertyFormulaNew( formula );
            return;
        }
        String propertyName = name.substring( BEAN_PROPERTY_FORMULA_ATT_NAME_PREFIX.length(), name.length() );
        // A bare prefix with an empty property name is ignored.
        if( propertyName.length() > 0 )
        {
            try
            {
                setBeanProperty( propertyName, formula );
            }
            catch( ReportException e )
            {
                renderer.addLoadException( e );
            }
        }
    }

    private void printGeneralJavaBeanPropertiesXML2( PrintWriter f, int indent )
    {
        String ind = BaseUtils.getIndent( indent );
        indent += 1;

        String elem = "GeneralJavaBeanProperties";
        StringBuilder buffer = new StringBuilder();
        // Scale is written only when it differs from the default 1.0 registered under 1304.
        if( !defaultAttributes.checkDouble( 1304, scale ) )
        {
            CoderXML.printAttributeXML2( buffer, indent, JavaBeanProps.Scale.name(), String.valueOf( scale ) );
        }
        if( formulaScale != null )
        {
            formulaScale.savePropertyFormulaXML2( buffer, indent, "scale" );
        }
        f.print( ind );
        f.print( "<" );
        f.print( elem );
        f.print( ">\n" );
        f.print( buffer.toString() );
        f.print( ind );
        f.print( "<" );
        f.print( "/" );
        f.print( elem );
        f.print( ">\n" );
    }

    private void printJavaBeanPropertiesXML2( PrintWriter f, int indent )
    {
        PropertyDescriptor[] pds = null;
        try
        {
            pds = getBeanPropertyDescriptors();
        }
        catch( Exception e )
        {
            BaseUtils.error( e );
            return;
        }

        StringBuilder buffer = new StringBuilder();
        if( beanClassName != ErrorJavaBean.CLASS_NAME )
        {
            for( int i = 0; i < pds.length; i++ )
            {
                String name = pds[i].getName();
                PropertyValue propertyValue = props.get( name );
                if( propertyValue == null )
                {
                    // no write method, no read method or was disabled by user
                    continue;
                }

                // only save values if different from default value
                Object def = this;
                // def starts as this, which never equals a property value, so a failed default
                // read still saves the value.
                try
                {
                    def = propertyValue.readMethod.invoke( defaultBean, (Object[])null );
                }
                catch( Exception e )
                {
                    BaseUtils.error( e );
                }
                // Values that have an editor are always saved as text with the ".string" suffix,
                // even when equal to the default.
                if( propertyValue.getEditor() != null )
                {
                    // We store the text representation. Using the property editor it is possible to get the
                    // text representation. The text representation is the safest way of comparison how the value will
                    // be stored and therefore we do not compare values directly.
                    outputNameValuePair( indent, buffer, JavaBeanProps.BeanProperty, name + ".string",
                                         propertyValue.getStringRepresentation() );
                }
                else
                {
                    try
                    {
                        if( renderer.getFormula().getFormulaUtils().compareImpl( def, propertyValue.getValue() ) != 0 )
                        {
                            outputNameValuePair( indent, buffer, JavaBeanProps.BeanProperty, name,
                                                 propertyValue.getStringRepresentation() );
                        }
                    }
                    catch( NullPointerException e )
                    {
                        if( FormulaUtils.compareStatic( def, propertyValue.getValue() ) != 0 )
                        {
                            outputNameValuePair( indent, buffer, JavaBeanProps.BeanProperty, name,
                                                 propertyValue.getStringRepresentation() );
                        }
                    }
                }

                // save formulas
                if( propertyValue.formulaField != null )
                {
                    // Renames the formula to the prefixed property name so setPropertyFormulaNew
                    // can route it back when loading.
                    propertyValue.formulaField.name = BEAN_PROPERTY_FORMULA_ATT_NAME_PREFIX + name;
                    propertyValue.formulaField.savePropertyFormulaXML2( buffer, indent + 1, "javaBeanFormula" );
                }
            }
        }
        else
        {
            // ErrorJavaBean --> store properties and formulas
            try
            {
                // A clone is modified, so removing the original class name does not touch the live
                // properties.
                Properties props = (Properties)( ( (Properties)getBeanPropertyValue( "properties" ) ).clone() );
                props.remove( "ErrorJavaBean.originalClassName" ); // do not store original class name
                String[] keys = props.keySet().toArray( new String[props.size()] );
                for( int i = 0; i < keys.length; i++ )
                {
                    outputNameValuePair( indent, buffer, JavaBeanProps.BeanProperty, keys[i],
                                         props.getProperty( keys[i] ) );
                }

                props = (Properties)getBeanPropertyValue( "formulas" );
                keys = props.keySet().toArray( new String[props.size()] );
                for( int i = 0; i < keys.length; i++ )
                {
                    String name = keys[i];
                    FormulaField formula = (FormulaField)props.get( name );
                    formula.name = BEAN_PROPERTY_FORMULA_ATT_NAME_PREFIX + name;
                    formula.savePropertyFormulaXML2( buffer, indent + 1, "javaBeanFormula" );
                }
            }
            catch( ReportException e )
            {
                // ignored, nothing more to store
            }
        }

        // The JavaBeanProperties block is written only when at least one value or formula was
        // written.
        if( buffer.length() > 0 )
        {
            String ind = BaseUtils.getIndent( indent );
            f.print( ind );
            f.print( "<JavaBeanProperties>\n" );
            f.print( buffer.toString() );
            f.print( ind );
            f.print( "</JavaBeanProperties>\n" );
        }
    }

    private void outputNameValuePair( int indent, StringBuilder buffer, JavaBeanProps type, String name, String value )
    {
        final StringBuilder f = new StringBuilder();
        f.append( BaseUtils.getIndent( indent + 1 ) );
        f.append( "<" );
        f.append( type.name() );
        f.append( CoderXML.printParameter( "name", name ) );
        f.append( CoderXML.printParameter( "value", value ) );
        f.append( "/" );
        f.append( ">\n" );

        buffer.append( f.toString() );
    }

    /**
     * @param object the value for the field
     * @param editor PropertyEditor or null
     * @return the formatted string representation if the property has a text editor and the object supports it. Or the
     *         string representation if the object is a Color, Date. Or the toString value otherwise.
     */
    static String convertToString( final Object object, final PropertyEditor editor )
    {
        if( editor != null )
        {
            try
            {
                editor.setValue( object );
                return editor.getAsText();
            }
            catch( Throwable t )
            {
                BaseUtils.error( t );
            }
        }
        if( object instanceof Color )
        {
            return String.valueOf( ( (Color)object ).getRGB() );
        }
        else if( object instanceof java.util.Date )
        {
            synchronized( dateFormatterForSaveLoad )
            {
                return dateFormatterForSaveLoad.format( (java.util.Date)object );
            }
        }
        else
        {
            return String.valueOf( object );
        }
    }

    public enum JavaBeanProps
    {
        DefaultAttribute,

        Scale,

        BeanProperty;
    }

    /**
     * Can be used to check if a bean is valid (can be instantiated and is lightweight) <br>
     * If the bean is not valid a ReportException is thrown based on the ErrorCode
     *
     * @param className The name of the class to check.
     * @throws ReportException BeanNotFound, BeanNotValidBean, BeanNoPublicConstr, BeanNotComponent, BeanNotLoaded,
     *             BeanNotLightweight
     */
    public static void checkBean( String className ) throws ReportException
    {
        try
        {
            // Creates a throwaway instance only to test that the class loads, is a Component and
            // is not headless-only.
            Component comp = (Component)LoaderUtils.classForName( className ).newInstance();
            if( comp == null )
            {
                // shouldn't happen
            }
        }
        catch( ClassNotFoundException e )
        {
            Object[] args = { className, e };
            throw ReportExceptionFactory.createReportException( ErrorCode.BeanNotFound, args );
        }
        catch( InstantiationException e )
        {
            Object[] args = { className, e };
            throw ReportExceptionFactory.createReportException( ErrorCode.BeanNotValidBean, args );
        }
        catch( IllegalAccessException e )
        {
            Object[] args = { className, e };
            throw ReportExceptionFactory.createReportException( ErrorCode.BeanNoPublicConstr, args );
        }
        catch( ClassCastException e )
        {
            Object[] args = { className, e };
            throw ReportExceptionFactory.createReportException( ErrorCode.BeanNotComponent, args );
        }
        catch( LinkageError e )
        {
            Object[] args = { className, e };
            throw ReportExceptionFactory.createReportException( ErrorCode.BeanNotLoaded, args );
        }
        catch( HeadlessException e )
        {
            Object[] args = { className };
            throw ReportExceptionFactory.createReportException( ErrorCode.BeanNotLightweight, args );
        }
        int lastDot = className.lastIndexOf( '.' );
        // Index 8 is the dot after "java.awt", so only classes directly in that package are
        // refused; subpackages such as java.awt.image have their last dot elsewhere and pass this
        // test.
        if( lastDot == 8 ) // Position of dot in "java.awt.---" --> Check if class is a normal awt component
        {
            String packageName = className.substring( 0, lastDot );
            if( "java.awt".equals( packageName ) )
            {
                // awt components are not lightweight
                Object[] args = { className };
                throw ReportExceptionFactory.createReportException( ErrorCode.BeanNotLightweight, args );
            }
        }
    }

    private void init() throws ReportException
    {
        // Runs only once per element and class name; setBeanClassName drops the instances when the
        // name changes.
        if( bean == null && beanClassName != null )
        {
            try
            {
                Class<?> clazz = LoaderUtils.classForName( beanClassName );
                bean = (Component)clazz.newInstance();
                // A second, untouched instance supplies default values. Saving compares against
                // it, and getBeanPropertyValue reads from it for properties that were never set.
                defaultBean = (Component)clazz.newInstance();
                if( bean instanceof IDataHandlerSupport )
                {
                    ( (IDataHandlerSupport)bean ).setDataHandlerFactory( createDataHandlerFactory() );
                }
            }
            catch( ClassNotFoundException e )
            {
                Object[] args = { beanClassName, e };
                throw ReportExceptionFactory.createReportException( ErrorCode.BeanNotFound, args );
            }
            catch( InstantiationException e )
            {
                Object[] args = { beanClassName, e };
                throw ReportExceptionFactory.createReportException( ErrorCode.BeanNotValidBean, args );
            }
            catch( IllegalAccessException e )
            {
                Object[] args = { beanClassName, e };
                throw ReportExceptionFactory.createReportException( ErrorCode.BeanNoPublicConstr, args );
            }
            catch( ClassCastException e )
            {
                Object[] args = { beanClassName, e };
                throw ReportExceptionFactory.createReportException( ErrorCode.BeanNotComponent, args );
            }
            catch( LinkageError e )
            {
                Object[] args = { beanClassName, e };
                throw ReportExceptionFactory.createReportException( ErrorCode.BeanNotLoaded, args );
            }
            // The same java.awt package test as in checkBean, done after both instances exist, so
            // a refused class still leaves bean and defaultBean set.
            int lastDot = beanClassName.lastIndexOf( '.' );
            if( lastDot == 8 )
            {
                String packageName = beanClassName.substring( 0, lastDot );
                if( "java.awt".equals( packageName ) )
                {
                    // Normal awt component was created heavyweight
                    Object[] args = { beanClassName };
                    throw ReportExceptionFactory.createReportException( ErrorCode.BeanNotLightweight, args );
                }
            }

            // Property values may be filled from XML before the bean exists, so their reflective
            // methods and editor class are reattached here. An unknown property name aborts init
            // with a ReportException.
            for( PropertyValue pv : props.values() )
            {
                final PropertyDescriptor pd = getBeanPropertyDescriptor( pv.name );
                pv.readMethod = pd.getReadMethod();
                pv.writeMethod = pd.getWriteMethod();
                try
                {
                    pv.propertyEditorClass = pd.getPropertyEditorClass();
                }
                catch( Throwable t )
                {
                    BaseUtils.error( t );
                }
            }
        }
    }

    /**
     * Fires <code>APPLY_PROPERTIES</code> on customizer and read property values from bean to set in defaultBean.
     *
     * @throws ReportException if the bean properties can't be read
     */
    public void applyProperties() throws ReportException
    {
        if( getCustomizer() != null )
        {
            // Fires APPLY_PROPERTIES before all values are copied from the live bean, so the
            // customizer can push its edits first.
            if( customizer instanceof JComponent )
            {
                ( (JComponent)customizer ).firePropertyChange( APPLY_PROPERTIES, false, true );
            }
            PropertyDescriptor[] pds = getBeanPropertyDescriptors();
            for( PropertyDescriptor pd : pds )
            {
                if( pd.getReadMethod() != null && pd.getWriteMethod() != null )
                {
                    createPropertyValue( pd.getName(), true );
                }
            }
        }
    }

    /**
     * Creates and registers the value holder of a bean property.
     *
     * @param propertyName the name of the property
     * @param fromBean read from bean if true, else from defaultBean
     * @return the new property value
     * @throws ReportException if the property is unknown or has no read or write method
     */
    private final PropertyValue createPropertyValue( String propertyName, boolean fromBean ) throws ReportException
    {
        final PropertyDescriptor pd = getBeanPropertyDescriptor( propertyName );
        PropertyValue propertyValue = new PropertyValue();
        propertyValue.readMethod = pd.getReadMethod();
        propertyValue.writeMethod = pd.getWriteMethod();

        // Read-only or write-only properties cannot be registered and raise BeanNoRWMethod.
        if( propertyValue.readMethod == null || propertyValue.writeMethod == null )
        {
            Object[] args = { propertyName };
            throw ReportExceptionFactory.createReportException( ErrorCode.BeanNoRWMethod, args );
        }

        propertyValue.clazz = pd.getPropertyType();
        try
        {
            propertyValue.propertyEditorClass = pd.getPropertyEditorClass();
        }
        catch( Throwable e )
        {
            BaseUtils.error( e );
        }
        try
        {
            // The read may fail without stopping registration. value then stays null and getValue
            // may later return null.
            propertyValue.setValue( propertyValue.readMethod.invoke( fromBean ? bean : defaultBean, (Object[])null ) );
        }
        catch( Exception e )
        {
            BaseUtils.error( e );
        }
        propertyValue.name = propertyName;

        // Replaces any earlier holder for the name, and the old formula is lost. applyProperties
        // calls this for every property.
        props.put( propertyName, propertyValue );
        return propertyValue;
    }

    /**
     * Holds the properties values and the corresponding read/write method.
     */
    static private final class PropertyValue implements Serializable
    {

        String name;

        transient Object value;

        // fallback
        String stringRepresentationValue;

        Class<?> clazz;

        FormulaField formulaField;

        transient Method readMethod;

        transient Method writeMethod;

        Class<?> propertyEditorClass;

        transient PropertyEditor editor;

        PropertyValue()
        {

        }

        Object getValue()
        {
            if( value != null )
            {
                return value;
            }
            else if( stringRepresentationValue != null )
            {
                try
                {
                    // The converted value is cached. A failed conversion returns null and is tried
                    // again on the next call.
                    value = convertFromString( stringRepresentationValue, clazz, getEditor() );
                    return value;
                }
                catch( ReportException e )
                {
                    return null;
                }
            }
            return null;
        }

        /**
         * The method check the string representation first. That string representation may be inaccurate and a
         * converter of propertyEditor creates a formatted text for the value.
         *
         * @return the string representation if available. Or a string representation of the value created by the
         *         related property editor or by Object.toString()
         */
        String getStringRepresentation()
        {
            if( stringRepresentationValue != null )
            {
                return stringRepresentationValue;
            }
            else if( value != null )
            {
                stringRepresentationValue = convertToString( value, getEditor() );
                return stringRepresentationValue;
            }
            return null;
        }

        void setValue( Object v )
        {
            this.value = v;
            // Both forms are kept in sync. The text is taken from the editor when there is one,
            // otherwise from toString.
            this.stringRepresentationValue = convertToString( value, getEditor() );
        }

        void setStringRepresentation( String v )
        {
            this.stringRepresentationValue = v;
            try
            {
                // On a failed parse the text is replaced while value keeps its previous object, so
                // the two can differ.
                this.value = convertFromString( stringRepresentationValue, clazz, getEditor() );
            }
            catch( ReportException e )
            {
                // value stays unchanged
            }
        }

        PropertyEditor getEditor()
        {
            if( editor != null )
            {
                return editor;
            }
            if( propertyEditorClass != null )
            {
                try
                {
                    // The editor is created lazily and cached. Instantiation failures give null,
                    // and the class is tried again next time.
                    editor = (PropertyEditor)propertyEditorClass.newInstance();
                    return editor;
                }
                catch( InstantiationException e )
                {
                    return null;
                }
                catch( IllegalAccessException e )
                {
                    return null;
                }
            }
            return null;
        }

    }

    /**
     * <code>true</code> if the java bean should paint to an image before it is paint to the renderer. All java beans
     * are lightweight. So it depends on the java bean if this option should be selected or not.
     *
     * @return <code>true</code> if the java bean should paint to an image before it is paint to the renderer.
     */
    public boolean isPaintToImage()
    {
        return paintToImage;
    }

    /**
     * Set <code>true</code> if the java bean should paint to an image before it is paint to the renderer. All java
     * beans are lightweight. So it depends on the java bean if this option should be selected or not.
     *
     * @param isPaintToImage The paintToImage to set.
     */
    public void setPaintToImage( boolean isPaintToImage )
    {
        this.paintToImage = isPaintToImage;
    }

    /**
     * Returns the bean component with the current values set. Exceptions while setting the values are only logged.
     *
     * @return the bean component
     */
    public Component getBeanComponent()
    {
        try
        {
            setValuesForBean( evalScale() );
        }
        catch( ReportException e )
        {
            BaseUtils.warning( e );
        }
        return bean;
    }

    @Override
    public List<FormulaField> getPropertyFormulas()
    {
        final List<FormulaField> ret = super.getPropertyFormulas();
        Iterator<PropertyValue> it = props.values().iterator();
        while( it.hasNext() )
        {
            final PropertyValue propertyValue = it.next();
            if( propertyValue.formulaField != null )
            {
                ret.add( PropertyConstants.setPropertyDefault( propertyValue.formulaField, propertyValue.value,
                                                               UDFWrapper.getCCTypeForClass( propertyValue.clazz ) ) );
            }
        }
        return ret;
    }

    /**
     * Set the scale factor for this java bean. Must not be zero or lower.
     *
     * @param scale The scale factor.
     * @throws IllegalArgumentException when the scale factor is not greater than zero.
     */
    public void setScale( double scale ) throws IllegalArgumentException
    {
        if( scale <= 0 )
        {
            throw new IllegalArgumentException( "The scale factor has to be greater than zero." );
        }
        this.scale = scale;
    }

    /**
     * @return Get the scale factor of this java bean.
     */
    public double getScale()
    {
        return scale;
    }

    /**
     * Set the formula for the scale factor of this java bean. The formula overwrites the scale factor.
     *
     * @param scale The scale factor formula.
     */
    public void setScaleFormula( FormulaField scale )
    {
        FormulaField.resetOldFormulaReferences( formulaScale );
        formulaScale = setPropertyFormulaType( scale, 1304, "scale" );
    }

    /**
     * Get the formula for the scale factor of this java bean.
     *
     * @return The scale factor formula.
     */
    public FormulaField getScaleFormula()
    {
        return formulaScale;
    }

    void readGeneralJavaBeanProps( final int type, final String value )
    {
        switch( type )
        {
            case 1304:
                // Loaded scale is taken unchecked here, unlike setScale, which rejects values of
                // zero or less.
                scale = Double.parseDouble( value );
                break;
        }
    }

    void readGeneralJavaBeanFormulas( final int type, final FormulaField formulaField )
    {
        switch( type )
        {
            case 1304:
                setScaleFormula( formulaField );
                break;
        }
    }

    private final double evalScale()
    {
        // evaluate formula:
        double val = PropertiesUtils.evalDoubleProperty( formulaScale, scale, null );
        // Results at or below 0.001, including zero and negative values from a formula, fall back
        // to 1 so the later division by scale stays safe.
        if( val <= 0.001 )
        { // due to reduce the effect of rounding issues
            val = 1;
        }
        return val;
    }

    @Override
    public List<? extends ReportComponent> getSubComponents()
    {
        return null;
    }

    @Override
    void saveXML2( PrintWriter f, int indent )
    {
        try
        {
            // Saving first retries creating the bean, so that default values and descriptors are
            // available for comparison.
            init(); // try again to get the values
        }
        catch( ReportException e )
        {
            BaseUtils.warning( "JavaBean error while saving bean values: " + e.getMessage() );
        }

        final String ind = BaseUtils.getIndent( indent );
        indent += 1;

        String beanClass = beanClassName;
        if( beanClassName == ErrorJavaBean.CLASS_NAME )
        {
            // Get original Bean Class of ErrorBean
            try
            {
                // For an ErrorJavaBean the class name originally requested is written back, so the
                // report keeps the real bean class.
                beanClass = ( (Properties)getBeanPropertyValue( "properties" ) ).getProperty( "ErrorJavaBean.originalClassName" );
            }
            catch( ReportException e )
            {
                // non specific
            }
        }

        final String elem = "Element";
        f.print( ind );
        f.print( "<" );
        f.print( elem );
        f.print( CoderXML.printParameter( "type", "JavaBean" ) );
        f.print( CoderXML.printParameter( "classname", beanClass ) );
        f.print( CoderXML.printParameter( "paintToImage", paintToImage + "" ) );
        f.print( printSizeAndPosition() );
        f.print( ">\n" );

        printCommonPropertiesXML2( f, indent, Element.defaultAttributes );
        printBorderPropertiesXML2( f, indent, Element.defaultAttributes );
        printFontPropertiesXML2( f, indent );
        printHyperlinkPropertiesXML2( f, indent );
        printGeneralJavaBeanPropertiesXML2( f, indent );
        printJavaBeanPropertiesXML2( f, indent );

        f.print( ind );
        f.print( "<" );
        f.print( "/" );
        f.print( elem );
        f.print( ">\n" );
    }

    /**
     * Parse one element.
     *
     * @param parent parent XMLTag
     * @param localName the name without prefix
     * @param attributes the attributes of the tag
     * @param refs the references hash map
     * @return the parser of a property formula or <code>null</code>.
     */
    @Override
    public NodeParser parseElement( XMLTag parent, String localName, Attributes attributes, Map<String, Object> refs ) throws FatalParserException
    {
        String y1;
        XMLTag el = XMLTag.getValueOf( localName );
        switch( el )
        {
            case PropertyFormula:
                return super.parseElement( parent, localName, attributes, refs );
        }

        // Read Java Bean properties
        try
        {
            readJavaBeanProps( localName, attributes );
        }
        catch( Exception e )
        {
            // internal data problem but continue loading
            renderer.addLoadException( e );
        }
        // Common property tags are delegated only when they carry a value attribute.
        if( parent != null )
        { // common properties
            y1 = attributes.getValue( "value" );
            if( y1 == null )
            {
                return null;
            }
            switch( parent )
            {
                case BorderProperties:
                case CommonProperties:
                case FontProperties:
                case HyperlinkProperties:
                    super.parseElement( parent, localName, attributes, refs );
                    break;
            }
        }
        return null;
    }

    private void readJavaBeanProps( String localName, final Attributes attributes ) throws ReportException
    {
        final String value = attributes.getValue( "value" );
        if( value == null )
        {
            return;
        }

        JavaBeanProps type1 = JavaBeanProps.DefaultAttribute;
        try
        {
            // Unknown tag names map to DefaultAttribute, which this switch ignores.
            type1 = JavaBeanProps.valueOf( localName );
        }
        catch( IllegalArgumentException iae )
        {
            // do nothing
        }
        switch( type1 )
        {
            case Scale:
                final double newScale = Double.parseDouble( value );
                // A scale of zero or less read from XML is ignored, and the previous scale stays.
                if( newScale > 0 )
                {
                    setScale( newScale );
                }
                break;
            case BeanProperty:
                final String propertyName = attributes.getValue( "name" );
                if( propertyName == null )
                {
                    return;
                }
                // The value arrives as a String and is parsed against the property type, or passed
                // through the editor for names ending in ".string".
                setBeanProperty( propertyName, value );
                break;
        }
    }

}
