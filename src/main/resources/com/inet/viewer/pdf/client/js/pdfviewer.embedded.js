/* Shows a PDF inside another page of the web interface: a frame with the viewer page for the file. */
var pdfViewerEmbedded = {
    create: function( contextPath, pdffile ) {
        var frame = document.createElement( 'iframe' );
        frame.className = 'pdfviewer-embedded';
        frame.src = contextPath + '/pdfviewer?pdffile=' + encodeURIComponent( pdffile );
        return frame;
    }
};
