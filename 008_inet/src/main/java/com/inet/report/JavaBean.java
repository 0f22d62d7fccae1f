package com.inet.report;

import com.inet.lib.list.StringList;
import com.inet.report.formula.FormulaFunctions;
import com.inet.report.parser.ElementParseException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElement;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.image.ImageObserver;
import java.beans.BeanInfo;
import java.beans.Beans;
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

public class JavaBean extends AbstractFontElement implements HyperlinkProperties {

	/** Name prefix of the formulas that hold the values of bean properties. **/
	private static String propertyFormulaPrefix = "jbf_";

	private static Class[] supportedTypes = new Class[] { String.class, Boolean.class, Byte.class, Character.class,
			Short.class, Integer.class, Long.class, Float.class, Double.class, BigInteger.class, BigDecimal.class,
			URL.class, Color.class, Boolean.TYPE, Byte.TYPE, Character.TYPE, Short.TYPE, Integer.TYPE, Long.TYPE,
			Float.TYPE, Double.TYPE, Date.class, java.sql.Date.class, Time.class, Timestamp.class, byte[].class };

	private static DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL,
			Locale.US);

	private transient Component designComponent;

	private transient Component valueComponent;

	private String beanClassName;

	private final HashMap propertyValues = new HashMap();

	private boolean paintToImage = false;
	private double scale = 1.0;
	private FormulaField scaleFormula;

	static {
		am.put(1304, new Double(1.0));
	}

	/** Hilfs Set um alle bereits geloggten Fehler zu protokollieren */
	private static StringList reportedErrors = new StringList();

	/**
	 * Create a new JavaBean.
	 * 
	 * @param context
	 *            The report context
	 * @param section
	 *            The Section that the JavaBean is created in
	 */
	JavaBean(ReportContext2 context, Section section) {
		super(68, context, section);
	}

	/**
	 * Setzt den Klassen Namen des Beans. Das Bean wird automatisch angelegt, falls es noch nicht existiert.
	 * 
	 * @param beanClassName
	 *            The fully qualified class name of the Bean
	 * @throws ReportException
	 *             if the bean could not be created for any reason
	 */
	public void setBeanClassName(String beanClassName) throws ReportException {
		if (beanClassName == null || !beanClassName.equals(this.beanClassName)) {
			designComponent = null;
			valueComponent = null;
		}
		this.beanClassName = beanClassName;
		createBeanInstances();
	}

	/**
	 * Returns the bean class name.
	 * 
	 * @return The fully qualified class name of the java bean
	 */
	public String getBeanClassName() {
		return beanClassName;
	}

	/**
	 * Returns all property descriptors of the Bean.
	 * 
	 * @return Alle property descriptors der Bean oder ein leeres Array. Niemals <code>null</code>.
	 * @throws ReportException
	 *             Wenn die Bean Properties nicht gelesen werden können.
	 */
	PropertyDescriptor[] introspectPropertyDescriptors() throws ReportException {
		try {
			if (designComponent != null) {
				BeanInfo info = Introspector.getBeanInfo(designComponent.getClass());
				PropertyDescriptor[] properties = info.getPropertyDescriptors();
				if (properties == null) {
					return new PropertyDescriptor[0];
				}
				return properties;
			}
			return new PropertyDescriptor[0];
		} catch (IntrospectionException ex) {
			throw EngineReportExceptionFactory.createWrapException(bb.A(), ex);
		}
	}

	/**
	 * Returns all property descriptors of the Bean, that should be visible to the user via the GUI.
	 * 
	 * @return The property descriptors
	 * @throws ReportException
	 *             Wenn die Bean Properties nicht gelesen werden können.
	 */
	public PropertyDescriptor[] getBeanPropertyDescriptorsForGUI() throws ReportException {
		PropertyDescriptor[] descriptors = introspectPropertyDescriptors();
		descriptors = filterGuiPropertyDescriptors(descriptors);
		return descriptors;
	}

	/**
	 * Filtert alle PropertyDescriptor heraus, die wir gar nicht darstellen bzw nicht nutzen wollen oder können.
	 * 
	 * @param descriptors
	 *            the descriptors to filter
	 * @return Gefiltertes Array mit PropertyDescriptors
	 */
	private PropertyDescriptor[] filterGuiPropertyDescriptors(PropertyDescriptor[] descriptors) {
		int filterCount = 0;
		boolean[] keepDescriptor = new boolean[descriptors.length];
		for (int i = 0; i < descriptors.length; i++) {
			keepDescriptor[i] = true;
			PropertyDescriptor propertyDescriptor = descriptors[i];
			if (propertyDescriptor == null) {
				filterCount++;
				keepDescriptor[i] = false;
				continue;
			}
			String propertyName = propertyDescriptor.getName();
			if ("x".equals(propertyName) || "y".equals(propertyName) || "width".equals(propertyName)
					|| "height".equals(propertyName) || "visible".equals(propertyName)
					|| "toolTipText".equals(propertyName) || "doubleBuffered".equals(propertyName)
					|| !isEditableProperty(propertyDescriptor)) {
				filterCount++;
				keepDescriptor[i] = false;
			}
		}
		PropertyDescriptor[] result = new PropertyDescriptor[descriptors.length - filterCount];
		int index = 0;
		for (int i = 0; i < descriptors.length; i++) {
			if (keepDescriptor[i]) {
				result[index++] = descriptors[i];
			}
		}
		return result;
	}

	private boolean isEditableProperty(PropertyDescriptor propertyDescriptor) {
		Class type = propertyDescriptor.getPropertyType();
		if (type == null) {
			return false;
		}
		for (int i = 0; i < supportedTypes.length; i++) {
			if (supportedTypes[i].equals(type)) {
				if (propertyDescriptor.getReadMethod() != null && propertyDescriptor.getWriteMethod() != null) {
					return true;
				}
				return false;
			}
		}
		Class editorClass = propertyDescriptor.getPropertyEditorClass();
		if (editorClass != null && PropertyEditor.class.isAssignableFrom(editorClass)) {
			return true;
		}
		return false;
	}

	/**
	 * Find the PropertyDescriptor for the given propertyName. The Bean has to be loaded in order to get all properties, but this method may be
	 * used with design-time instances.
	 * 
	 * @param name
	 *            the name of the bean property
	 * @return the corresponding PropertyDescriptor.
	 * @throws ReportException
	 *             if the bean could not be instantiated or the property descriptor could not be found
	 */
	PropertyDescriptor findPropertyDescriptor(String name) throws ReportException {
		PropertyDescriptor[] descriptors = introspectPropertyDescriptors();
		for (int i = 0; i < descriptors.length; i++) {
			PropertyDescriptor descriptor = descriptors[i];
			if (descriptor.getName().equals(name)) {
				return descriptor;
			}
		}
		throw EngineReportExceptionFactory.createReportException(bb.A(), "UnknownBeanProperty", name, beanClassName);
	}

	/**
	 * Set the value of the Bean property to use a formula.
	 * 
	 * @param name
	 *            name of the Bean property
	 * @param formula
	 *            the formula
	 * @throws ReportException
	 *             if the bean could not be instantiated or the property descriptor could not be found
	 */
	public void setBeanProperty(String name, FormulaField formula) throws ReportException {
		PropertyValue p = (PropertyValue) propertyValues.get(name);
		if (p == null) {
			p = createPropertyValue(name);
		}
		FormulaField.b(p.formula);
		// If no PropertyValue exists yet, one is created first, which looks up the descriptor and
		// fails for unknown properties or ones without both a getter and a setter.
		p.formula = a(formula, 1302, "javaBeanFormula");
	}

	/**
	 * Sets a constant value of the bean property.
	 * 
	 * @param name
	 *            the name of the bean property
	 * @param value
	 *            the value of the bean property
	 * @throws ReportException
	 *             if the bean could not be instantiated or the property descriptor could not be found
	 */
	public void setBeanProperty(String name, Object value) throws ReportException {
		// A null value is dropped without effect, so a property can't be reset to null through
		// this method.
		if (value == null) {
			return;
		}
		// A name ending in ".string" carries the text form written for properties that have a
		// property editor; for example "text.string" sets the property "text" from its string
		// form.
		if (name.endsWith(".string")) {
			setBeanPropertyText(name.substring(0, name.indexOf(".string")), value);
		} else {
			PropertyValue pv = (PropertyValue) propertyValues.get(name);
			if (pv == null) {
				pv = createPropertyValue(name);
			}
			Class vClass = value.getClass();
			Class propertyType = pv.propertyType;
			// A property whose descriptor reports no type can't hold a constant value.
			if (propertyType == null) {
				throw EngineReportExceptionFactory.createReportException(bb.A(), "BeanCannotAssign", name,
						beanClassName);
			} else if (propertyType.equals(vClass)) {
				pv.setValue(value);
			} else if (vClass.equals(String.class)) {
				pv.setStringValue((String) value);
			} else {
				pv.setValue(value);
			}
		}
	}

	private void setBeanPropertyText(String name, Object value) throws ReportException {
		PropertyValue pv = (PropertyValue) propertyValues.get(name);
		if (pv == null) {
			pv = createPropertyValue(name);
		}
		pv.setStringValue((String) value);
	}

	/**
	 * Converts the stored text form of a property into a value of the property type. A property
	 * editor takes precedence; if it throws, the built-in conversions below are tried. Any failure
	 * ends up as a "BeanCannotConvert" report exception.
	 */
	static Object convertFromString(String str, Class propertyType, PropertyEditor propertyEditor, Engine engine)
			throws ReportException {
		// if present try to convert using property editor first
		if (propertyEditor != null) {
			try {
				propertyEditor.setAsText(str);
				return propertyEditor.getValue();
			} catch (Throwable ex) {
				BaseUtils.a(ex);
			}
		}
		Object convertedValue = null;
		String propertyTypeName = propertyType.getName();
		try {
			if (propertyType.equals(Boolean.class) || propertyTypeName.equals("boolean")) {
				convertedValue = Boolean.valueOf(str);
			} else if (propertyType.equals(Byte.class) || propertyTypeName.equals("byte")) {
				convertedValue = Byte.valueOf(str);
			} else if (propertyType.equals(Character.class) || propertyTypeName.equals("char")) {
				// An empty string gives the character 0 instead of failing.
				convertedValue = new Character((str.length() > 0) ? str.charAt(0) : 0);
			} else if (propertyType.equals(Short.class) || propertyTypeName.equals("short")) {
				convertedValue = Short.valueOf(str);
			} else if (propertyType.equals(Integer.class) || propertyTypeName.equals("int")) {
				convertedValue = Integer.valueOf(str);
			} else if (propertyType.equals(Long.class) || propertyTypeName.equals("long")) {
				convertedValue = Long.valueOf(str);
			} else if (propertyType.equals(Float.class) || propertyTypeName.equals("float")) {
				convertedValue = Float.valueOf(str);
			} else if (propertyType.equals(Double.class) || propertyTypeName.equals("double")) {
				convertedValue = Double.valueOf(str);
			} else if (propertyType.equals(String.class)) {
				convertedValue = str;
			} else if (propertyType.equals(BigInteger.class)) {
				convertedValue = new BigInteger(str);
			} else if (propertyType.equals(BigDecimal.class)) {
				convertedValue = new BigDecimal(str);
			} else if (propertyType.equals(URL.class)) {
				convertedValue = new java.net.URL(str);
			} else if (propertyType.equals(Color.class)) {
				// The text is the signed ARGB integer written by formatValue, and the alpha bits
				// are kept; for example "-16777216" becomes opaque black.
				int rgb = Integer.valueOf(str).intValue();
				convertedValue = new Color(rgb, true);
			} else if (propertyType.equals(Date.class)) {
				// Dates are parsed with the same full US date-time format that formatValue writes,
				// so changing either side breaks reading older files.
				synchronized (dateFormat) {
					convertedValue = dateFormat.parse(str);
				}
			} else if (propertyType.equals(java.sql.Date.class)) {
				Date date;
				synchronized (dateFormat) {
					date = dateFormat.parse(str);
				}
				convertedValue = new java.sql.Date(date.getTime());
			} else if (propertyType.equals(Time.class)) {
				synchronized (dateFormat) {
					convertedValue = new Time(dateFormat.parse(str).getTime());
				}
			} else if (propertyType.equals(Timestamp.class)) {
				synchronized (dateFormat) {
					convertedValue = new Timestamp(dateFormat.parse(str).getTime());
				}
			} else if (propertyType.equals(Properties.class)) {
				// Properties are not parsed from text; an empty Properties object is returned.
				convertedValue = new Properties();
			} else {
				// Types without a case here, such as byte[], can't be set from
				// text without a property editor.
				throw new Exception("Cannot convert from string");
			}
		} catch (Exception ex) {
			throw EngineReportExceptionFactory.createReportException(engine, "BeanCannotConvert", str,
					propertyType.getName());
		}
		return convertedValue;
	}

	/**
	 * Returns the formula field for a certain property.
	 * 
	 * @param name
	 *            the name of the bean property
	 * @return The formula field for the property or null if no formula field is assigned to the property
	 * @throws ReportException
	 *             if the property does not exist
	 */
	public FormulaField getBeanPropertyFormula(String name) throws ReportException {
		PropertyValue pv = (PropertyValue) propertyValues.get(name);
		if (pv == null) {
			return null;
		}
		return pv.formula;
	}

	/**
	 * Returns the constant value of the bean property, or <code>null</code> if that value is computed by formula.
	 * 
	 * @param name
	 *            the name of the bean property
	 * @return the value of the property or <code>null</code>
	 * @throws ReportException
	 *             if the property does not exist
	 */
	public Object getBeanPropertyValue(String name) throws ReportException {
		// Without a stored value, the current value is read from the value component, which holds
		// the bean defaults; a read failure is logged and gives null.
		PropertyValue pv = (PropertyValue) propertyValues.get(name);
		if (pv == null) {
			PropertyDescriptor desc = findPropertyDescriptor(name);
			try {
				return desc.getReadMethod().invoke(valueComponent, new Object[0]);
			} catch (Exception ex) {
				BaseUtils.a(ex);
			}
			return null;
		}
		return pv.getValue();
	}

	/**
	 * Maps a Java property type to a numeric value type code. Exact class matches for
	 * java.sql.Date, Time, Date and Timestamp come first, and the subclass checks after them.
	 * Colors count as numbers because they are stored as integers. Unknown types give 0.
	 */
	public int getCrystalClearBeanPropertyType(Class propertyType) {
		if (Number.class.isAssignableFrom(propertyType)
				|| Byte.TYPE.equals(propertyType)
				|| Short.TYPE.equals(propertyType)
				|| Integer.TYPE.equals(propertyType)
				|| Long.TYPE.equals(propertyType)
				|| Float.TYPE.equals(propertyType)
				|| Double.TYPE.equals(propertyType)
				 || Color.class.equals(propertyType)
				 ) {
			return 6;
		} else if(Boolean.TYPE.isAssignableFrom(propertyType)
				|| (Boolean.class.isAssignableFrom(propertyType))) {
			return 8;
		} else if(String.class.isAssignableFrom(propertyType)
				|| Character.class.equals(propertyType)
				|| Character.TYPE.equals(propertyType)
				|| URL.class.equals(propertyType)) {
			return 11;
		} else if(propertyType.equals(java.sql.Date.class)) {
			return 9;
		} else if(propertyType.equals(Time.class)) {
			return 10;
		} else if(propertyType.equals(Date.class)||propertyType.equals(Timestamp.class)) {
			return 15;
		} else if(Time.class.isAssignableFrom(propertyType)) {
			return 10;
		} else if(java.sql.Date.class.isAssignableFrom(propertyType)) {
			return 9;
		} else if(Date.class.isAssignableFrom(propertyType)) {
			return 15;
		} else if(byte[].class.isAssignableFrom(propertyType)) {
			return 14;
		} else {
			return 0;
		}
	}

	/**
	 * Brings the design component in line with this element before painting: size, font, colors,
	 * locale, then the bean properties. The bean properties come last so that a bean setter may
	 * override the general settings.
	 */
	private void applyBeanSettings(double scale) throws ReportException {
		// The instances are created only if they don't exist yet, so calling this on every paint
		// is cheap after the first time.
		createBeanInstances();
		// The element size is divided by 15 and by the scale, so the scaled painting fills the
		// element. For example, a width of 3000 at scale 2.0 gives a component width of 100.
		designComponent.setSize((int) (be / 15 / scale), (int) (bf / 15 / scale));
		FontMetrics fm;
		if (Beans.isDesignTime()) { // bean is used in a designer
			fm = D(bb);
		} else { // bean is used in report
			fm = B(bb);
		}
		Font font = fm.getFont();
		// Font und Font Attribute
		boolean underline = c(bb);
		boolean strikethrough = d(bb);
		if (underline || strikethrough) {
			Map att = font.getAttributes();
			if (underline) {
				att.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
			}
			if (strikethrough) {
				att.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
			}
			font = new Font(att);
		}
		// the font of a JMathComponent is left unchanged
		if (!"net.sourceforge.jeuclid.swing.JMathComponent".equals(beanClassName)) {
			designComponent.setFont(font);
		}
		// Vordergrundfarbe
		int fc = F(bb);
		// -1 means no color is set; white is used then.
		if (fc != -1) {
			designComponent.setForeground(RDC.toJavaColor(fc));
		} else {
			designComponent.setForeground(new Color(0xFFFFFFFF)); // white
		}
		// Hintergrundfarbe
		int bc = s(bb);
		if (bc != -1) {
			designComponent.setBackground(RDC.toJavaColor(bc));
		} else {
			designComponent.setBackground(new Color(0xFFFFFFFF)); // white
		}
		// Locale
		designComponent.setLocale(bb.aW);
		// the property values are set after the general properties
		Iterator it = propertyValues.values().iterator();
		Object[] v = new Object[1];
		while (it.hasNext()) {
			PropertyValue pv = (PropertyValue) it.next();
			try {
				// Formulas are not evaluated at design time, so the designer shows the constant
				// value.
				if (pv.formula == null || Beans.isDesignTime()) {
					v[0] = pv.getValue();
				} else {
					// The constant value is passed as the default for the formula evaluation.
					Object o = a(bb, pv.formula, pv.getValue(), null);
					if (o == null) {
						v[0] = null;
					} else {
						// Formula results are numbers or strings; they are converted to the exact
						// property type, because the reflective setter won't widen or narrow a
						// value.
						v[0] = convertToPropertyType(pv.propertyType, o);
					}
					// convert a string result to the property type with the property editor
					if (v[0] instanceof String && pv.propertyType != String.class) {
						PropertyEditor editor = pv.editor;
						if (editor != null) {
							editor.setAsText((String) v[0]);
							v[0] = editor.getValue();
						}
					}
				}
				pv.writeMethod.invoke(designComponent, v);
			} catch (InvocationTargetException ex) {
				if (BaseUtils.e()) {
					String exceptionOnRunText = beanClassName + pv.propertyName
							+ ex.getTargetException().getMessage();
					if (!reportedErrors.contains(exceptionOnRunText)) {
						reportedErrors.addElement(exceptionOnRunText);
						StringBuffer sb = new StringBuffer();
						sb.append('(');
						for (int i = 0; i < v.length; i++) {
							if (i != 0) {
								sb.append(',');
							}
							sb.append(v[i]);
						}
						sb.append(')');
						String params = sb.toString();
						sb.setLength(0);
						sb.append("Exception occured setting java bean property ").append(beanClassName).append('.');
						sb.append(pv.propertyName).append(params).append(':').append(' ');
						sb.append(ex.getTargetException());
						BaseUtils.c(sb.toString());
						BaseUtils.b(ex.getTargetException());
						BaseUtils.c(
								"Please note that this exception will not be written to the log for this bean property if occurring again.");
					}
				}
			} catch (Throwable ex) {
				if (BaseUtils.f()) {
					BaseUtils.b("Error on setting:" + pv.propertyName);
					BaseUtils.a(ex);
				}
			}
		}
	}

	/**
	 * Converts a formula result to the property type. It assumes a Number for numeric types and
	 * Color, and a String for char and URL; any other type is returned unchanged. A mismatch
	 * throws and is handled by the caller. Double needs no case because it is returned as it is.
	 */
	private Object convertToPropertyType(Class clazz, Object o) throws Throwable {
		if (clazz.equals(Color.class)) {
			o = RDC.toJavaColor(((Number) o).intValue());
		} else if (clazz.equals(Byte.TYPE) || clazz.equals(Byte.class)) {
			o = new Byte(((Number) o).byteValue());
		} else if (clazz.equals(Short.TYPE) || clazz.equals(Short.class)) {
			o = new Short(((Number) o).shortValue());
		} else if (clazz.equals(Integer.TYPE) || clazz.equals(Integer.class)) {
			o = new Integer(((Number) o).intValue());
		} else if (clazz.equals(Long.TYPE) || clazz.equals(Long.class)) {
			o = new Long(((Number) o).longValue());
		} else if (clazz.equals(Float.TYPE) || clazz.equals(Float.class)) {
			o = new Float(((Number) o).floatValue());
		} else if (clazz.equals(BigInteger.class)) {
			Number n = (Number) o;
			// Goes through longValue, so any fractional part is cut off.
			o = new BigInteger("" + n.longValue());
		} else if (clazz.equals(BigDecimal.class)) {
			Number n = (Number) o;
			o = new BigDecimal(n.doubleValue());
		} else if (clazz.equals(Character.TYPE) || clazz.equals(Character.class)) {
			String s = (String) o;
			// An empty string gives a space here, while convertFromString gives the character 0.
			char c = ' ';
			if (s.length() > 0) {
				c = s.charAt(0);
			}
			o = new Character(c);
		} else if (clazz.equals(URL.class)) {
			o = new URL((String) o);
		}
		return o;
	}

	/**
	 * Fills the component area with the background color and puts the previous color back, so
	 * later painting on the same Graphics is not affected. With no background color set, nothing
	 * is filled.
	 */
	private void paintBackground(Graphics g) {
		// Hintergrundfarbe
		int bc = s(bb);
		if (bc != -1) {
			Color newColor = RDC.toJavaColor(bc);
			Color savedColor = g.getColor();
			boolean needsRestore = !newColor.equals(savedColor);
			if (needsRestore) {
				g.setColor(newColor);
			}
			g.fillRect(0, 0, designComponent.getWidth(), designComponent.getHeight());
			if (needsRestore) {
				g.setColor(savedColor);
			}
		}
	}

	/**
	 * Paints the bean into an image of the element size and draws it at the element position.
	 * Positions are divided by 15 to get pixels. The fixed image resolution makes the output look
	 * the same at every zoom.
	 */
	private void renderToImage(Object g, double scale) {
		Image img = ImageTools.c(be / 15, bf / 15);
		Graphics gr = img.getGraphics();
		((Graphics2D) gr).scale(scale, scale);
		gr.setColor(Color.BLACK);
		paintBackground(gr);
		paintBeanComponent(gr);
		if (g instanceof Graphics2D) {
			((Graphics2D) g).drawImage(img, (getX() + bb.A + bb.B) / 15, (getY() + bb.z + bb.C) / 15,
					new FakeImageObserver());
		} else {
			((Canvas) g).a(img, getX(), getY(), new FakeImageObserver());
		}
	}

	/**
	 * Double buffering is turned off so the bean paints straight onto the given Graphics instead
	 * of into its own buffer.
	 */
	private void paintBeanComponent(Graphics g) {
		if (designComponent instanceof JComponent) {
			((JComponent) designComponent).setDoubleBuffered(false);
		}
		boolean emulateDisplayable = false;
		// Some components paint only when displayable. addNotify makes them so for the duration of
		// the paint, and removeNotify undoes it afterwards. If addNotify fails with a
		// NullPointerException, the component is painted as it is.
		if (!designComponent.isDisplayable()) {
			try {
				designComponent.addNotify();
				emulateDisplayable = true;
			} catch (NullPointerException ignored) {
				// the component is painted without being made displayable
			}
		}
		designComponent.paint(g);
		if (emulateDisplayable) {
			designComponent.removeNotify();
		}
	}

	/**
	 * Wird aufgerufen um die Java Bean zu zeichnen.
	 */
	void drawBean(Object g) {
		double scale = getEffectiveScale(bb);
		try {
			applyBeanSettings(scale);
		} catch (ReportException e) {
			BaseUtils.c("JavaBean error while setting bean values: " + e.getMessage());
		}
		if (designComponent == null) {
			return;
		}
		if (isPaintToImage()) {
			renderToImage(g, scale);
		} else {
			Rectangle bounds = designComponent.getBounds();
			Graphics gr;
			if (g instanceof Canvas) {
				gr = new JavaBeanGraphics((Canvas) g, bounds, this);
			} else if (g instanceof BaseGraphics2D) {
				// The transform moves to the element position in pixels and then scales, and the
				// clip is the scaled component bounds, so the bean can't paint outside its
				// element.
				AffineTransform transform = AffineTransform.getTranslateInstance((bc + bb.A + bb.B) / 15,
						(bd + bb.z + bb.C) / 15); // der x/y wert muss dabei berücksichtigt werden
				transform.scale(scale, scale);
				BaseGraphics2D graphics = (BaseGraphics2D) g;
				Shape clip = transform.createTransformedShape(designComponent.getBounds());
				graphics.transform(transform);
				graphics.a(clip);
				gr = graphics;
			} else {
				gr = (Graphics) g;
				if (gr instanceof Graphics2D) {
					((Graphics2D) gr).scale(scale, scale);
				}
			}
			paintBackground(gr);
			paintBeanComponent(gr);
			// All three branches dispose of gr, including a Graphics passed in by the caller.
			gr.dispose();
		}
	}

	/**
	 * Binds a formula field to this element. Formulas with the property prefix set the value of a bean property.
	 */
	@Override
	void a(FormulaField ff) {
		String ffName = ff.getName();
		if ((ffName == null) || (!ffName.startsWith(propertyFormulaPrefix))) {
			if (ff.l == 1304) {
				setScaleFormula(ff);
			}
			super.a(ff);
			return;
		}
		String propertyName = ffName.substring(propertyFormulaPrefix.length(), ffName.length());
		if (propertyName.length() > 0) {
			try {
				setBeanProperty(propertyName, ff);
			} catch (ReportException ex) {
				BaseUtils.b(ex);
			}
		}
	}

	private void writeGeneralProperties(PrintWriter out, int level) {
		String b1 = BaseUtils.b(level++);

		StringBuffer sb = new StringBuffer();
		// The scale is written only when it differs from the default registered for 1304, which is
		// 1.0.
		if (!am.a(1304, scale)) {
			dd.a(sb, level, "scale", String.valueOf(scale));
		}
		if (scaleFormula != null) {
			scaleFormula.a(sb, level, "scale");
		}

		out.print(b1);
		out.print("<");
		out.print("GeneralJavaBeanProperties");
		out.print(">\n");
		out.print(sb.toString());
		out.print(b1);
		out.print("<");
		out.print("/");
		out.print("GeneralJavaBeanProperties");
		out.print(">\n");
	}

	private void writeGeneralPropertiesByEnum(PrintWriter out, int level) {
		String b1 = BaseUtils.b(level++);

		StringBuffer sb = new StringBuffer();
		if (!am.a(1304, scale)) {
			dd.b(sb, level, JavaBeanProps.Scale.name(), String.valueOf(scale));
		}
		if (scaleFormula != null) {
			scaleFormula.b(sb, level, "scale");
		}

		out.print(b1);
		out.print("<");
		out.print("GeneralJavaBeanProperties");
		out.print(">\n");
		out.print(sb.toString());
		out.print(b1);
		out.print("<");
		out.print("/");
		out.print("GeneralJavaBeanProperties");
		out.print(">\n");
	}

	private void writeBeanProperties(PrintWriter out, int level) {
		PropertyDescriptor[] descriptors;
		try {
			descriptors = introspectPropertyDescriptors();
		} catch (Exception ex) {
			BaseUtils.a(ex);
			return;
		}
		StringBuffer sb = new StringBuffer();

		// Only properties that have a stored value are written, in descriptor order. For an error
		// bean, the saved properties and formulas it holds are written back instead, so the report
		// keeps its original bean settings.
		if (!this.beanClassName.equals("com.inet.report.beans.ErrorJavaBean")) {
			for (int i = 0; i < descriptors.length; i++) {
				String propertyName = descriptors[i].getName();
				PropertyValue pv = (PropertyValue) propertyValues.get(propertyName);
				if (pv != null) {
					// The element itself is used as a value that no real property value can be
					// equal to, so a failed read makes the comparison unequal and the value gets
					// written.
					Object value = this;
					try {
						value = pv.readMethod.invoke(valueComponent, new Object[0]);
					} catch (Exception ex) {
						BaseUtils.a(ex);
					}
					// Properties with an editor are always written in text form under the
					// ".string" suffix. Other properties are written only when they differ from
					// the bean default.
					if (pv.getEditor() != null) {
						dd.a(sb, level + 1, propertyName + ".string", pv.getStringValue());
					} else {
						try {
							if (bb.ai_2.j().b(value, pv.getValue()) != 0) {
								dd.a(sb, level + 1, propertyName, pv.getStringValue());
							}
						} catch (NullPointerException e) { // compare again with the static comparison
							if (FormulaFunctions.a(value, pv.getValue()) != 0) {
								dd.a(sb, level + 1, propertyName, pv.getStringValue());
							}
						}
					}
					if (pv.formula != null) {
						// The formula is renamed to the prefixed property name so that reading the
						// report binds it back to the same property.
						pv.formula.c_2 = propertyFormulaPrefix + propertyName;
						pv.formula.a(sb, level + 1, "javaBeanFormula");
					}
				}
			}
		} else { // for error java beans
			try {
				Properties p = (Properties) ((Properties) getBeanPropertyValue("properties")).clone();
				// The original class name isn't written as a property; it goes into the element's
				// classname attribute.
				p.remove("ErrorJavaBean.originalClassName");
				Properties f = (Properties) getBeanPropertyValue("formulas");

				//Bean properties
				String[] keys = (String[]) p.keySet().toArray(new String[p.size()]);
				for (int i = 0; i < keys.length; i++) {
					dd.a(sb, level + 1, keys[i], p.getProperty(keys[i]));
				}

				//Formulas
				String[] formulaKeys = (String[]) f.keySet().toArray(new String[f.size()]);
				Fields fields = bb.A().getFields();
				for (int i = 0; i < formulaKeys.length; i++) {
					FormulaField formula = fields.addFormulaField(formulaKeys[i],
							f.getProperty(formulaKeys[i]),
							3);
					formula.a(sb, level + 1, "javaBeanFormula");
				}
			} catch (ReportException e) {
				// ignored
			}
		}

		// The JavaBeanProperties element is left out when there is nothing to write.
		if (sb.length() > 0) {
			String b1 = BaseUtils.b(level);

			out.print(b1);
			out.print("<JavaBeanProperties>\n");
			out.print(sb.toString());
			out.print(b1);
			out.print("</JavaBeanProperties>\n");
		}
	}

	/**
	 * Same as writeBeanProperties, but writes each property as a BeanProperty element with name
	 * and value attributes.
	 */
	private void writeBeanPropertiesByEnum(PrintWriter out, int level) {
		PropertyDescriptor[] descriptors;
		try {
			descriptors = introspectPropertyDescriptors();
		} catch (Exception ex) {
			BaseUtils.a(ex);
			return;
		}
		StringBuffer sb = new StringBuffer();

		if (!this.beanClassName.equals("com.inet.report.beans.ErrorJavaBean")) {
			for (int i = 0; i < descriptors.length; i++) {
				String propertyName = descriptors[i].getName();
				PropertyValue pv = (PropertyValue) propertyValues.get(propertyName);
				if (pv != null) {
					Object value = this;
					try {
						value = pv.readMethod.invoke(valueComponent, new Object[0]);
					} catch (Exception ex) {
						BaseUtils.a(ex);
					}
					if (pv.getEditor() != null) {
						appendPropertyXml(level,
								sb,
								JavaBeanProps.BeanProperty,
								propertyName + ".string",
								pv.getStringValue());
					} else {
						try {
							if (bb.ai_2.j().b(value, pv.getValue()) != 0) {
								appendPropertyXml(level,
										sb,
										JavaBeanProps.BeanProperty,
										propertyName,
										pv.getStringValue());
							}
						} catch (NullPointerException e) {
							// compare again with the static comparison
							if (FormulaFunctions.a(value, pv.getValue()) != 0) {
								appendPropertyXml(level,
										sb,
										JavaBeanProps.BeanProperty,
										propertyName,
										pv.getStringValue());
							}
						}
					}
					if (pv.formula != null) {
						pv.formula.c_2 = propertyFormulaPrefix + propertyName;
						pv.formula.b(sb, level + 1, "javaBeanFormula");
					}
				}
			}
		} else { // for error java beans
			try {
				Properties p = (Properties) ((Properties) getBeanPropertyValue("properties")).clone();
				p.remove("ErrorJavaBean.originalClassName");
				Properties f = (Properties) getBeanPropertyValue("formulas");

				//Bean properties
				String[] keys = (String[]) p.keySet().toArray(new String[p.size()]);
				for (int i = 0; i < keys.length; i++) {
					appendPropertyXml(level, sb, JavaBeanProps.BeanProperty, keys[i], p.getProperty(keys[i]));
				}

				//Formulas
				String[] formulaKeys = (String[]) f.keySet().toArray(new String[f.size()]);
				Fields fields = bb.A().getFields();
				for (int i = 0; i < formulaKeys.length; i++) {
					FormulaField formula = fields.addFormulaField(formulaKeys[i],
							f.getProperty(formulaKeys[i]),
							3);
					formula.b(sb, level + 1, "javaBeanFormula");
				}
			} catch (ReportException e) {
				// ignored
			}
		}

		if (sb.length() > 0) {
			String b1 = BaseUtils.b(level);

			out.print(b1);
			out.print("<JavaBeanProperties>\n");
			out.print(sb.toString());
			out.print(b1);
			out.print("</JavaBeanProperties>\n");
		}
	}

	private void appendPropertyXml(int level, StringBuffer sb, JavaBeanProps bp, String propertyName, String value) {
		sb.append(new StringBuilder().append(BaseUtils.b(level + 1))
				.append("<")
				.append(bp.name())
				.append(dd.a("name", propertyName))
				.append(dd.a("value", value))
				.append("/")
				.append(">\n")
				.toString());
	}

	/**
	 * Produces the text form that convertFromString reads back. The editor comes first; Colors are
	 * written as their signed ARGB integer, and Dates in the full US format.
	 */
	static String formatValue(Object value, PropertyEditor editor) {
		// if present try to convert using property editor first
		if (editor != null) {
			try {
				editor.setValue(value);
				return editor.getAsText();
			} catch (Throwable th) {
				BaseUtils.a(th);
			}
		}
		if (value instanceof Color) {
			return String.valueOf(((Color) value).getRGB());
		}
		if (value instanceof Date) {
			synchronized (dateFormat) {
				return dateFormat.format((Date) value);
			}
		}
		return String.valueOf(value);
	}

	/**
	 * Checks that the class can be created as an AWT Component, turning each kind of failure into
	 * its own report exception. Classes directly in java.awt are rejected as not lightweight.
	 */
	public static void checkBean(Engine engine, String classname) throws ReportException {
		try {
			Component component = (Component) BaseUtils.h(classname).newInstance();
			if (component != null) {
			}
		} catch (ClassNotFoundException ex) {
			throw EngineReportExceptionFactory.createReportException(engine, "BeanNotFound", classname, ex);
		} catch (InstantiationException ex) {
			throw EngineReportExceptionFactory.createReportException(engine, "BeanNotValidBean", classname, ex);
		} catch (IllegalAccessException ex) {
			throw EngineReportExceptionFactory.createReportException(engine, "BeanNoPublicConstr", classname, ex);
		} catch (ClassCastException ex) {
			throw EngineReportExceptionFactory.createReportException(engine, "BeanNotComponent", classname, ex);
		} catch (LinkageError ex) {
			throw EngineReportExceptionFactory.createReportException(engine, "BeanNotLoaded", classname, ex);
		} catch (HeadlessException ex) {
			throw EngineReportExceptionFactory.createReportException(engine,
					"BeanNotLightweight",
					classname);
		}
		int ix = classname.lastIndexOf('.');
		// Index 8 is the length of "java.awt", so this matches only classes directly in that
		// package, not in subpackages such as java.awt.image.
		if (ix == 8 && "java.awt".equals(classname.substring(0, ix))) {
			throw EngineReportExceptionFactory.createReportException(engine, "BeanNotLightweight", classname);
		}

	}

	/**
	 * Creates the design component, which gets painted, and the value component, which keeps the
	 * bean defaults for comparing and for reading initial values. Creation happens only once.
	 * Property values stored before creation get their read and write methods and editor class
	 * filled in again, since the methods are transient.
	 */
	private void createBeanInstances() throws ReportException {
		if (designComponent == null && beanClassName != null) {
			try {
				Class beanClass = BaseUtils.h(beanClassName);
				designComponent = (Component) beanClass.newInstance();
				valueComponent = (Component) beanClass.newInstance();
			} catch (ClassNotFoundException ex) {
				throw EngineReportExceptionFactory.createReportException(bb.A(),
						"BeanNotFound",
						beanClassName,
						ex);
			} catch (InstantiationException ex) {
				throw EngineReportExceptionFactory.createReportException(bb.A(),
						"BeanNotValidBean",
						beanClassName,
						ex);
			} catch (IllegalAccessException ex) {
				throw EngineReportExceptionFactory.createReportException(bb.A(),
						"BeanNoPublicConstr",
						beanClassName,
						ex);
			} catch (ClassCastException ex) {
				throw EngineReportExceptionFactory.createReportException(bb.A(),
						"BeanNotComponent",
						beanClassName,
						ex);
			} catch (LinkageError ex) {
				throw EngineReportExceptionFactory.createReportException(bb.A(),
						"BeanNotLoaded",
						beanClassName,
						ex);
			}
			int ix = beanClassName.lastIndexOf('.');
			if (ix == 8 && "java.awt".equals(beanClassName.substring(0, ix))) {
				throw EngineReportExceptionFactory.createReportException(bb.A(),
						"BeanNotLightweight",
						beanClassName);
			}
			Iterator it = propertyValues.values().iterator();
			while (it.hasNext()) {
				PropertyValue pv = (PropertyValue) it.next();
				PropertyDescriptor desc = findPropertyDescriptor(pv.propertyName);
				pv.readMethod = desc.getReadMethod();
				pv.writeMethod = desc.getWriteMethod();
				try {
					pv.editorClass = desc.getPropertyEditorClass();
				} catch (Throwable th) {
					BaseUtils.a(th);
				}
			}
		}
	}

	/**
	 * Fails when the property doesn't exist or lacks a getter or setter. The value starts out as
	 * the current default from the value component, and the new entry is stored under the property
	 * name.
	 */
	final private PropertyValue createPropertyValue(String name) throws ReportException {
		PropertyDescriptor desc = findPropertyDescriptor(name);
		PropertyValue pv = new PropertyValue(bb.A());
		pv.readMethod = desc.getReadMethod();
		pv.writeMethod = desc.getWriteMethod();
		if (pv.readMethod == null || pv.writeMethod == null) {
			throw EngineReportExceptionFactory.createReportException(bb.A(), "BeanNoRWMethod", name);
		}
		pv.propertyType = desc.getPropertyType();
		try {
			pv.editorClass = desc.getPropertyEditorClass();
		} catch (Throwable th) {
			BaseUtils.a(th);
		}
		try {
			// This reads from the value component, which is null before the bean is created; the
			// resulting exception is only logged.
			Object value = pv.readMethod.invoke(valueComponent, new Object[0]);
			pv.setValue(value);
		} catch (Exception ex) {
			BaseUtils.a(ex);
		}
		pv.propertyName = name;
		propertyValues.put(name, pv);
		return pv;
	}

	/**
	 * Keeps both a typed value and its text form, each derived lazily from the other. The methods,
	 * the value and the editor are transient; after deserialization, the typed value is rebuilt
	 * from the text.
	 */
	private static final class PropertyValue implements Serializable {

		String propertyName;
		transient Object value;
		String stringValue;
		Class propertyType;
		FormulaField formula;
		transient Method readMethod;
		transient Method writeMethod;
		Class editorClass;
		transient PropertyEditor editor;

		Engine engine;

		/**
		 * PropertyValue Konstruktor.
		 * 
		 * @param engine
		 *            report motor
		 */
		PropertyValue(Engine engine) {

			this.engine = engine;
		}

		/**
		 * Return a typesafe object value.
		 */
		Object getValue() {
			if (value != null) {
				return value;
			} else if (stringValue != null) {
				try {
					// The converted value is cached. A conversion failure returns null and is
					// tried again on the next call.
					value = JavaBean.convertFromString(stringValue, propertyType, getEditor(), engine);
					return value;
				} catch (ReportException ex) {
					// the value can not be converted
				}
			}
			return null;
		}

		/**
		 * Return a string representation of this value.
		 */
		String getStringValue() {
			if (stringValue != null) {
				return stringValue;
			} else if (value != null) {
				stringValue = JavaBean.formatValue(value, getEditor());
				return stringValue;
			}
			return null;
		}

		void setValue(Object value) {
			this.value = value;
			// The text form is updated at once, so the two forms never get out of step after a
			// typed set.
			stringValue = JavaBean.formatValue(value, getEditor());
		}

		void setStringValue(String stringValue) {
			this.stringValue = stringValue;
			try {
				// If conversion fails, the previous typed value stays, but getValue still returns
				// it, because a non-null value wins over the text.
				value = JavaBean.convertFromString(stringValue, propertyType, getEditor(), engine);
			} catch (ReportException ignoreOnPurpose) { // the string value is kept without a converted value
			}
		}

		PropertyEditor getEditor() {
			if (editor != null) {
				return editor;
			} else if (editorClass != null) {
				try {
					editor = (PropertyEditor) editorClass.newInstance();
					return editor;
				} catch (InstantiationException ex) {
					return null;
				} catch (IllegalAccessException ex) {
					return null;
				}
			} else {
				return null;
			}
		}

	}

	/**
	 * Reports every image as complete, because the images drawn here are already rendered in
	 * memory.
	 */
	class FakeImageObserver implements ImageObserver {
		/**
		 * Always return <code>true</code>.
		 * 
		 * @see ImageObserver#imageUpdate(java.awt.Image, int, int, int, int, int)
		 */
		public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
			return true;
		}
	}

	/**
	 * Returns {@code true} if the bean should be rendered as image when written to a graphics object.
	 * 
	 * @return {@code true} if the bean should be rendered as image, {@code false} by default
	 */
	public boolean isPaintToImage() {
		return paintToImage;
	}

	/**
	 * Sets whether the bean should be rendered as image when written to a graphics object.<br>
	 * An image can speed up the rendering when your bean is very complex. But it always looks fix sized if the report is viewed with a higher
	 * zoom factor.
	 * 
	 * @param paintToImage
	 *            {@code true} if the bean should be rendered as image
	 */
	public void setPaintToImage(boolean paintToImage) {
		this.paintToImage = paintToImage;
	}

	@Override
	void a(PrintWriter out, int level) {
		String b1 = BaseUtils.b(level);
		level++;
		String className = this.beanClassName;
		// An error bean is written under its original class name, so saving doesn't replace the
		// real bean class in the report.
		if (this.beanClassName.equals("com.inet.report.beans.ErrorJavaBean")) {
			try {
				className = ((Properties) getBeanPropertyValue("properties")).getProperty("ErrorJavaBean.originalClassName");
			} catch (ReportException e1) {
			}
		}
		out.print(b1 + "<" + "Element" + dd.a("type", "JavaBean") + dd.a("classname", className)
				+ dd.a("paintToImage", "" + paintToImage) + l() + ">\n");
		a(out, level, Element.am);
		b(out, level, Element.am);
		c(out, level);
		e(out, level);
		writeGeneralProperties(out, level);
		writeBeanProperties(out, level);
		out.print(b1 + "<" + "/" + "Element" + ">\n");
	}

	public Component getBeanComponent() {
		try {
			applyBeanSettings(getEffectiveScale(bb));
		} catch (ReportException e) {
			BaseUtils.b(e);
		}
		return designComponent;
	}

	@Override
	public List getPropertyFormulas() {
		List pfs = super.getPropertyFormulas();
		Iterator it = propertyValues.keySet().iterator();
		while (it.hasNext()) {
			PropertyValue pv = (PropertyValue) propertyValues.get(it.next());
			if (pv.formula != null) {
				pfs.add(pv.formula);
			}
		}
		return pfs;
	}

	/**
	 * Sets the scale factor of the JavaBean to zoom in or zoom out the painting of the Bean.<br>
	 * The JavaBean is painted in the size as it is set and scaled by this factor.
	 * 
	 * @param scale
	 *            the scale factor (> 0)
	 * @throws IllegalArgumentException
	 *             if the scale given factor is <= 0.
	 */
	public void setScale(double scale) throws IllegalArgumentException {
		// Scale must be above zero; the value is used as a divisor when sizing the component.
		if (scale <= 0) {
			throw new IllegalArgumentException("The scale factor has to be greater than zero.");
		}
		this.scale = scale;
	}

	/**
	 * Returns the scale factor of the JavaBean.
	 * 
	 * @return the scale factor (> 0)
	 */
	public double getScale() {
		return scale;
	}

	/**
	 * Sets the formula field for the scale property of the JavaBean.
	 * 
	 * @param scaleFormula
	 *            the scale formula field
	 */
	public void setScaleFormula(FormulaField scaleFormula) {
		FormulaField.b(this.scaleFormula);
		this.scaleFormula = a(scaleFormula, 1304, "scale");
	}

	/**
	 * Gets the formulafield of the scale property for the JavaBean.
	 * 
	 * @return the scale formula field or {@code null} if no formula is set
	 */
	public FormulaField getScaleFormula() {
		return scaleFormula;
	}

	/* package */void setStringField(int id, String value) {
		switch (id) {
		case 1304:
			// Not validated here, unlike setScale, so zero or a negative value can get in;
			// getEffectiveScale then falls back to 1.0.
			scale = Double.parseDouble(value);
			break;
		default:
			break;
		}
	}

	/* package */void applyFormulaField(int id, FormulaField formulaField) {
		switch (id) {
		case 1304:
			setScaleFormula(formulaField);
			break;
		default:
			break;
		}
	}

	/**
	 * Gets the effective scale for the JavaBean regarding the effective scale formula.
	 * 
	 * @param reportDescription
	 *            the report context
	 * @return The computed scale value
	 */
	final double getEffectiveScale(ReportContext2 reportDescription) {
		double effScale = a(reportDescription, scaleFormula, scale, null);
		// Formula results at or below 0.001, including zero and negatives, fall back to 1.0, so
		// the division by the scale stays finite.
		if (effScale <= 0.001) {
			effScale = 1.0;
		}
		return effScale;
	}

	@Override
	void b(PrintWriter out, int level) {
		String b1 = BaseUtils.b(level);
		level++;
		String className = this.beanClassName;
		if (this.beanClassName.equals("com.inet.report.beans.ErrorJavaBean")) {
			try {
				className = ((Properties) getBeanPropertyValue("properties")).getProperty("ErrorJavaBean.originalClassName");
			} catch (ReportException e1) {
			}
		}
		out.print(b1 + "<" + "Element" + dd.a("type", "JavaBean") + dd.a("classname", className)
				+ dd.a("paintToImage", "" + paintToImage) + l() + ">\n");
		c(out, level, Element.am);
		d(out, level, Element.am);
		d(out, level);
		h(out, level);
		writeGeneralPropertiesByEnum(out, level);
		writeBeanPropertiesByEnum(out, level);
		out.print(b1 + "<" + "/" + "Element" + ">\n");
	}

	/**
	 * Definition der Eigenschaften eines JavaBean.
	 */
	public static enum JavaBeanProps {
		DefaultAttribute, 
		Scale, 
		BeanProperty
	}
	
	@Override
	public NodeParser parseElement(ReportElement parent, String ln, Attributes att, Map defs) throws ElementParseException {
		// Child elements other than ELEMENT are read as attributes of this bean. Parse errors are
		// printed and skipped, so one bad property doesn't stop the report from loading.
		String value = "";
		ReportElement type = ReportElement.fromName(ln);
		switch (type) {
			case ELEMENT:
				return super.parseElement(parent, ln, att, defs);

			default:
				try {
					parseAttribute(ln, att);
				} catch (Exception t) {
					t.printStackTrace();
				}
				if (parent != null) {
					value = att.getValue("value");
					if (value == null) {
						return null;
					}
	
					switch (parent) {
					case BORDER:
					case BOTTOMBORDER:
					case LEFTBORDER:
					case RIGHTBORDER:
						super.parseElement(parent, ln, att, defs);
						break;
	
					default:
						break;
					}
				}
				return null;
		
		}
	}
	
	/**
	 * Parst und setzt alle Attribute, die keine Kind Elemente sind.
	 * 
	 * @param ln
	 *            the name of the element
	 * @param att
	 *            Attribute
	 * @throws ReportException
	 *             if the bean property could not be set
	 */
	private void parseAttribute(String ln, Attributes att) throws ReportException {
		String value = att.getValue("value");
		if (value == null) {
			return;
		}
	
		JavaBeanProps bp = JavaBeanProps.DefaultAttribute;
		try {
			// Unknown element names fall back to DefaultAttribute and are ignored.
			bp = JavaBeanProps.valueOf(ln);
		} catch (IllegalArgumentException iae) {
		}
		switch (bp) {
		case Scale:
			double d = Double.parseDouble(value);
			// Values of zero or less are skipped, so setScale can't throw while the report is
			// read.
			if (d > 0) {
				setScale(d);
			}
			break;

		case BeanProperty:
			String propertyName = att.getValue("name");
			if (propertyName == null) {
				return;
			}
			setBeanProperty(propertyName, value);
			break;
		
		default:
			break;
		}
	}
	
}
