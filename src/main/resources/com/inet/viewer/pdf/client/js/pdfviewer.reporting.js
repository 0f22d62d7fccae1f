/* With the reporting plugin the viewer also shows a report: without a PDF file the page properties name the report, which the report servlet exports as PDF. */
( function() {
    var fileUrl = pdfViewerModel.documentUrl;
    pdfViewerModel.documentUrl = function() {
        var url = fileUrl.call( this );
        var props = this.props();
        if( url || !props.report ) {
            return url;
        }
        var query = Object.keys( props ).map( function( key ) {
            return encodeURIComponent( key ) + '=' + encodeURIComponent( props[key] );
        } ).join( '&' );
        return '../report?' + query + '&export_fmt=pdf';
    };
} )();
