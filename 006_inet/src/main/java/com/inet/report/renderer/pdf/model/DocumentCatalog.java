package com.inet.report.renderer.pdf.model;

import com.inet.report.BaseUtils;
import com.inet.report.renderer.pdf.model.structure.StructTree;
import com.inet.report.renderer.pdf.writers.PdfStringWriter;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nullable;

/**
 * The pdf object that references others root objects of document such as :
 * <ul>
 * <li><code>Pages</code> (stored in an indirect object)</li>
 * <li><code>Outlines</code> The outline hierarchy</li>
 * <li><code>OutputIntents</code> An array of output intent dictionaries describing the color characteristics of output
 * devices on which the document might be rendered.</li>
 * <li><code>PageMode</code> How the document shall be displayed when opened</li>
 * <li><code>Metadata</code> A metadata stream containing document metadata</li>
 * <li><code>AcroForm</code> The document’s interactive form (AcroForm) dictionary</li>
 * <li><code>StructTreeRoot</code> The document’s structure tree root dictionary</li>
 * <li><code>MarkInfo</code> The document´s mark information dictionary</li>
 * <li><code>Lang</code> A language identifier specifying the natural language for all text in the document</li>
 * <li><code>ViewerPreferences</code> How the document shall be presented on the screen</li>
 * </ul>
 */
public class DocumentCatalog extends PdfContentObject

{
    private PdfAnnotationKind pages;
    private PdfAnnotationKind acroForm;
    private PdfAnnotationKind outlines;
    private PdfAnnotationKind outputIntents;
    private String pageMode;
    private PdfXmpMetadata metadata;
    private StructTree structTree;
    private String language;

    protected DocumentCatalog( PdfDocument document )
    {
        super( document, ObjectType.INDIRECT_FOOT );
    }

    public void setPages( PdfAnnotationKind pages )
    {
        this.pages = pages;
    }

    public void setOutlines( PdfAnnotationKind outlines )
    {
        this.outlines = outlines;
    }

    @Nullable
    public PdfAnnotationKind getOutlines()
    {
        return outlines;
    }

    public void setOutputIntents( PdfAnnotationKind outputIntents )
    {
        this.outputIntents = outputIntents;
    }

    public void setPageMode( String string )
    {
        this.pageMode = string;
    }

    public void setAcroForm( PdfAnnotationKind pdfAcroForm )
    {
        acroForm = pdfAcroForm;
    }

    public void setMetadata( PdfXmpMetadata xmpMetadata )
    {
        metadata = xmpMetadata;
    }

    public void setStructTree( StructTree structTree )
    {
        this.structTree = structTree;
    }

    public void setLanguage( String documentLanguage )
    {
        language = documentLanguage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeEntries( MemoryStream sb )
    {
        // pages must be set before writing. It is the only entry written unconditionally.
        sb.write( PdfSyntax.CATALOG_PAGES );
        sb.write( pages.getReferenceBytes() );

        if( outlines != null )
        {
            sb.write( PdfSyntax.OUTLINES_KEY );
            sb.write( outlines.getReferenceBytes() );
        }

        if( outputIntents != null )
        {
            sb.writeASCII( "/OutputIntents [" );
            // The output intent is written inline inside the array brackets.
            outputIntents.writeTo( sb );
            sb.write( ']' );
            sb.write( '\n' );
        }

        if( pageMode != null )
        {
            // Only "bookmarks" and "pages" map to a page mode. Any other string writes no
            // /PageMode.
            if( "bookmarks".equals( pageMode ) )
            {
                sb.write( PdfSyntax.PAGE_MODE_OUTLINES );
            }
            else if( "pages".equals( pageMode ) )
            {
                sb.write( PdfSyntax.PAGE_MODE_THUMBS );
            }
        }

        if( metadata != null )
        {
            sb.writeASCII( "/Metadata " );
            metadata.writeTo( sb );
            sb.write( '\n' );
        }

        if( acroForm != null )
        {
            sb.writeASCII( "/AcroForm " );
            acroForm.writeTo( sb );
            sb.write( '\n' );
        }

        // /MarkInfo, /Lang and /ViewerPreferences are all tied to a structure tree being set.
        // Language must therefore be set whenever structTree is.
        if( structTree != null )
        {
            sb.writeASCII( "/StructTreeRoot " );
            structTree.writeTo( sb );
            sb.writeASCII( "/MarkInfo<</Marked true>>" );
            sb.writeASCII( "/Lang " );
            //A text string is encoded using PDFDocEncoding, whose letters have the same encoding as ASCII characters,
            //or using UTF-16BE identified by the leading bytes FEFF.
            if( getDocument().getSecurity() != null )
            {
                // for encoded writes
                PdfStringWriter.writeEncryptedString( BaseUtils.getBytes( language ), sb, getObjectNumber(), getDocument() );
            }
            else
            {
                // The language is written without escaping, so it must not contain parentheses or
                // backslashes.
                sb.writeASCII( "(" + language + ")" );
            }
            // DisplayDocTitle makes viewers show the document title instead of the file name.
            sb.writeASCII( "/ViewerPreferences<</DisplayDocTitle true>>" );
            sb.write( '\n' );
        }
    }
}
