/* Renders one prompt as a label with an input; a range prompt gets two inputs joined with " to ". */
var promptRenderers = {};
var promptRenderer = {
    render: function( parent, prompt ) {
        var custom = promptRenderers[prompt.valueType];
        if( custom ) {
            return custom( parent, prompt );
        }
        var row = document.createElement( 'p' );
        var label = document.createElement( 'label' );
        label.textContent = prompt.promptText || prompt.displayName || prompt.name;
        row.appendChild( label );
        var inputs = [ this.input( prompt, row ) ];
        if( prompt.range && !prompt.discrete ) {
            row.appendChild( document.createTextNode( ' to ' ) );
            inputs.push( this.input( prompt, row ) );
            var parts = ( prompt.value || '' ).split( ' to ' );
            inputs[0].value = parts[0] || '';
            inputs[1].value = parts[1] || '';
        } else {
            inputs[0].value = prompt.value || '';
        }
        parent.appendChild( row );
        return function() {
            return inputs.map( function( i ) { return i.value; } ).join( ' to ' );
        };
    },
    input: function( prompt, row ) {
        var input = document.createElement( 'input' );
        input.name = prompt.name;
        input.type = prompt.password ? 'password' : 'text';
        if( prompt.defaultValues && prompt.defaultValues.length ) {
            var list = document.createElement( 'datalist' );
            list.id = 'values-' + prompt.name;
            prompt.defaultValues.forEach( function( v ) {
                var option = document.createElement( 'option' );
                option.value = v.value;
                option.label = v.label;
                list.appendChild( option );
            } );
            row.appendChild( list );
            input.setAttribute( 'list', list.id );
        }
        row.appendChild( input );
        return input;
    }
};
