/* The datasources page: the list (filtered with the search field), new, import; selecting an entry opens it in the editor. */
var datasourcesMain = {
    el: function( id ) { return document.getElementById( id ); },
    add: function( parent, tag, text ) {
        var e = document.createElement( tag );
        if( text != null ) { e.textContent = text; }
        parent.appendChild( e );
        return e;
    },
    show: function( text, isError ) {
        var m = this.el( 'ds-message' );
        m.textContent = text || '';
        m.className = isError ? 'message error' : 'message';
    },
    fail: function( error ) { datasourcesMain.show( error.message, true ); },
    start: function() {
        var self = this;
        this.el( 'ds-filter' ).oninput = function() { self.reload(); };
        this.el( 'ds-new' ).onclick = function() { datasourcesData.create().then( function( r ) { datasourcesEdit.open( r ); } ).catch( self.fail ); };
        this.el( 'ds-import' ).onchange = function() {
            if( this.files.length ) {
                datasourcesData.importXml( this.files[0] ).then( function( r ) {
                    if( r.error ) { throw new Error( r.error ); }
                    self.show( 'Imported: ' + r.datasources.length );
                    self.reload();
                } ).catch( self.fail );
            }
        };
        fetch( 'datasourcesdetails.html' ).then( function( r ) { return r.text(); } ).then( function( html ) { datasourcesDetails = html; } );
        this.reload();
    },
    reload: function( selectedId ) {
        var self = this;
        datasourcesData.list( this.el( 'ds-filter' ).value ).then( function( list ) {
            var ul = self.el( 'ds-list' );
            ul.textContent = '';
            list.dataEntries.forEach( function( entry ) {
                var li = self.add( ul, 'li', entry.title + ' (' + entry.type + ')' );
                if( entry.uuid === selectedId ) { li.className = 'selected'; }
                li.onclick = function() {
                    datasourcesData.load( entry.uuid ).then( function( r ) { datasourcesEdit.open( r ); self.reload( entry.uuid ); } ).catch( self.fail );
                };
            } );
        } ).catch( this.fail );
    }
};
