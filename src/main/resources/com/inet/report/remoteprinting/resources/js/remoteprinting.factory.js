/* Calls the service methods of the server printing: POST "<module>?method=<name>" with the request data as JSON. */
var remotePrintingMessages = {};
if( typeof addI18n !== 'function' ) {
    /* the combined script ends with a call of addI18n with the client messages */
    var addI18n = function( messages ) { Object.assign( remotePrintingMessages, messages ); };
}
var remotePrintingFactory = {
    url: ( typeof REMOTE_PRINTING_URL === 'string' ? REMOTE_PRINTING_URL : '' ),
    call: function( method, data ) {
        return fetch( this.url + '?method=' + encodeURIComponent( method ), {
            method: 'POST',
            headers: { 'Content-Type': 'application/json; charset=utf-8', 'Accept': 'application/json' },
            body: data ? JSON.stringify( data ) : ''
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
    printers: function() { return this.call( 'remoteprinting_printerlist' ); },
    jobs: function() { return this.call( 'remoteprinting_joblist' ); },
    start: function( report, printer, tray, parameters ) {
        return this.call( 'remoteprinting_startprint', { report: report, printer: printer, tray: tray, parameters: parameters } );
    },
    cancel: function( job ) { return this.call( 'remoteprinting_cancelprint', remotePrintingModel.jobKey( job ) ); }
};
