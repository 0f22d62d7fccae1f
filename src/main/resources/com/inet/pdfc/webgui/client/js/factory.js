/* Calls the service methods of the servlet /comparison (the first commit holds no client code for it). */
pdfc.factory = {
    /* the URL of the servlet: the base of the page without its trailing slash */
    url: function( method ) {
        return document.querySelector( 'base' ).href.replace( /\/$/, '' ) + '?method=' + method;
    },
    answer: function( response ) {
        if( !response.ok ) {
            return response.text().then( function( text ) { throw new Error( text || response.statusText ); } );
        }
        return response.text().then( function( text ) { return text ? JSON.parse( text ) : null; } );
    },
    /* Uploads the two files into the comparison: attachment0 is the first document, attachment1 the second. */
    upload: function( guid, first, second ) {
        var form = new FormData();
        form.append( 'data', JSON.stringify( { guid: guid, first: true,
                                               attachments: [ { name: first.name, lastModified: first.lastModified },
                                                              { name: second.name, lastModified: second.lastModified } ] } ) );
        form.append( 'attachment0', first, first.name );
        form.append( 'attachment1', second, second.name );
        return fetch( this.url( 'uploaddocument' ), { method: 'POST', body: form, credentials: 'same-origin' } ).then( this.answer );
    },
    /* Calls a service method with JSON data. */
    call: function( method, data ) {
        return fetch( this.url( method ), { method: 'POST', body: JSON.stringify( data ), credentials: 'same-origin',
                                            headers: { 'Content-Type': 'application/json; charset=utf-8' } } ).then( this.answer );
    },
    execute: function( guid ) {
        return this.call( 'execute', { guid: guid } );
    }
};
