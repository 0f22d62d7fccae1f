package com.inet.pdfc.plugin.interfaces;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.model.Document;
import com.inet.persistence.RandomAccessRead;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Set;

/**
 * reads a {@link Document} of a specific document type
 *
 */
@InternalApi
public interface DocumentFactory {

  /**
   * A list of features that can be extracted from a document.
   */
  @InternalApi
  public enum FEATURE
  {
      text, textNoCharMapping, images, shapes, structure, meta, page
  }

  /**
   * read the document
   *
   * @param content the document to read
   * @param userFileName the user supplied filename for the document
   * @param password the password used for decryption when generating the {@link Document}
   * @return the extracted {@link Document}
   * @throws PasswordException if the password was incorrect or not supplied
   * @throws PdfcException if the document could not be read
   */
  default public Document readDocument( byte[] content, String userFileName, String password )
    throws PasswordException, PdfcException
  {
    // A null feature array means no reduction; all overloads funnel into the RandomAccessRead
    // variant, which implementers must handle.
    return this.readDocumentReduced( content, userFileName, password, (FEATURE[])null );
  }

  /**
   * read the document
   *
   * @param content the document to read
   * @param userFileName the user supplied filename for the document
   * @param password the password used for decryption when generating the {@link Document}
   * @return the extracted {@link Document}
   * @throws PasswordException if the password was incorrect or not supplied
   * @throws PdfcException if the document could not be read
   */
  default public Document readDocument( String userFileName, File content, String password )
    throws PasswordException, PdfcException
  {
    // Same as the byte variant: null features request the full document.
    return this.readDocumentReduced( userFileName, content, password, (FEATURE[])null );
  }

  /**
   * read the document
   *
   * @param content the document to read
   * @param userFileName the user supplied filename for the document
   * @param password the password used for decryption when generating the {@link Document}
   * @param reduceTo A list of FEATURE units which the document should be restricted to.
   * @return the extracted {@link Document}
   * @throws PasswordException if the password was incorrect or not supplied
   * @throws PdfcException if the document could not be read
   */
  default public Document readDocumentReduced( byte[] content, String userFileName, String password,
                                               FEATURE... reduceTo )
    throws PasswordException, PdfcException
  {
    // The byte array is wrapped without a try-with-resources, unlike the File variant of canRead.
    return this.readDocumentReduced( userFileName, RandomAccessRead.wrap( content ), password, reduceTo );
  }

  /**
   * read the document
   *
   * @param content the document to read
   * @param userFileName the user supplied filename for the document
   * @param password the password used for decryption when generating the {@link Document}
   * @param reduceTo A list of FEATURE units which the document should be restricted to.
   * @return the extracted {@link Document}
   * @throws PasswordException if the password was incorrect or not supplied
   * @throws PdfcException if the document could not be read
   */
  default public Document readDocumentReduced( String userFileName, File content, String password,
                                               FEATURE... reduceTo )
    throws PasswordException, PdfcException
  {
    try
    {
      // Wrapping a File can fail with IllegalStateException; the catch below turns it into the
      // checked PdfcException callers expect.
      return this.readDocumentReduced( userFileName, RandomAccessRead.wrap( content ), password, reduceTo );
    }
    catch( IllegalStateException e )
    {
      // rethrow the cause of the unchecked exception as PdfcException
      throw PdfcException.create( e.getCause() );
    }
  }

  /**
   * read the document.
   *
   * @param userFileName the user supplied filename for the document
   * @param content the document to read
   * @param password the password used for decryption when generating the {@link Document}
   * @param reduceTo A list of FEATURE units which the document should be restricted to.
   * @return the extracted {@link Document}
   * @throws PasswordException if password was needed but is not matching with encryption method of the file.
   * @throws PdfcException if the document could not be read
   */
  public Document readDocumentReduced( String userFileName, RandomAccessRead content, String password,
                                       FEATURE... reduceTo )
    throws PasswordException, PdfcException;

