package com.inet.pdfc.config;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Default implementation of {@link IProfile}.
 * 
 */
@JsonData
@PublicApi
public class DefaultProfile implements IProfile {

	/**
	 * Listen for property changes
	 * 
	 */
	public interface ProfileChangeListener {
		/**
		 * On property changed. Is called if the property is set via <code>putValue</code>. .
		 * 
		 * @param name
		 *            of the property
		 * @param value
		 *            of the property
		 * @see DefaultProfile#putValue(String, String)
		 * @see DefaultProfile#putValue(PDFCProperty, String)
		 */
		void onPropertyUpdate(String name, Object value);

		/**
		 * On property changed. Is called if the property is set via <code>putValue</code>. .
		 * 
		 * @param changedProperty
		 *            changed
		 * @param value
		 *            of the property
		 * @see DefaultProfile#putValue(String, String)
		 * @see DefaultProfile#putValue(PDFCProperty, String)
		 */
		void onPropertyUpdate(PDFCProperty<?> changedProperty, Object value);
	}

	private Properties properties = new Properties();

	private transient Set<ProfileChangeListener> listeners = new HashSet<>();
	
	/**
	 * Creates an empty {@link DefaultProfile}
	 */
	public DefaultProfile() {
		/**
		 * needed for JSON deserialization, for java use {@link #DefaultProfile(IProfile)}
		 */
	}
	
    /**
     * Copy constructor
     * @param other the other settings
     */
    public DefaultProfile(IProfile other) {
      if(other instanceof DefaultProfile)
      {
        // A DefaultProfile source copies its raw stored values directly, so unset keys stay unset
        // and keep falling back to defaults.
        this.properties.putAll( ((DefaultProfile)other).properties );
      }
      else
      {
        // Other profiles are copied per known property, so defaults become stored values and a
        // null object is stored as the text "null".
        for ( PDFCProperty<?> key : PDFCProperty.values() )
        {
          putValue( key, String.valueOf( other.getObject( key ) ) );
        }
      }
      // Name and description are not PDFCProperty keys, so they are copied separately in both
      // branches, firing listeners if any were added.
      putValue( IProfile.KEY_NAME, other.getString( IProfile.KEY_NAME ) );
      putValue( IProfile.KEY_DESCRIPTION, other.getString( IProfile.KEY_DESCRIPTION ) );
    }

	/**
	 * Add listener which is called if a value is changed.
	 * 
	 * @param l
	 *            to add. Ignored if null is passed
	 */
	public void addProfileChangeListener(ProfileChangeListener l) {
		if (l != null) {
			listeners.add(l);
		}
	}

	/**
	 * Remove listener so is not called on changes.
	 * 
	 * @param l
	 *            to remove. Ignored if null is passed.
	 */
	public void removeProfileChangeListener(ProfileChangeListener l) {
		if (l != null) {
			listeners.remove(l);
		}
	}

	/**
	 * Get bool value. If the property is not set and is also not defined in {@link PDFCProperty} then "false" is
	 * returned.
	 * 
	 * @param name
	 *            of the property
	 * @return true if parsed to primitive boolean true, else false.
	 */
	@Override
	public boolean getBool(String name) {
		Object obj = getObject(name);
		return obj != null ? Boolean.parseBoolean(obj.toString()) : false;
	}

	/**
	 * Get int value. If the property is not set and is also not defined in {@link PDFCProperty} then "0" is returned.
	 * 
	 * 
	 * 
	 * @param name
	 *            of the property
	 * @return int or 0
	 */
	@Override
	public int getInt(String name) {
		Object obj = getObject(name);
		if (obj != null) {
			try {
				// A value such as "2.6" fails integer parsing and is rounded to 3 here; a
				// non-numeric value still throws NumberFormatException from the fallback.
				return Integer.parseInt(obj.toString());
			} catch (NumberFormatException e) { // can e.g. happen if the string
												// contains a dot
				return (int) Math.round(Double.parseDouble(obj.toString()));

			}
		}
		return 0;
	}

