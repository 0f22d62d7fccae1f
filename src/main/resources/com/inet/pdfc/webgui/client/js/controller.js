/* The form of the page: takes the two files, uploads them and executes the comparison (the first commit holds no client
   code for it). */
pdfc.controller = {
    el: function( id ) { return document.getElementById( id ); },
    init: function() {
        this.el( 'pdfc-compare' ).disabled = true;
        this.el( 'pdfc-form' ).onsubmit = function( e ) {
            e.preventDefault();
            pdfc.controller.run();
        };
    },
    ready: function() {
        this.el( 'pdfc-compare' ).disabled = false;
    },
    show: function( text, isError ) {
        var m = this.el( 'pdfc-message' );
        m.textContent = text || '';
        m.className = isError ? 'message error' : 'message';
    },
    fail: function( error ) { pdfc.controller.show( error.message, true ); },
    run: function() {
        var first = this.el( 'pdfc-first' ).files[0], second = this.el( 'pdfc-second' ).files[0];
        if( !first || !second ) {
            this.show( 'Choose two PDF files.', true );
            return;
        }
        this.el( 'pdfc-result' ).textContent = '';
        this.show( 'Uploading...' );
        var guid = pdfc.model.guid;
        pdfc.factory.upload( guid, first, second ).then( function() {
            pdfc.controller.show( 'Comparing...' );
            return pdfc.factory.execute( guid );
        } ).catch( this.fail );
    },
    result: function( data ) {
        var li = document.createElement( 'li' );
        li.textContent = JSON.stringify( data );
        this.el( 'pdfc-result' ).appendChild( li );
    }
};
