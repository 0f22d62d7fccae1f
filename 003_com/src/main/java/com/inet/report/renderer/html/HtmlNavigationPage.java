/*
 * Builds one HTML navigation page in memory and returns it as a BinaryWriter. The constructor
 * stores a prebuilt navigation bar buffer and two sets of bounds, and buildPage then writes the
 * head with its CSS rules, a page navigation bar, the copied navigation bar, a content div and the
 * JavaScript helpers, in that order. The generated script fills the content div by loading pages
 * into an iframe, and reads a page number from a frame's URL. The navigation bar buffer is shared
 * with the caller and is emptied by buildPage.
 */
package com.inet.report.renderer.html;

import com.inet.report.util.BinaryWriter;

/**
 * This class writes a HTML document for group navigation.
 */
public class HtmlNavigationPage
{
    /**
     * Prebuilt navigation markup owned by the caller; buildPage copies it into the page and then
     * resets it, so its contents are consumed on each call.
     */
    private BinaryWriter navigationBar;

    /**
     * Together with the next three fields, the bounds written into the .grNav CSS rule.
     */
    private int groupNavTop;

    private int groupNavRight;

    private int groupNavBottom;

    private int groupNavLeft;

    /**
     * These four initial values are the bounds of the .pgNav rule; the shown code never reassigns
     * them.
     */
    private int pageNavTop = 750;

    private int pageNavRight = 1500;

    private int pageNavBottom = 3000;

    private int pageNavLeft = 7500;

    /**
     * These four content bounds come from the constructor's last four arguments and feed the
     * .content rule.
     */
    private int contentTop;

    private int contentRight;

    private int contentBottom;

    private int contentLeft;

    HtmlNavigationPage( BinaryWriter navigationBar, int groupNavTop,
                        int groupNavRight, int groupNavBottom, int groupNavLeft,
                        int pageNavTop, int pageNavRight, int pageNavBottom,
                        int pageNavLeft )
    {
        this.navigationBar = navigationBar;
        this.groupNavTop = groupNavTop;
        this.groupNavRight = groupNavRight;
        this.groupNavBottom = groupNavBottom;
        this.groupNavLeft = groupNavLeft;
        this.contentTop = pageNavTop;
        this.contentRight = pageNavRight;
        this.contentBottom = pageNavBottom;
        this.contentLeft = pageNavLeft;
    }

    /**
     * Output order matters: head styles first, then the page bar, then the copied navigation bar,
     * and the content div before the script, since the script targets that div by id.
     */
    BinaryWriter buildPage()
    {
        BinaryWriter data = new BinaryWriter();
        data.writeString( "<html>" );
        HtmlUtil.writeNewline( data );
        writeHead( data );
        data.writeString( "<body onload=init()>" );
        writeNavigationBar( data );
        // Without a navigation bar the page gets only the head and the page bar; the content div
        // and script are skipped.
        if( navigationBar != null ) {
            data.writeString( "<div class=\"Navig nav\">" );
            navigationBar.copyTo( data );
            // After the reset the shared buffer holds only a newline, so a second buildPage call
            // would copy just that newline.
            navigationBar.reset();
            HtmlUtil.writeNewline( navigationBar );
            data.writeString( "</div>" );
            writeContentDiv( data );
            writeScript( data );
        }
        data.writeString( "</body>" );
        HtmlUtil.writeNewline( data );
        data.writeString( "</html>" );
        return data;
    }

    private void writeHead( BinaryWriter data )
    {
        data.writeString( "<head>" );
        HtmlUtil.writeNewline( data );
        // The screen style shows every element of class Navig while the print style hides it, so
        // navigation never appears on printed output.
        data.writeString( "<style media=screen type=\"text/css\">" );
        HtmlUtil.writeNewline( data );
        data.writeString( ".Navig { visibility: visible }" );
        HtmlUtil.writeNewline( data );
        data.writeString( "</style>" );
        HtmlUtil.writeNewline( data );
        data.writeString( "<style media=print type=\"text/css\">" );
        HtmlUtil.writeNewline( data );
        data.writeString( ".Navig { visibility: hidden; display:none; }" );
        HtmlUtil.writeNewline( data );
        data.writeString( "</style>" );
        HtmlUtil.writeNewline( data );
        data.writeString( "<style>" );
        HtmlUtil.writeNewline( data );
        data.writeString( ".grNav {" );
        HtmlStyleWriter.writeBounds( groupNavTop, groupNavRight,
                                     groupNavBottom, groupNavLeft, data );
        data.write('}');
        HtmlUtil.writeNewline( data );
        data.writeString( ".pgNav {" );
        HtmlStyleWriter.writeBounds( pageNavTop, pageNavRight, pageNavBottom,
                                     pageNavLeft, data );
        data.write('}');
        HtmlUtil.writeNewline( data );
        // The closing brace is deferred because the dashed side borders and background are added
        // inside the same .content rule, closed further down.
        data.writeString( ".content {" );
        HtmlStyleWriter.writeBounds( contentTop, contentRight, contentBottom,
                                     contentLeft, data );
        HtmlUtil.writeNewline( data );
        data.writeString( "border-left-style: dashed; border-left-color: blue;" );
        HtmlUtil.writeNewline( data );
        data.writeString( "border-right-style: dashed; border-right-color: blue;" );
        HtmlUtil.writeNewline( data );
        data.writeString( "background-color: #00FFFF;" );
        HtmlUtil.writeNewline( data );
        data.write('}');
        HtmlUtil.writeNewline( data );
        data.writeString( "</style>" );
        HtmlUtil.writeNewline( data );
    }

