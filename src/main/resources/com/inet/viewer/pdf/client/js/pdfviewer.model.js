/* The document the viewer shows: the PDF file named by the page properties, loaded through the service method of the viewer. */
var pdfViewerMessages = {};
if( typeof addI18n !== 'function' ) {
    /* the combined script ends with a call of addI18n with the client messages */
    var addI18n = function( messages ) { Object.assign( pdfViewerMessages, messages ); };
}
var pdfViewerModel = {
    /* the properties of the page, filled by the servlet */
    props: function() { return typeof PROPS === 'object' && PROPS ? PROPS : {}; },
    /* the URL of the PDF, null if the page names none */
    documentUrl: function() {
        var file = this.props().pdffile;
        return file ? '?method=pdfviewer.download&pdffile=' + encodeURIComponent( file ) : null;
    },
    msg: function( key ) { return pdfViewerMessages[key] || key; }
};
