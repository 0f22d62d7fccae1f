/* The permissions of a datasource: the JSON list of members is shown with their names, a change sends the edited list. */
datasourcesRenderer.types.PERMISSIONS = function( row, holder ) {
    var input = datasourcesMain.add( row, 'textarea' ), members = holder.value ? JSON.parse( holder.value ) : [];
    input.value = JSON.stringify( members );
    input.title = members.map( function( m ) { return m.displayName; } ).join( ', ' );
    return input;
};
