/* The editor of one datasource: the fields of load-datasource by group; save, test connection, catalogs, export, delete. */
var datasourcesEdit = {
    open: function( response ) {
        datasourcesModel.set( response );
        var form = document.getElementById( 'ds-edit' ), main = datasourcesMain;
        form.textContent = '';
        main.show( '' );
        Object.keys( datasourcesModel.groups ).forEach( function( group ) {
            main.add( form, 'h3', response.localization && response.localization[group] || group );
            datasourcesModel.groups[group].forEach( function( holder ) { datasourcesRenderer.render( form, holder ); } );
        } );
        form.insertAdjacentHTML( 'beforeend', datasourcesDetails );
        form.onsubmit = function( e ) { e.preventDefault(); datasourcesEdit.save(); };
        form.querySelectorAll( '[data-action]' ).forEach( function( button ) {
            button.onclick = function() { datasourcesEdit[button.getAttribute( 'data-action' )](); };
        } );
    },
    save: function() {
        datasourcesData.save( datasourcesModel.id, datasourcesModel.changed ).then( function( r ) {
            datasourcesMain.show( 'Saved.' );
            datasourcesMain.reload( r.datasources[0] );
            return datasourcesData.load( r.datasources[0] ).then( function( l ) { datasourcesEdit.open( l ); } );
        } ).catch( datasourcesMain.fail );
    },
    validate: function() {
        datasourcesData.validate( datasourcesModel.id, datasourcesModel.changed ).then( function( r ) {
            datasourcesMain.show( r.warningMessage || 'The connection works.' );
        } ).catch( datasourcesMain.fail );
    },
    catalogs: function() {
        datasourcesData.catalogs( datasourcesModel.id, datasourcesModel.changed ).then( function( r ) {
            datasourcesMain.show( r.catalogs.map( function( c ) { return c.displayName; } ).join( ', ' ) );
        } ).catch( datasourcesMain.fail );
    },
    'export': function() {
        datasourcesData.exportXml( [ datasourcesModel.id ] ).then( function( blob ) {
            var a = document.createElement( 'a' );
            a.href = URL.createObjectURL( blob );
            a.download = 'datasources-export.xml';
            a.click();
        } ).catch( datasourcesMain.fail );
    },
    'delete': function() {
        datasourcesData.remove( datasourcesModel.id ).then( function() {
            document.getElementById( 'ds-edit' ).textContent = '';
            datasourcesMain.reload();
        } ).catch( datasourcesMain.fail );
    }
};
/* the buttons of the editor, loaded from datasourcesdetails.html at the start of the page */
var datasourcesDetails = '';
