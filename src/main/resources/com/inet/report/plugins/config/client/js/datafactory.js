/* Calls the service methods of the configuration module: POST "?method=<name>" with the request data as JSON. */
var configMessages = {};
if( typeof addI18n !== 'function' ) {
    /* the combined script ends with a call of addI18n with the client messages */
    var addI18n = function( messages ) { Object.assign( configMessages, messages ); };
}
var configData = {
    call: function( method, data ) {
        return fetch( '?method=' + encodeURIComponent( method ), {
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
    /* request data naming a configuration, with optional further fields */
    request: function( config, more ) {
        return Object.assign( { configScope: config.scope, configName: config.name }, more );
    },
    init: function() { return this.call( 'config_init' ); },
    getGroups: function( config ) { return this.call( 'config_getgroups', this.request( config ) ); },
    getCategory: function( config, category ) {
        return this.call( 'config_getcategory', this.request( config, { category: category } ) );
    },
    validate: function( config, category, properties ) {
        return this.call( 'config_validateproperties', this.request( config, { category: category, properties: properties } ) );
    },
    save: function( config, properties ) {
        return this.call( 'config_saveproperties', this.request( config, { properties: properties } ) );
    },
    create: function( config ) { return this.call( 'config_createconfiguration', this.request( config ) ); }
};
