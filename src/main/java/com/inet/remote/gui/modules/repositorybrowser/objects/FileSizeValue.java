package com.inet.remote.gui.modules.repositorybrowser.objects;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Wraps a byte count so table cells sort numerically by the raw size while displaying a scaled,
 * unit suffixed text.
 */
public class FileSizeValue implements Comparable<FileSizeValue> 
{
  private final Long longValue;
  private NumberFormat formatter;
  
  /**
   * <p>Creates a new {@link FileSizeValue} with the given {@link Long} and the given {@link Locale}.</p>
   * @param longValue - a {@link Long} with the size of something in the byte size
   * @param locale - a {@link Locale} of the local to which the {@link Long} is formated (e.g. if the
   * {@link Locale#GERMANY} is chosen the number will be formated with "," for the decimal point, while
   * with the {@link Locale#US} this point will be ".".
   * @throws NullPointerException thrown when the {@link Long} is null.
   */
  public FileSizeValue(Long longValue, Locale locale)
  {
    if( longValue == null )
      throw new NullPointerException("longValue should not be null.");
    
    formatter = NumberFormat.getNumberInstance(locale);
    // Fixed at two fraction digits, so 1536 bytes show as "1.50 KB" in an English locale.
    formatter.setMinimumFractionDigits( 2 );
    formatter.setMaximumFractionDigits( 2 );
    
    this.longValue = longValue;
  }
  
  /**
   * Returns the {@link Long} passed in the constructor.
   * @return the {@link Long} passed in the constructor.
   */
  public Long getLongValue()
  {
    return longValue;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  public int compareTo(FileSizeValue other) 
  {
    // Sorting uses the raw byte count, not the rounded display text, so 600 bytes sort below 0.60
    // KB values correctly.
    return longValue.compareTo(other.longValue);
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    double resultValue = longValue.doubleValue();
    
    int counter = 0;
    // Scales only while the value is above 512, so 600 bytes becomes "0.59 KB" and 512 bytes stays
    // "512.00 Byte".
    while( Math.floor( resultValue ) > 512 ) 
    {
      resultValue /= 1024;
      //this counter shows the user the right symbol as an order of magnitude. 
      counter++;
    }
    String resultStr = "";
    resultStr += formatter.format( resultValue );
    //calculate magnitude symbol
    resultStr += " "; 
    switch( counter )
    {
      case 1:
        resultStr += "KB";
        break;
      case 2:
        resultStr += "MB";
        break;
      case 3:
        resultStr += "GB";
        break;
      case 4:
        resultStr += "TB";
        break;
      // Also reached when counter exceeds 4, in which case a scaled value is labelled "Byte".
      default:
        //if the value is too low for any other orders of magnitude the size is shown in Byte
        resultStr += "Byte";
        break;
    }
    return resultStr;
  }
}
