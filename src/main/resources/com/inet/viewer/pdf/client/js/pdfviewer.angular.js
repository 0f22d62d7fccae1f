/* Starts the viewer: loads the document of the page and shows its pages, or the message why it can't. */
var pdfViewer = {
    start: function( pagesElement, messageElement ) {
        var url = pdfViewerModel.documentUrl();
        if( !url ) {
            messageElement.textContent = pdfViewerModel.msg( 'pdfviewer.nofile' );
            return Promise.resolve();
        }
        messageElement.textContent = pdfViewerModel.msg( 'pdfviewer.loading' );
        return pdfViewerFactory.load( url ).then( function( pdf ) {
            messageElement.textContent = '';
            return pdfViewerRenderer.renderAll( pdf, pagesElement );
        } ).catch( function( error ) {
            messageElement.textContent = pdfViewerModel.msg( 'pdfviewer.error' ) + ' ' + ( error && error.message ? error.message : error );
        } );
    }
};
