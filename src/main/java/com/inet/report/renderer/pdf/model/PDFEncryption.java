/*
 * Writes the trailer's encryption dictionary as a direct object. All of the writing is handed to
 * the given encrypter, which therefore must be non-null and decides every entry.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.sec.Encrypter;
import com.inet.report.util.MemoryStream;

import javax.annotation.Nonnull;

/**
 * The trailer entry encryption dictionary.
 *
 */
public class PDFEncryption extends PDFObject {

  private Encrypter encrypter;

  protected PDFEncryption( PDFContext context, @Nonnull Encrypter encrypter ) {
    super( context, Type.DIRECT );
    this.encrypter = encrypter;
  }

  @Override
  protected void writeInternal( MemoryStream os ) {
    encrypter.writeDictionary( os );
  }
}
