/* The panel of all prompts: renders them in order and collects their values by prompt name. */
var promptPanel = {
    readers: {},
    show: function( form, prompts ) {
        var self = this;
        form.textContent = '';
        prompts.forEach( function( prompt ) {
            self.readers[prompt.name] = promptRenderer.render( form, prompt );
        } );
        var ok = document.createElement( 'button' );
        ok.type = 'submit';
        ok.textContent = promptMessages['promptdialog.ok'] || 'OK';
        form.appendChild( ok );
    },
    values: function() {
        var values = {};
        for( var name in this.readers ) {
            values[name] = this.readers[name]();
        }
        return values;
    }
};
