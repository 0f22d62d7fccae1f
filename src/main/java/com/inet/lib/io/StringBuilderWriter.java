package com.inet.lib.io;

import java.io.IOException;
import java.io.Writer;

/**
 * A {@code Writer} which outputs to a {@link StringBuilder}.
 * This class is as similar to StringWriter as possible, but with a StringBuilder directly.
 * <p>
 * This implementation is not thread-safe.
 *
 */
public class StringBuilderWriter
    extends Writer {

  /**
   * The StringBuilder.
   */
  private final StringBuilder builder;

  /**
   * Creates a new StringBuilderWriter.
   */
  public StringBuilderWriter() {
    // A private builder is used; toString returns its content.
    this.builder = new StringBuilder();
  }

  /**
   * Construct a new {@link StringBuilderWriter} that will append content to the supplied {@link StringBuilder}. If the
   * builder is `null`, an {@link IllegalArgumentException} is thrown.
   *
   * @param builder the builder to append to
   * @exception IllegalArgumentException if the builder is `null`
   */
  public StringBuilderWriter( final StringBuilder builder ) {
    if( builder == null ) {
      throw new IllegalArgumentException( "Cannot create a StringBuilderWriter with a null target" );
    }

    // The builder is shared with the caller, who sees every write at once.
    this.builder = builder;
  }

  /**
   * Does nothing -- this method is here simply to provide the same block of API Javadoc as is on other Writer classes.
   *
   * @throws IOException If an I/O Error occurs
   */
  @Override
  public void close() throws IOException {
    // Does nothing
  }

  /**
   * Does nothing -- this method is here simply to provide the same block of API Javadoc as is on other Writer classes.
   *
   * @throws IOException If an I/O error occurs
   */
  @Override
  public void flush() throws IOException {
  }

  /**
   * Writes a portion of an array of characters.
   *
   * @param value the array of characters
   * @param offset the offset from which to start writing characters
   * @param length the number of characters to write
   * @exception IOException If an I/O error occurs
   */
  @Override
  public void write( final char[] value, final int offset, final int length ) throws IOException {
    // No explicit bounds check; StringBuilder throws on an invalid range.
    builder.append( value, offset, length );
  }

  /**
   * Appends the specified character to this writer.
   *
   * @param value The character to append
   * @return This writer
   * @exception IOException If an I/O error occurs
   */
  @Override
  public Writer append( final char value ) throws IOException {
    builder.append( value );
    return this;
  }

  /**
   * Appends the specified character sequence to this writer.
   * <p>
   * An invocation of this method of the form <tt>out.append(csq)</tt> behaves in exactly the same way as the
   * invocation:
   *
   * <pre>
   *     out.write(csq.toString())
   * </pre>
   *
   * Depending on the specification of {@code toString} for the character sequence {@code csq}, the entire sequence may
   * not be appended. For instance, invoking the {@code toString} method of a character buffer will return a subsequence
   * whose content depends upon the buffer's position and limit.
   *
   * @param value The character sequence to append. If {@code csq} is {@code null}, then the four characters
   *          {@code "null"} are appended to this writer.
   * @return This writer
   * @exception IOException If an I/O error occurs
   */
  @Override
  public Writer append( final CharSequence value ) throws IOException {
    // A null sequence appends the four characters "null", as StringBuilder does.
    builder.append( value );
    return this;
  }

  /**
   * Appends a subsequence of the specified character sequence to this writer.
   * <p>
   * An invocation of this method of the form <tt>out.append(csq, start, end)</tt> when
   * <tt>csq</tt> is not <tt>null</tt>, behaves in exactly the same way as the invocation:
   *
   * <pre>
   *     out.write(csq.subSequence(start, end).toString())
   * </pre>
   *
   * @param value The character sequence from which a subsequence will be appended. If <tt>csq</tt> is <tt>null</tt>,
   *          then nothing is appended.
   * @param start The index of the first character in the subsequence
   * @param end The index of the character following the last character in the subsequence
   * @return This writer
   * @exception IndexOutOfBoundsException if <tt>end</tt> is greater than <tt>csq.length()</tt>
   * @exception IOException if writing fails
   */
  @Override
  public Writer append( final CharSequence value, final int start, final int end ) throws IOException {
    // Null or a start at or past the length appends nothing instead of throwing.
    if( value != null && start < value.length() ) { // start can be bigger than the
      // array length/end point.
      if( start < end ) {
        builder.append( value, start, end );
      }
    }
    return this;
  }

  /**
   * Writes an array of character.
   *
   * @param value the array of characters to be written
   * @exception IOException If an I/O error occurs
   */
  @Override
  public void write( final char[] value ) throws IOException {
    builder.append( value );
  }

  /**
   * Writes a single character.
   *
   * @param value The character to be written
   * @exception IOException If an I/O error occurs
   */
  @Override
  public void write( final int value ) throws IOException {
    // Only the low 16 bits of the int are kept as the char.
    builder.append( (char)value );
  }

  /**
   * Writes a string.
   *
   * @param value The string to be written
   * @exception IOException If an I/O error occurs
   */
  @Override
  public void write( final String value ) throws IOException {
    builder.append( value );
  }

  /**
   * Writes a string.
   *
   * @param value The string to be written
   * @param offset The offset into the string from where to begin writing characters
   * @param length The number of characters to write
   * @exception IOException If an I/O error occurs
   */
  @Override
  public void write( final String value, int offset, final int length ) throws IOException {
    // Writer takes offset and length, while StringBuilder takes start and end, hence offset +
    // length.
    builder.append( value, offset, offset + length );
  }

  @Override
  public String toString() {
    return builder.toString();
  }

}
