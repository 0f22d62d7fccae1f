/* Draws the pages of a loaded PDF, one canvas a page, in the order of the document. */
var pdfViewerRenderer = {
    scale: 1.5,
    renderPage: function( pdf, pageNumber, container ) {
        var scale = this.scale;
        return pdf.getPage( pageNumber ).then( function( page ) {
            var viewport = page.getViewport( { scale: scale } );
            var canvas = document.createElement( 'canvas' );
            canvas.className = 'pdfviewer-page';
            canvas.width = Math.floor( viewport.width );
            canvas.height = Math.floor( viewport.height );
            container.appendChild( canvas );
            return page.render( { canvasContext: canvas.getContext( '2d' ), viewport: viewport } ).promise;
        } );
    },
    renderAll: function( pdf, container ) {
        var self = this;
        var done = Promise.resolve();
        for( var i = 1; i <= pdf.numPages; i++ ) {
            done = done.then( self.renderPage.bind( self, pdf, i, container ) );
        }
        return done;
    }
};
