/* An OAuth authorization of an url: the provider is selected from the configured ones; the value is JSON with the provider. */
datasourcesRenderer.types.URL_AUTH = function( row, holder ) {
    var select = datasourcesMain.add( row, 'select' ), value = holder.value ? JSON.parse( holder.value ) : {};
    ( holder.valueChoice || [] ).forEach( function( choice ) {
        var o = datasourcesMain.add( select, 'option', choice.displayName );
        o.value = choice.key;
    } );
    select.value = value.provider || '';
    var input = { type: 'select', get value() { value.provider = select.value; return JSON.stringify( value ); } };
    select.onchange = function() { input.onchange(); };
    return input;
};
