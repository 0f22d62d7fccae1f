package com.inet.report.renderer.postscript;

import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.util.MemoryStream;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The document frame of a PostScript export (every language level): the DSC header with the
 * prolog that defines the short procedures the page streams use, the setup with the embedded fonts,
 * the setup of each page and the trailer.
 * <p>
 * The page streams are written in twips with the origin at the top left of the paper; the page setup
 * scales and flips the coordinate system accordingly (see {@link PSUtils}). The prolog defines:
 * </p>
 * <ul>
 * <li>path and state: m l c h n f f* S W W* q Q w d rg ex, SP for showpage and ++ to increment a
 * variable given by name</li>
 * <li>ellipse: cx cy rx ry startAngle endAngle, appends an elliptical arc to the path</li>
 * <li>FF: font name, finds the font; a name "f" + base font name gives the base font in ISO Latin-1
 * encoding. F: size, scales and sets the font</li>
 * <li>ul, sk: underline and strike out the string on the stack at the current point; ul3 and sk3 take
 * the distance to the baseline as an additional operand</li>
 * </ul>
 */
class PSDocument {

    private static final String PROLOG = "/m {moveto} bind def\n"
        + "/l {lineto} bind def\n"
        + "/c {curveto} bind def\n"
        + "/h {closepath} bind def\n"
        + "/n {newpath} bind def\n"
        + "/f {fill} bind def\n"
        + "/f* {eofill} bind def\n"
        + "/S {stroke} bind def\n"
        + "/W {clip} bind def\n"
        + "/W* {eoclip} bind def\n"
        + "/q {gsave} bind def\n"
        + "/Q {grestore} bind def\n"
        + "/w {setlinewidth} bind def\n"
        + "/d {setdash} bind def\n"
        + "/rg {setrgbcolor} bind def\n"
        + "/ex {exch} bind def\n"
        + "/SP {showpage} bind def\n"
        + "/++ {dup load 1 add store} bind def\n"
        + "/ellipse {7 dict begin /ea exch def /sa exch def /ry exch def /rx exch def /cy exch def /cx exch def\n"
        + " /sm matrix currentmatrix def cx cy translate rx ry scale 0 0 1 sa ea arc sm setmatrix end} bind def\n"
        + "/FF {dup FontDirectory exch known {findfont} {\n"
        + " dup dup length string cvs dup 0 get 102 eq {\n"
        + "  dup length 1 sub 1 exch getinterval cvn findfont\n"
        + "  dup /Encoding get StandardEncoding eq {\n"
        + "   dup length dict begin {1 index /FID ne {def} {pop pop} ifelse} forall\n"
        + "   /Encoding ISOLatin1Encoding def currentdict end} if\n"
        + "  definefont} {pop findfont} ifelse} ifelse} bind def\n"
        + "/F {scalefont setfont} bind def\n"
        + "/fsz {currentfont /FontMatrix get 0 get 1000 mul abs} bind def\n"
        + "/dl {gsave exch dup stringwidth pop 3 -1 roll 15 setlinewidth\n"
        + " currentpoint newpath moveto 0 exch rmoveto 0 rlineto stroke grestore} bind def\n"
        + "/ul3 {neg dl} bind def\n"
        + "/sk3 {dl} bind def\n"
        + "/ul {fsz 10 div ul3} bind def\n"
        + "/sk {fsz 3 div sk3} bind def\n";

    private final PSDocumentWriter writer;

    /** number of the pages set up so far */
    private int pageCount;

    /**
     * Creates the document frame.
     *
     * @param writer the writer of the document
     */
    PSDocument( PSDocumentWriter writer ) {
        this.writer = writer;
    }

    /**
     * Writes the DSC header, the prolog and the setup with the embedded fonts and the images the pages call.
     *
     * @param out the target
     * @param metaData the meta data of the document, can be null
     */
    void writeHeader( MemoryStream out, DocumentMetaData metaData ) {
        out.writeString( "%!PS-Adobe-3.0\n" );
        if( metaData != null ) {
            writeComment( out, "Title", metaData.getTitle() );
            writeComment( out, "Creator", metaData.getCreator() );
            writeComment( out, "For", metaData.getAuthor() );
            Date date = metaData.getCurrentDate();
            if( date != null ) {
                writeComment( out, "CreationDate", new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.ROOT ).format( date ) );
            }
        }
        out.writeString( "%%BoundingBox: 0 0 " + toPoints( writer.getPageWidth() ) + " " + toPoints( writer.getPageHeight() ) + "\n" );
        out.writeString( "%%Orientation: " + (writer.isLandscape() ? "Landscape" : "Portrait") + "\n" );
        out.writeString( "%%LanguageLevel: " + writer.getPSLevel() + "\n" );
        out.writeString( "%%Pages: (atend)\n" );
        writer.getFontHandler().listEmbeddedFonts( out );
        out.writeString( "%%EndComments\n" );
        out.writeString( "%%BeginProlog\n" );
        out.writeString( PROLOG );
        out.writeString( "%%EndProlog\n" );
        out.writeString( "%%BeginSetup\n" );
        writer.getFontHandler().includeEmbeddedFonts( out );
        MemoryStream images = writer.getImageHandler().getPSImageStream();
        if( images != null ) {
            images.writeTo( out );
        }
        out.writeString( "%%EndSetup\n" );
    }

    /**
     * Writes the start of a page: its DSC comment, the paper size and the coordinate system in twips
     * from the top left corner.
     *
     * @param metaData the meta data of the document, can be null
     * @param outPage the stream of the page, the page content follows
     */
    void finishPageImpl( DocumentMetaData metaData, MemoryStream outPage ) {
        pageCount++;
        outPage.writeString( "%%Page: " + pageCount + " " + pageCount + "\n" );
        outPage.writeString( "%%BeginPageSetup\n" );
        if( writer.getPSLevel() >= 2 ) {
            outPage.writeString( "<< /PageSize [" + toPoints( writer.getPageWidth() ) + " " + toPoints( writer.getPageHeight() )
                + "] >> setpagedevice\n" );
        }
        outPage.writeString( "%%EndPageSetup\n" );
        PSUtils.writeTranslateCoordinates( writer.getPageHeight(), outPage );
    }

    /**
     * Writes the DSC trailer with the number of pages.
     *
     * @param out the target
     */
    void writeTrailer( MemoryStream out ) {
        out.writeString( "%%Trailer\n" );
        out.writeString( "%%Pages: " + pageCount + "\n" );
        out.writeString( "%%EOF\n" );
    }

    /**
     * Writes a DSC comment whose value is a PostScript text, if the value is set.
     */
    private static void writeComment( MemoryStream out, String key, String value ) {
        if( value == null || value.isEmpty() ) {
            return;
        }
        StringBuilder text = new StringBuilder( value.length() + 2 ).append( '(' );
        for( int i = 0; i < value.length(); i++ ) {
            char c = value.charAt( i );
            if( c == '(' || c == ')' || c == '\\' ) {
                text.append( '\\' ).append( c );
            } else if( c >= 32 && c < 127 ) {
                text.append( c );
            } else {
                text.append( '?' );
            }
        }
        out.writeString( "%%" + key + ": " + text.append( ')' ) + "\n" );
    }

    /**
     * @param twips a length in twips
     * @return the length in whole points, rounded up
     */
    private static int toPoints( int twips ) {
        return (twips + 19) / 20;
    }
}
