/*
 * Document catalog. Other parts of the writer set references on it: page tree, outline, output
 * intent, page mode, XMP metadata, AcroForm, structure tree and language. It writes them as one
 * dictionary. Only the page tree is written unconditionally, so setPagesObject must be called
 * before writing. The tagged-document entries are written as a group, and only when a structure
 * tree root is set.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.BaseUtils;
import com.inet.report.renderer.pdf.model.structure.StructTreeRoot;
import com.inet.report.renderer.pdf.writers.WriteUtil;
import com.inet.report.util.MemoryStream;

import javax.annotation.Nullable;

/**
 * This class represents the catalog entry in the PDF document.
 *
 */
public class PDFCatalog extends PDFAbstractDictionary {
  private PDFObject pagesObject;
  private PDFObject acroForm;
  private PDFObject outlineObject;
  private PDFObject outputIntent;
  private String navigationView;
  private PDFXMPMetadata metadata;

  private StructTreeRoot structureTreeRoot;

  /**
   * Written as /Lang only when a structure tree root is set. Otherwise it is ignored.
   */
  private String languageTag;

  protected PDFCatalog( PDFContext context ) {
    super( context, Type.INDIRECT_FOOT );
  }

  public void setPagesObject( PDFObject pagesObject ) {
    this.pagesObject = pagesObject;
  }

  public void setOutlineObject( PDFObject outlineObject ) {
    this.outlineObject = outlineObject;
  }

  @Nullable
  public PDFObject getOutlineObject() {
    return outlineObject;
  }

  public void setOutputIntent( PDFObject outputIntent ) {
    this.outputIntent = outputIntent;
  }

  public void setNavigationView( String navigationViewValue ) {
    this.navigationView = navigationViewValue;
  }

  /**
   * Sets the same field as setAcroForm, and whichever call comes last wins.
   */
  public void setAcroFormObject( PDFObject acroForm ) {
    this.acroForm = acroForm;
  }

  public void setMetadata( PDFXMPMetadata metadata2 ) {
    this.metadata = metadata2;
  }

  public void setAcroForm( PDFObject acroForm ) {
    this.acroForm = acroForm;
  }

  public void setStructTreeRoot( StructTreeRoot structureTreeRoot ) {
    this.structureTreeRoot = structureTreeRoot;
  }

  public void setLanguage( String languageTag ) {
    this.languageTag = languageTag;
  }

  @Override
  protected void writeInternal0( MemoryStream os ) {
    os.write( Constants.CATOBJ_BEG );
    os.write( pagesObject.getObjectID() );
    if( outlineObject != null ) {
      os.write( Constants.CATOBJ_OUTLINE );
      os.write( outlineObject.getObjectID() );
    }
    if( outputIntent != null ) {
      os.writeASCII( "/OutputIntents [" );
      outputIntent.writeDirect( os );
      os.write( ']' );
      os.write( '\n' );
    }
    // "bookmarks" selects the outline panel page mode and "pages" the thumbnails mode. Any other
    // value writes no page mode.
    if( navigationView != null ) {
      if( "bookmarks".equals( navigationView ) ) {
        os.write( Constants.PAGEMODE_OUTLINES );
      } else if( "pages".equals( navigationView ) ) {
        os.write( Constants.PAGEMODE_THUMBNAILS );
      }
    }
    if( metadata != null ) {
      os.writeASCII( "/Metadata " );
      metadata.writeDirect( os );
      os.write( '\n' );
    }
    if( acroForm != null ) {
      os.writeASCII( "/AcroForm " );
      acroForm.writeDirect( os );
      os.write( '\n' );
    }
    if( structureTreeRoot != null ) {
      os.writeASCII( "/StructTreeRoot " );
      structureTreeRoot.writeDirect( os );
      // /MarkInfo flags the document as tagged, and /DisplayDocTitle asks viewers to show the
      // document title instead of the file name.
      os.writeASCII( "/MarkInfo<</Marked true>>" );
      os.writeASCII( "/Lang " );
      // With an encrypter the language tag is written per object through WriteUtil. Without one it
      // goes literally inside parentheses.
      if( getContext().getEncrypter() != null ) {
        WriteUtil.writeEncryptedOrEscaped( BaseUtils.getBytes( languageTag ), os, getObjectIDInt(), getContext() );
      } else {
        os.writeASCII( "(" + languageTag + ")" );
      }
      os.writeASCII( "/ViewerPreferences<</DisplayDocTitle true>>" );
      os.write( '\n' );
    }
  }
}
