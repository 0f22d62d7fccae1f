/* The page of the server printing: lists the printers and the jobs, refreshes the jobs and cancels a job. */
var remotePrinting = {
    message: function( text ) { document.getElementById( 'remoteprinting-message' ).textContent = text || ''; },
    refresh: function() {
        var self = this;
        return remotePrintingFactory.jobs().then( function( data ) {
            remotePrintingModel.jobs = data.jobs || [];
            remotePrintingRenderer.jobs( document.getElementById( 'remoteprinting-jobs' ), remotePrintingModel.jobs, function( job ) {
                remotePrintingFactory.cancel( job ).then( function() { self.refresh(); } ).catch( function( e ) { self.message( e.message ); } );
            } );
        } ).catch( function( e ) { self.message( e.message ); } );
    },
    start: function() {
        var self = this;
        remotePrintingFactory.printers().then( function( data ) {
            remotePrintingModel.printers = data.printers || [];
            remotePrintingRenderer.printers( document.getElementById( 'remoteprinting-printers' ), remotePrintingModel.printers );
        } ).catch( function( e ) { self.message( e.message ); } );
        this.refresh();
        setInterval( function() { self.refresh(); }, 5000 );
    }
};