    /**
     * init loads page 1 on body load. gotoMark replaces the content of the element with id data by
     * an iframe whose src is "./" plus the argument; for example gotoMark("page/3.html") yields
     * src "./page/3.html". gotoNext always loads page/2.html.
     */
    private void writeScript( BinaryWriter data )
    {
        HtmlUtil.writeNewline( data );
        data.writeString( "<script type=\"text/javascript\">" );
        HtmlUtil.writeNewline( data );
        data.writeString( "function init() {" );
        data.writeString( "gotoPage(1);" );
        data.write('}');
        HtmlUtil.writeNewline( data );
        data.writeString( "function gotoMark(linkToanker) {" );
        HtmlUtil.writeNewline( data );
        data.writeString( "document.getElementById('data').innerHTML=" );
        HtmlUtil.writeNewline( data );
        data.writeString( "\"<iframe src='./\" + linkToanker + \"'" );
        data.writeString( " style='width:100%;height:100% '></iframe>\";" );
        HtmlUtil.writeNewline( data );
        data.write('}');
        HtmlUtil.writeNewline( data );
        data.writeString( "function gotoNext() {" );
        HtmlUtil.writeNewline( data );
        data.writeString( "gotoMark(\"page/2.html\");" );
        HtmlUtil.writeNewline( data );
        data.write('}');
        writePageNumberScript( data );
        writeIsDigitScript( data );
        writeToggleListScript( data );
        data.writeString( "</script>" );
        HtmlUtil.writeNewline( data );
    }

    private void writeContentDiv( BinaryWriter data )
    {
        // The id data is the element that the generated gotoMark rewrites; the placeholder
        // paragraph shows until the first page is loaded.
        data.writeString( "<div class=\"content\" id=\"data\">" );
        data.writeString( "<p>Diese Seite ist zun\u00e4chst leer.</p>" );
        data.writeString( "</div>" );
    }

    /**
     * Writes fixed labels and page text; all four links call gotoPage with 1, whatever the current
     * page.
     */
    private void writeNavigationBar( BinaryWriter data )
    {
        data.writeString( "<div class=\"Navig pgnav\">" );
        data.writeString( "<table border=0 width=\"100%\">" );
        data.writeString( "<tr>" );
        data.writeString( "<td width=\"100%\"> Seite:2/7</td>" );
        data.writeString( "<td nowrap>&nbsp;<a href=\"#\" onclick=\"gotoPage(1)\">First Page</a></td>" );
        data.writeString( "<td nowrap>&nbsp;<a href=\"#\" onclick=\"gotoPage(1)\">Previous Page</a>&nbsp;</td>" );
        data.writeString( "<td nowrap>&nbsp;<a href=\"#\" onclick=\"gotoPage(1)\">Next Page</a></td>" );
        data.writeString( "<td nowrap>&nbsp;<a href=\"#\" onclick=\"gotoPage(1)\">Last Page</a></td>" );
        data.writeString( "</tr>" );
        data.writeString( "</table>" );
        data.writeString( "</div>" );
    }

