package com.inet.report.util;

import com.inet.report.DefaultValue;
import com.inet.report.FormulaRange;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 *
 * Static utiltiy class fot type depended formatting services.
 *
 */
public class FormatUtils {

	/**
	 * Constructor of the class FormatUtils. It's a util class - no instance will be created.
	 */
	private FormatUtils() {
		// no instance will be created.
	}

	/**
	 * convert the &quot;type&quot; value into a string array.
	 * @param value the value array
	 * @param type the type of the value
	 * @return the string array
	 */
	public static String[] toStringArray( Object value[], int type ) {
		// Null gives an empty array; each element is formatted with addApostrophe set.
		if( value == null ) {
			return new String[0];
		}
		String[] result = new String[value.length];
		for( int i = 0; i < value.length; i++ ) {
			result[i] = formatValue( value[i], type, true );
		}
		return result;
	}

	/**
	 * return in default default value.
	 * @param currentValue the existing value, not used
	 * @param currentType The type where the default value should be received
	 * @return String which could be displayed in the table cell
	 */
	public static String getDefaultString( Object currentValue, int currentType ) {
		Object defValue = "";

		// % 128 strips the flag bits 0x80 and 0x100, so 262 and 134 are both treated as 6.
		// Unlisted types keep the empty string, which formats as ''.
		switch( currentType % 128 ) {
			case 6 :
			case 7 :
				{
					defValue = new Double( 0 );
					break;
				}
			case 8 :
				{
					defValue = Boolean.TRUE;
					break;
				}
			case 9 :
				{
					// Date and time defaults use the current time, so the result differs between
					// calls.
					defValue = new Date( System.currentTimeMillis() );
					break;
				}
			case 10 :
				{
					defValue = new Timestamp( System.currentTimeMillis() );
					break;
				}
			case 11 :
				{
					defValue = new String( "" );
					break;
				}
			case 15 :
				{
					defValue = new Time( System.currentTimeMillis() );
					break;
				}
		}
		return toDisplayString( defValue, currentType );

	}

	/**
	 * returns the formatted version of the given value.
	 *
	 * @param value the value to format.
	 * @param type the type to which should be formatted.
	 * @return formatted value
	 */
	public static String toDisplayString( Object value, int type ) {
		return formatValue( value, type, false );
	}

	/**
	 * returns the value formatted in a String
	 * @param value Object which should be displayed
	 * @param checkType the type to which should be formatted
	 * @param addApostrophe passed on to the formatting of nested values
	 * @return the value formatted in a String
	 */
	public static String formatValue( Object value, int checkType, boolean addApostrophe ) {
		if( value instanceof DefaultValue ) {
			return toDisplayString( ( (DefaultValue)value ).getValue(), checkType );
		}
		if( value instanceof java.util.Date ) {
			String s = "";
			// A date with a type not listed here formats as an empty string.
			switch( checkType % 128 ) {
				case 9 :
				case 265 :
					{
						SimpleDateFormat format = new SimpleDateFormat( "yyyy, MM, dd" );
						s = "Date(" + format.format( (java.util.Date)value ) + ")";
						break;
					}
				case 10 :
				case 266 :
					{
						SimpleDateFormat format = new SimpleDateFormat( "H, m, s" );
						s = "Time(" + format.format( (java.util.Date)value ) + ")";
						break;
					}
				case 15 :
				case 271 :
					{
						SimpleDateFormat format = new SimpleDateFormat( "yyyy, MM, dd, H, m, s" );
						s = "DateTime(" + format.format( (java.util.Date)value ) + ")";
						break;
					}
			}
			return s;
		}

		if( value instanceof Object[] ) {
			Object[] arr = (Object[])value;
			// Elements are joined by a comma without spaces; nested arrays recurse.
			StringBuffer buff = new StringBuffer( "[" );
			for( int i = 0; i < arr.length; i++ ) {
				Object object = arr[i];
				if( i != 0 ) {
					buff.append( "," );
				}
				buff.append( formatValue( object, checkType, true ) );
			}
			buff.append( "]" );
			return buff.toString();

		}

		if( value instanceof String ) {
			//replace ' with ''
			String str = ( (String)value ).replace( "\'", "\'\'" );
			return '\'' + str + '\'';
		}

		if( value instanceof FormulaRange ) {
			final FormulaRange range = ( (FormulaRange)value );
			// A missing bound makes the range open: only an upper bound of 5 gives " upto 5" with
			// a leading space, or " upto_ 5" when 5 is excluded.
			if( range.getFrom() == null ) {
				String lowbound = " upto" + ( range.isHighLimitIncluded() ? " " : "_ " );
				return lowbound
						+ formatValue( range.getTo(),
									   checkType % 128,
									   addApostrophe || range.getTo() instanceof String );
			} else if( range.getTo() == null ) {
				String lowbound = " upfrom" + ( range.isLowLimitIncluded() ? " " : "_ " );
				return lowbound
						+ formatValue( range.getFrom(),
									   checkType % 128,
									   addApostrophe || range.getFrom() instanceof String );
			} else {
				// Example: 1 to 5 gives "1 to 5", "1 _to 5" with the low limit excluded and "1 to_
				// 5" with the high limit excluded.
				String lowbound = range.isLowLimitIncluded() ? " " : " _";
				String upbound = "to" + ( range.isHighLimitIncluded() ? " " : "_ " );
				return formatValue( range.getFrom(),
									checkType % 128,
									addApostrophe || range.getFrom() instanceof String )
						+ lowbound
						+ upbound
						+ formatValue( range.getTo(),
									   checkType % 128,
									   addApostrophe || range.getTo() instanceof String );
			}
		}
		if( value instanceof byte[] ) {
			return Base64.encodeBytes( (byte[])value );
		}

		return String.valueOf( value );
	}

	/**
	 * format the evaluated value to the corresponsig string and zo a empty string in case of an empty array
	 * @param value the evaluated value
	 * @param type the type of the value
	 * @return the correct string value
	 */
	public static String formatValueOrEmpty( Object value, int type ) {
		if( value instanceof Object[] ) {
			Object[] arr = (Object[])value;
			// An empty array shows the type's default inside brackets, e.g. [ 0.0 ] for type 6.
			if( arr.length == 0 ) {
				StringBuffer sb = new StringBuffer();
				sb.append( "[ " );
				sb.append( FormatUtils.getDefaultString( value, type ) );
				sb.append( " ]" );
				return sb.toString();
			}
			return FormatUtils.toDisplayString( arr, type );
		}
		if( value != null ) {
			return FormatUtils.toDisplayString( value, type );
		} else {
			return FormatUtils.getDefaultString( value, type );
		}
	}

	/**
	 * checks if the value has the bit 0x100 set
	 * @param value the evaluated value
	 * @return true if the bit is set
	 */
	public static final boolean hasFlag100( int value ) {
		// -1 has every bit set but is treated as carrying no flags. Example: 262 has 0x100 set.
		if( value == -1 ) {
			return false;
		}

		if( ( value & 0x100 ) > 0 ) {
			return true;
		}

		return false;
	}

	/**
	 * checks if the value has the bit 0x80 set
	 * @param value the evaluated value
	 * @return true if the bit is set
	 */
	public static final boolean hasFlag80( int value ) {
		// -1 is treated as carrying no flags. Example: 134 has 0x80 set.
		if( value == -1 ) {
			return false;
		}

		if( ( value & 0x80 ) > 0 ) {
			return true;
		}

		return false;
	}

}
