package com.inet.report.renderer.pdf.model;

import com.inet.report.BaseUtils;
import com.inet.report.renderer.pdf.model.structure.StructTreeRoot;
import com.inet.report.renderer.pdf.writers.PdfValueWriter;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nullable;

/**
 * A root object. Here all global information is hooked in.
 */
public class ObjectId extends DictionaryObject {

    private PdfObject pages;

    private PdfObject acroForm;

    private PdfObject outlines;

    private PdfObject outputIntents;

    private String pageMode;

    private InfoMetadata metadata;

    private StructTreeRoot structTree;

    private String language;

    protected ObjectId( PdfDocument document ) {
        super( document, ObjectKind.INDIRECT_FOOT );
    }

    /**
     * @param pageList the list of pages
     */
    public void setPages( PdfObject pageList ) {
        pages = pageList;
    }

    /**
     * @param outlineList the outline list
     */
    public void setOutlines( PdfObject outlineList ) {
        outlines = outlineList;
    }

    /**
     * @return the outlines
     */
    @Nullable
    public PdfObject getOutlines() {
        return outlines;
    }

    /**
     * @param object output Intent
     */
    public void setOutputIntents( PdfObject object ) {
        outputIntents = object;
    }

    /**
     * defines the visibility of the document when opened<br>
     * possible values are:<br>
     * "bookmarks" -> open Bookmarks panel<br>
     * "pages" -> open thumbnail panel<br>
     * on default nothing is showed 
     * @param pageMode which sub panel should used for show the document when opened
     */
    public void setPageMode( String pageMode ) {
        this.pageMode = pageMode;
    }

    /**
     * add an AcroForm
     * @param acroForm the dictionary with entries to describe the AcroForm
     */
    public void setAcroForm( PdfObject acroForm ) {
        this.acroForm = acroForm;
    }

    /**
     * @param metadata adds xmp metadata
     */
    public void setMetadata( InfoMetadata metadata ) {
        this.metadata = metadata;
    }

    /**
     * @param root add a {@link StructTreeRoot}
     */
    public void setStructTree( StructTreeRoot root ) {
        this.structTree = root;
    }

    /**
     * @param language the language 
     */
    public void setLanguage( String language ) {
        this.language = language;
    }

    @Override
    protected void writeContent( MemoryStream ms ) {
        ms.write( PdfConstants.CatalogStart );
        // pages must be set before writing; it is dereferenced without a check.
        ms.write( pages.getIndirectBytes() );

        if( outlines != null ) {
            ms.write( PdfConstants.OutlinesKey );
            ms.write( outlines.getIndirectBytes() );
        }

        if( outputIntents != null ) {
            // The single stored object is wrapped in an array here.
            ms.writeASCII( "/OutputIntents [" );
            outputIntents.writeTo( ms );
            ms.write( ']' );
            ms.write( '\n' );
        }

        if( pageMode != null ) {
            // Only "bookmarks" and "pages" are recognised; any other value writes no /PageMode.
            if( "bookmarks".equals( pageMode ) ) {
                ms.write( PdfConstants.PageModeOutlines );
            } else if( "pages".equals( pageMode ) ) {
                ms.write( PdfConstants.PageModeThumbs );
            }
        }

        if( metadata != null ) {
            ms.writeASCII( "/Metadata " );
            metadata.writeTo( ms );
            ms.write( '\n' );
        }

        if( acroForm != null ) {
            ms.writeASCII( "/AcroForm " );
            acroForm.writeTo( ms );
            ms.write( '\n' );
        }

        // /MarkInfo, /Lang and /ViewerPreferences are written only together with a structure tree.
        if( structTree != null ) {
            ms.writeASCII( "/StructTreeRoot " );
            structTree.writeTo( ms );
            ms.writeASCII( "/MarkInfo<</Marked true>>" );
            ms.writeASCII( "/Lang " );
            // In an encrypted document the language goes through the encryptor; otherwise it is
            // written as a literal string.
            if( getDocument().getSecurity() != null ) {
                PdfValueWriter.writeEncryptedString( BaseUtils.getBytes( language ), ms, getObjectNumber(), getDocument() );
            } else {
                ms.writeASCII( "(" + language + ")" );
            }
            ms.writeASCII( "/ViewerPreferences<</DisplayDocTitle true>>" );
            ms.write( '\n' );
        }
    }
}