    /**
     * getPageNumber returns 0 when the parent has no frames. Otherwise it takes the first frame's
     * href, finds ".htm", and walks back over digits to find where the number starts. For
     * ".../page12.html" the walk passes '2' and '1', stops at 'e', and sets ind1 to the '1'. If no
     * digit precedes ".htm", ind1 equals ind2 and 0 is returned.
     */
    private void writePageNumberScript( BinaryWriter data )
    {
        data.writeString( "function getPageNumber() {" );
        HtmlUtil.writeNewline( data );
        data.writeString( "var len = parent.frames.length;" );
        HtmlUtil.writeNewline( data );
        data.writeString( "var pageNumber = 0;" );
        HtmlUtil.writeNewline( data );
        data.writeString( "alert( \"len=\" + len );" );
        data.writeString( "if( len != 0) {" );
        HtmlUtil.writeNewline( data );
        data.writeString( "var fr = parent.frames[0]; " );
        HtmlUtil.writeNewline( data );
        data.writeString( "var loc = fr.location;" );
        HtmlUtil.writeNewline( data );
        data.writeString( "alert( \"location : \" + loc );" );
        data.writeString( "var locHref = fr.location.href;" );
        HtmlUtil.writeNewline( data );
        data.writeString( "var locHrefLength = locHref.length;" );
        HtmlUtil.writeNewline( data );
        data.writeString( "alert( \"locHrefLength : \" + locHrefLength );" );
        data.writeString( "var ind2 = locHref.indexOf( \".htm\" );" );
        HtmlUtil.writeNewline( data );
        data.writeString( "alert( \"ind2 = \"  + ind2 ); " );
        data.writeString( "var ind1 = ind2; " );
        HtmlUtil.writeNewline( data );
        data.writeString( "for( var i=ind2-1; i>=0; i--) {" );
        HtmlUtil.writeNewline( data );
        data.writeString( "if( !isDigit( locHref.charAt(i) ) ) {" );
        HtmlUtil.writeNewline( data );
        data.writeString( "ind1=i+1;" );
        HtmlUtil.writeNewline( data );
        data.writeString( "break;" );
        HtmlUtil.writeNewline( data );
        data.write('}');
        HtmlUtil.writeNewline( data );
        data.write('}');
        HtmlUtil.writeNewline( data );
        data.writeString( "if( ind1 == ind2 ) {" );
        HtmlUtil.writeNewline( data );
        data.writeString( "alert( \"page number can not be determined\" );" );
        HtmlUtil.writeNewline( data );
        data.writeString( "} else {" );
        HtmlUtil.writeNewline( data );        
        data.writeString( "var pageNum=locHref.substr( ind1 , ind2 );" );
        HtmlUtil.writeNewline( data );
        // parseInt reads only the leading digits, so any characters after the number in the
        // substring do not change the result; "12.html" gives 12.
        data.writeString( "pageNumber=parseInt( pageNum, 10 );" );
        HtmlUtil.writeNewline( data );
        data.writeString( "alert( \"page number is \" + pageNumber);" );
        data.write('}');
        HtmlUtil.writeNewline( data );
        data.write('}');
        HtmlUtil.writeNewline( data );
        data.writeString( "return pageNumber;" );
        HtmlUtil.writeNewline( data );
        data.write('}');
        HtmlUtil.writeNewline( data );
    }

    /**
     * toggleList2 climbs from the parent of the clicked element to the nearest ul ancestor and
     * flips its first nested ul between none and block. When that flip collapses the list, it
     * follows the chain of first nested ul elements downward and sets each to none, so deeper
     * levels start collapsed when reopened.
     */
    private void writeToggleListScript( BinaryWriter data )
    {
        data.writeString( "function toggleList2(objThis){" );
        HtmlUtil.writeNewline( data );
        data.writeString( "var objP = objThis.parentNode;" );
        HtmlUtil.writeNewline( data );
        data.writeString( "while(objP.nodeName.toLowerCase() != \"ul\") {" );
        HtmlUtil.writeNewline( data );
        data.writeString( "objP = objP.parentNode;" );
        HtmlUtil.writeNewline( data );
        data.write('}');
        HtmlUtil.writeNewline( data );
        data.writeString( "var objChild = objP.getElementsByTagName(\"ul\")[0];" );
        HtmlUtil.writeNewline( data );
        data.writeString( "objChild.style.display = (objChild.style.display == \"none\")? \"block\" : \"none\";" );
        HtmlUtil.writeNewline( data );
        data.writeString( "if( objChild.style.display == \"none\" ) {" );
        HtmlUtil.writeNewline( data );
        data.writeString( "objChild = objChild.getElementsByTagName(\"ul\")[0];" );
        HtmlUtil.writeNewline( data );
        data.writeString( "while( objChild != null ) {" );
        HtmlUtil.writeNewline( data );
        data.writeString( "objChild.style.display = \"none\";" );
        HtmlUtil.writeNewline( data );
        data.writeString( "objChild = objChild.getElementsByTagName(\"ul\")[0]" );
        HtmlUtil.writeNewline( data );
        data.write('}');
        HtmlUtil.writeNewline( data );
        data.write('}');
        HtmlUtil.writeNewline( data );
        data.write('}');
        HtmlUtil.writeNewline( data );
    }

    /**
     * Writes isDigit as a single line with no newlines; it returns true only for the characters
     * '0' through '9', used by getPageNumber to scan the URL backwards.
     */
    private void writeIsDigitScript( BinaryWriter data )
    {
        data.writeString( "function isDigit(theDigit) {" );
        data.writeString( "var digitArray = new Array('0','1','2','3','4','5','6','7','8','9');" );
        data.writeString( "for (var j = 0; j < digitArray.length; j++) {" );
        data.writeString( "if (theDigit == digitArray[j]) {" );
        data.writeString( "return true;" );
        data.write('}');
        data.write('}');
        data.writeString( "return false;" );
        data.write('}');
    }

}