  /**
   * Thrown if a document requires a password or the given password is incorrect. For display to the user use
   * {@link #getFilename()} if not <code>null</code>.
   */
  @InternalApi
  public static final class PasswordException extends PdfcException {

    private String  filename;

    private boolean usingPassword;

    /**
     * Exception thrown by Documents of this type.
     * 
     * @param cause data that caused this exception
     * @param filename the name of the file, may be <code>null</code>
     * @param wasUsingPassword <code>true</code> if password did not matching.<br>
     *          <code>false</code> if the document needs an password, before it can be decripted.
     */
    public PasswordException( Throwable cause, String filename, boolean wasUsingPassword )
    {
      // The error code depends on the flag: incorrectPassword when a password was tried,
      // requiresPassword when none was given. A null filename yields an empty message argument
      // instead of the text "null".
      super( wasUsingPassword ? PdfcErrorCode.incorrectPassword : PdfcErrorCode.requiresPassword, cause,
             (filename != null ? filename + " " : "") );
      this.filename = filename;
      this.usingPassword = wasUsingPassword;
    }

    /**
     * The fileName of the problematic document or <code>null</code>.
     * 
     * @return filename of the problematic document or null
     */
    public String getFilename()
    {
      return filename;
    }

    /**
     * @return <code>true</code> if password did not matching.<br>
     *         <code>false</code> if the document needs an password, before it can be decripted.
     */
    public boolean wasUsingPassword()
    {
      return usingPassword;
    }
  }

  /**
   * @param locale the locale for the name
   * @return the type of document this generator reads
   */
  public String getDocumentTypeName( Locale locale );

  /**
   * Returns the file extensions that this {@link DocumentFactory} would support by default, not including a '.' prefix.
   * <p>
   * Implementers should be sure to return non-null even if no supported extensions exist.
   *
   * @return the file extensions, which the data should end with
   */
  public Set<String> getSupportedFileExtensions();

  /**
   * quickly determine if data can be read by this {@link DocumentFactory} This method should be quick, meaning it
   * should try the minimal amount of reading to determine that the document should or shouldn't be able to be read by
   * it. This method should not return a Document.
   *
   * @param userFileName the user supplied filename for the document
   * @param content file to test
   * @return <code>true</code> if readDocument will not fail with "file not supported" error
   */
  default boolean canRead( String userFileName, byte[] content )
  {
    // Delegates to the stream variant; no exceptions are caught here, unlike the File variant.
    return this.canRead( userFileName, RandomAccessRead.wrap( content ) );
  }
  
  /**
   * quickly determine if data can be read by this {@link DocumentFactory} This method should be quick, meaning it
   * should try the minimal amount of reading to determine that the document should or shouldn't be able to be read by
   * it. This method should not return a Document.
   *
   * @param userFileName the user supplied filename for the document
   * @param content file to test
   * @return <code>true</code> if readDocument will not fail with "file not supported" error, <code>false</code> also
   *         if the file could not be opened
   */
  default boolean canRead( String userFileName, File content )
  {
    // The wrapper is closed after the check, so implementations must not keep the stream.
    try (RandomAccessRead ral = RandomAccessRead.wrap( content ))
    {
      return this.canRead( userFileName, ral );
    }
    catch( IllegalStateException | IOException e )
    {
      // Files that cannot be opened, or fail to close, are reported as unreadable rather than as
      // an error.
      return false;
    }
  }

  /**
   * quickly determine if data can be read by this {@link DocumentFactory} This method should be quick, meaning it
   * should try the minimal amount of reading to determine that the document should or shouldn't be able to be read by
   * it. This method should not return a Document.
   *
   * @param userFileName the user supplied filename for the document
   * @param content file to test
   * @return <code>true</code> if readDocument will not fail with "file not supported" error
   */
  public boolean canRead( String userFileName, RandomAccessRead content );
}
