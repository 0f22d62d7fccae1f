/* Calls the service methods of the prompt dialog: POST "?method=<name>" with the request data as JSON. */
var promptMessages = {};
if( typeof addI18n !== 'function' ) {
    /* the combined script ends with a call of addI18n with the client messages */
    var addI18n = function( messages ) { Object.assign( promptMessages, messages ); };
}
var promptFactory = {
    call: function( method, data ) {
        return fetch( PROMPT_SERVICE_URL + '?method=' + encodeURIComponent( method ), {
            method: 'POST',
            headers: { 'Content-Type': 'application/json; charset=utf-8', 'Accept': 'application/json' },
            body: JSON.stringify( data )
        } ).then( function( response ) {
            return response.text().then( function( text ) {
                var json = text ? JSON.parse( text ) : null;
                if( !response.ok ) {
                    throw new Error( json && json.error ? json.error : response.status + ' ' + response.statusText );
                }
                return json;
            } );
        } );
    },
    loadPrompts: function( values ) {
        return this.call( 'promptdialog_loadprompts', { engineProperties: INITIAL_ENGINE_PROPERTIES, plainValues: values } );
    },
    loadDefaultValues: function( name, values, filter ) {
        return this.call( 'promptdialog_loaddefaultvalues', { engineProperties: INITIAL_ENGINE_PROPERTIES, promptValues: values,
            promptName: name, filter: filter, fromIndex: 0, toIndex: 100 } );
    },
    validate: function( values ) {
        return this.call( 'promptdialog_validateprompts', { engineProperties: INITIAL_ENGINE_PROPERTIES, promptValues: values } );
    }
};
