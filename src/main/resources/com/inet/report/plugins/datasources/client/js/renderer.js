/* Renders a value holder of a datasource as a labeled input; a change is stored in the model. Types with a renderer of their
   own (datasourcesRenderer.types) are drawn by it. */
var datasourcesRenderer = {
    types: {},
    render: function( form, holder ) {
        var row = datasourcesMain.add( form, 'label' ), input;
        row.className = 'property';
        datasourcesMain.add( row, 'span', holder.tooltip || holder.key );
        if( this.types[holder.type] ) {
            input = this.types[holder.type]( row, holder );
        } else if( holder.valueChoice && holder.valueChoice.length ) {
            input = datasourcesMain.add( row, 'select' );
            holder.valueChoice.forEach( function( choice ) {
                var o = datasourcesMain.add( input, 'option', choice.displayName );
                o.value = choice.key;
            } );
            input.value = holder.value;
        } else {
            input = datasourcesMain.add( row, 'input' );
            input.type = holder.type === 'PASSWORD' ? 'password' : holder.type === 'BOOLEAN' ? 'checkbox' : 'text';
            if( input.type === 'checkbox' ) { input.checked = holder.value === 'true'; } else { input.value = holder.value || ''; }
        }
        input.onchange = function() {
            var value = input.type === 'checkbox' ? String( input.checked ) : input.value;
            if( holder.key === 'datasourceInternalDbms' && datasourcesModel.id ) {
                datasourcesData.changeDbms( datasourcesModel.id, value, datasourcesModel.changed.datasourceInternalTitle )
                    .then( function( r ) { datasourcesEdit.open( r ); } ).catch( datasourcesMain.fail );
            }
            datasourcesModel.change( holder.key, value );
        };
    }
};
