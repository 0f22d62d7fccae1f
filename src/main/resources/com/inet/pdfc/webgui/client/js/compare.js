/* The web socket of the comparison: the event "connect" creates a new comparison, the server answers with "initialdata"
   and sends the progress and the result (the first commit holds no client code for it). */
pdfc.compare = {
    socket: null,
    connect: function() {
        var root = document.querySelector( 'base' ).href.replace( /comparison\/?$/, '' );
        // a request to the socket's path opens the HTTP session that the web socket needs
        fetch( root + 'websocket', { credentials: 'same-origin' } ).then( function() {
            var socket = new WebSocket( root.replace( /^http/, 'ws' ) + 'websocket?id=' + Math.random().toString( 36 ).substring( 2 ) );
            socket.binaryType = 'arraybuffer';
            pdfc.compare.socket = socket;
            socket.onopen = function() {
                // the server reads plain JSON events
                socket.send( JSON.stringify( { event: 'connect', data: {} } ) );
            };
            socket.onmessage = function( message ) {
                var event = JSON.parse( pdfc.compare.read( message.data ) );
                pdfc.compare.handle( event.event, event.data );
            };
            socket.onclose = function() {
                pdfc.controller.show( 'The connection to the server is closed.', true );
            };
        } ).catch( pdfc.controller.fail );
    },
    /* Reads an event of the server as the server's EncodedReader does: plain JSON as it is, else each character is
       combined by XOR with the character before it (the first one with 71). */
    read: function( data ) {
        var text = typeof data === 'string' ? data : new TextDecoder( 'utf-8' ).decode( data );
        if( text.charAt( 0 ) === '{' || text.charAt( 0 ) === '[' ) {
            return text;
        }
        var key = 71, out = '';
        for( var i = 0; i < text.length; i++ ) {
            var c = text.charCodeAt( i ) ^ key;
            out += String.fromCharCode( c );
            key = c & 0xff;
        }
        return out;
    },
    handle: function( name, data ) {
        switch( name ) {
            case 'initialdata':
                pdfc.model.set( data.guid );
                pdfc.controller.ready();
                break;
            case 'progress':
                pdfc.controller.show( 'Comparing: ' + JSON.stringify( data ) );
                break;
            case 'comparisonfinished':
                pdfc.model.add( name, data );
                pdfc.controller.show( 'The comparison is finished.' );
                pdfc.controller.result( data );
                break;
            case 'compareerror':
            case 'error':
            case 'notfound':
            case 'forbidden':
            case 'quotaexceeded':
            case 'noownerpermission':
                pdfc.controller.show( name + ': ' + ( typeof data === 'string' ? data : JSON.stringify( data ) ), true );
                break;
            default:
                pdfc.model.add( name, data );
        }
    }
};
