/* Calls the service methods of the datasources module: POST "?method=<name>" with the request data as JSON. */
var datasourcesMessages = {};
if( typeof addI18n !== 'function' ) {
    /* the combined script ends with a call of addI18n with the client messages */
    var addI18n = function( messages ) { Object.assign( datasourcesMessages, messages ); };
}
var datasourcesData = {
    send: function( method, body, contentType ) {
        var headers = { 'Accept': 'application/json' };
        if( contentType ) { headers['Content-Type'] = contentType; }
        return fetch( '?method=' + encodeURIComponent( method ), { method: 'POST', headers: headers, body: body } );
    },
    call: function( method, data ) {
        return this.send( method, data ? JSON.stringify( data ) : '', 'application/json; charset=utf-8' ).then( function( response ) {
            return response.text().then( function( text ) {
                var json = text ? JSON.parse( text ) : null;
                if( !response.ok ) {
                    throw new Error( json && json.error ? json.error : response.status + ' ' + response.statusText );
                }
                return json;
            } );
        } );
    },
    list: function( filter ) { return this.call( 'datasources-init', { filterString: filter } ); },
    create: function() { return this.call( 'create-datasource' ); },
    load: function( id ) { return this.call( 'load-datasource', { datasourceId: id } ); },
    changeDbms: function( id, dbms, title ) { return this.call( 'change-datasource-dbms', { datasourceId: id, driverStyle: dbms, currentTitle: title } ); },
    save: function( id, values ) { return this.call( 'save-datasource', { data: { datasourceId: id, data: values } } ); },
    validate: function( id, values ) { return this.call( 'validate-datasource', { sourceDatasourceId: id, data: { datasourceId: id, data: values } } ); },
    catalogs: function( id, values ) { return this.call( 'get-catalogs', { sourceDatasourceId: id, data: { datasourceId: id, data: values } } ); },
    remove: function( id ) { return this.call( 'delete-datasource', { datasourceId: id } ); },
    /* the XML of the datasources as a Blob */
    exportXml: function( ids ) {
        return this.send( 'export-datasource', JSON.stringify( { datasourceId: ids } ), 'application/json; charset=utf-8' ).then( function( response ) {
            if( !response.ok ) { throw new Error( response.status + ' ' + response.statusText ); }
            return response.blob();
        } );
    },
    importXml: function( file ) {
        var form = new FormData();
        form.append( 'file', file, file.name );
        return this.send( 'import-datasource', form ).then( function( response ) { return response.json(); } );
    }
};