	/**
	 * Get double value. If the property is not set and is also not defined in {@link PDFCProperty} then "0" is
	 * returned.
	 * 
	 * 
	 * 
	 * @param name
	 *            of the property
	 * @return double or 0
	 */
	@Override
	public double getDouble(String name) {
		Object obj = getObject(name);
		if (obj != null) {
			try { // try simple parsing
				return Double.parseDouble(obj.toString());

			} catch (Exception e) {
				try { // can e.g. happen if the string contains a comma as
						// thousand separator
					return DecimalFormat.getNumberInstance(Locale.US).parse(obj.toString()).doubleValue();
				} catch (Exception e1) {
					return 0;
				}
			}
		}
		return 0;
	}

	/**
	 * Get value of an property. If the property is not exists and is defined in {@link PDFCProperty} then the default
	 * value is returned.
	 * 
	 * @param name
	 *            of the property
	 * @return String object or if not exists or null
	 */
	@Override
	public Object getObject(String name) {

		if (name == null) {
			return null;
		}
		Object val = properties.get(name);
		if (val == null) {
			// Only stored values take priority; the default from PDFCProperty is used just when
			// nothing is stored under this name.
			PDFCProperty<?> prop = PDFCProperty.valueOf(name);
			val = prop != null ? prop.getDefaultValue() : null;
		}
		return val;
	}

	/**
	 * Get String value of an property. If the property is not exists and is defined in {@link PDFCProperty} then the
	 * default value is returned.
	 * 
	 * @param name
	 *            of the property
	 * @return String object or if not exists empty string
	 */
	@Override
	public String getString(String name) {
		Object obj = getObject(name);
		if (obj != null) {
			return obj.toString();
		}
		return "";
	}

	/**
	 * Put value. All listeners will be called.
	 * 
	 * @param key
	 *            to use
	 * @param value
	 *            to add
	 */
	public void putValue(PDFCProperty<?> key, String value) {
		if (key != null) {
			properties.put(key.name(), value);
			for (ProfileChangeListener l : listeners) {
				l.onPropertyUpdate(key, value);
			}
		}
	}

	/**
	 * Put value. All listeners will be called.
	 * 
	 * @param name
	 *            to use
	 * @param value
	 *            to add
	 */
	public void putValue(String name, String value) {
		if (name != null) {
			// value.toString throws on a null value, so the string form requires a value; the
			// PDFCProperty form hands null to Properties.put.
			properties.put(name, value.toString());
			for (ProfileChangeListener l : listeners) {
				l.onPropertyUpdate(name, value);
			}
		}
	}

	/**
	 * Add multiple values. If a value is changed by key name then all listeners will be called.
	 * @param values to add
	 */
	@Override
	public void putValues(Properties values) {
		if(values != null) {
			HashMap<String,String> changedProperties = new HashMap<>();
			for(Object key : values.keySet()) {
				if(!(key instanceof String)) {
					continue;
				}
				final String strKey = (String) key;
				String oldValue = properties.getProperty(strKey);
				String newValue = values.getProperty(strKey);
				// Equal values are skipped, so listeners hear only of keys that are new or
				// changed.
				boolean changed = oldValue == null || !oldValue.equals(newValue);
				if(changed) {
					changedProperties.put(strKey, newValue);
					properties.setProperty(strKey, newValue);
				}
			}
			// call listener after we finish our updates
			for( Map.Entry<String,String> entry : changedProperties.entrySet()) {
				for (ProfileChangeListener l : listeners) {
					l.onPropertyUpdate(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/**
	 * @return the properties, not null
	 */
	public Properties getProperties() {
		return properties;
	}

	@Override
	public Object getObject(PDFCProperty<?> property) {
		return getObject(property != null ? property.name() : null);
	}

	@Override
	public String getString(PDFCProperty<?> property) {
		return getString(property != null ? property.name() : null);
	}

	@Override
	public int getInt(PDFCProperty<?> property) {
		return getInt(property != null ? property.name() : null);
	}

	@Override
	public double getDouble(PDFCProperty<?> property) {
		return getDouble(property != null ? property.name() : null);
	}

	@Override
	public boolean getBool(PDFCProperty<?> property) {
		return getBool(property != null ? property.name() : null);
	}

}
