/* Loads the prompts, validates the entered values and requests the report again with them. */
var promptController = {
    message: function( text ) { document.getElementById( 'prompt-message' ).textContent = text || ''; },
    start: function() {
        var self = this;
        var form = document.getElementById( 'prompt-form' );
        promptFactory.loadPrompts( INITIAL_PROMPT_VALUES ).then( function( data ) {
            promptPanel.show( form, data.prompts );
        } ).catch( function( e ) { self.message( e.message ); } );
        form.onsubmit = function( e ) {
            e.preventDefault();
            var values = promptPanel.values();
            promptFactory.validate( values ).then( function( result ) {
                var names = Object.keys( result.errors || {} );
                if( names.length ) {
                    self.message( names.map( function( n ) { return n + ': ' + result.errors[n]; } ).join( '\n' ) );
                    return;
                }
                var url = new URL( window.location.href );
                for( var name in values ) {
                    url.searchParams.set( 'prompt' + name, values[name] );
                }
                window.location.href = url.toString();
            } ).catch( function( e ) { self.message( e.message ); } );
        };
    }
};
