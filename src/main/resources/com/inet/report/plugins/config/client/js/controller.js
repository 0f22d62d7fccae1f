/* The configuration page: select a configuration, list its groups and categories, edit and save the values of a category. */
var configController = {
    config: null,
    category: null,
    /* the property types that show their value without an input */
    readOnly: [ 'Hidden', 'Label', 'Link', 'KeyLabel', 'Button' ],
    el: function( id ) { return document.getElementById( id ); },
    add: function( parent, tag, text ) {
        var e = document.createElement( tag );
        if( text != null ) { e.textContent = text; }
        parent.appendChild( e );
        return e;
    },
    show: function( text, isError ) {
        var m = this.el( 'config-message' );
        m.textContent = text || '';
        m.className = isError ? 'message error' : 'message';
    },
    fail: function( error ) { configController.show( error.message, true ); },
    start: function() {
        var self = this;
        this.el( 'config-select' ).onchange = function() {
            var v = this.value.split( '/' );
            self.open( { scope: parseInt( v[0], 10 ), name: v.slice( 1 ).join( '/' ) } );
        };
        this.el( 'config-new' ).onclick = function() { self.newConfig(); };
        this.el( 'config-category' ).onsubmit = function( e ) { e.preventDefault(); self.save(); };
        this.loadConfigs();
    },
    loadConfigs: function( selected ) {
        var self = this;
        configData.init().then( function( init ) {
            var select = self.el( 'config-select' ), first = null;
            select.textContent = '';
            init.scopes.forEach( function( scope ) {
                var group = self.add( select, 'optgroup' );
                group.label = scope.name;
                scope.configs.forEach( function( c ) {
                    var o = self.add( group, 'option', c.name );
                    o.value = c.scope + '/' + c.name;
                    var pick = selected ? selected.scope === c.scope && selected.name === c.name
                        : init.preferredConfigName ? init.preferredConfigScope === c.scope && init.preferredConfigName === c.name : c.current;
                    if( pick || !first ) { first = c; o.selected = true; }
                } );
            } );
            if( first ) { self.open( { scope: first.scope, name: first.name } ); }
        } ).catch( this.fail );
    },
    open: function( config ) {
        var self = this;
        this.config = config;
        this.el( 'config-category' ).textContent = '';
        configData.getGroups( config ).then( function( data ) {
            var nav = self.el( 'config-groups' );
            nav.textContent = '';
            data.groups.forEach( function( g ) {
                self.add( nav, 'h3', g.label || g.key );
                var list = self.add( nav, 'ul' );
                ( data.categories[g.key] || [] ).forEach( function( c ) {
                    var a = self.add( self.add( list, 'li' ), 'a', c.label || c.key );
                    a.href = '#' + c.key;
                    a.onclick = function( e ) { e.preventDefault(); self.showCategory( c ); };
                } );
            } );
            self.show( '' );
        } ).catch( this.fail );
    },
    showCategory: function( category ) {
        var self = this;
        this.category = category;
        configData.getCategory( this.config, category.key ).then( function( data ) {
            var form = self.el( 'config-category' );
            form.textContent = '';
            self.add( form, 'h2', category.label || category.key );
            data.propertyGroups.forEach( function( g ) {
                var set = self.add( form, 'fieldset' );
                if( g.label ) { self.add( set, 'legend', g.label ); }
                ( data.properties[g.key] || [] ).forEach( function( p ) { self.addProperty( set, p ); } );
            } );
            self.add( form, 'button', 'Save' ).type = 'submit';
            self.show( '' );
        } ).catch( this.fail );
    },
    addProperty: function( parent, p ) {
        if( p.type === 'Hidden' ) { return; }
        var row = this.add( parent, 'label' ), v = p.value;
        row.className = 'property';
        this.add( row, 'span', p.label || p.key ).title = p.tooltip || '';
        var simple = v == null || typeof v !== 'object';
        if( this.readOnly.indexOf( p.type ) >= 0 || !simple ) {
            this.add( row, 'output', simple ? ( v == null ? '' : String( v ) ) : '' );
            return;
        }
        var input = this.add( row, p.type === 'MultiLineText' ? 'textarea' : 'input' );
        input.name = p.key;
        if( p.type === 'Boolean' ) {
            input.type = 'checkbox';
            input.checked = String( v ) === 'true';
        } else {
            input.type = p.type === 'Password' ? 'password' : 'text';
            input.value = v == null ? '' : String( v );
            input.placeholder = p.placeholder || '';
        }
        input.dataset.saved = p.type === 'Boolean' ? String( input.checked ) : input.value;
    },
    /* the values that differ from the loaded ones */
    changes: function() {
        var props = {}, count = 0;
        this.el( 'config-category' ).querySelectorAll( '[name]' ).forEach( function( input ) {
            var value = input.type === 'checkbox' ? String( input.checked ) : input.value;
            if( value !== input.dataset.saved ) { props[input.name] = value; count++; }
        } );
        return count ? props : null;
    },
    save: function() {
        var self = this, props = this.changes();
        if( !props ) { this.show( 'Nothing changed.' ); return; }
        configData.validate( this.config, this.category.key, props ).then( function( result ) {
            var invalid = ( result.validationResult || [] ).filter( function( m ) { return m.type === 'Invalid'; } );
            if( invalid.length ) {
                throw new Error( invalid.map( function( m ) { return ( m.key ? m.key + ': ' : '' ) + m.msg; } ).join( '\n' ) );
            }
            return configData.save( self.config, props );
        } ).then( function( result ) {
            self.showCategory( self.category );
            self.show( result && result.needsRestart ? 'Saved. A restart is needed.' : 'Saved.' );
        } ).catch( this.fail );
    },
    newConfig: function() {
        var self = this, box = this.el( 'config-edit' );
        fetch( 'configEdit.html' ).then( function( r ) { return r.text(); } ).then( function( html ) {
            box.innerHTML = html;
            var form = box.querySelector( 'form' );
            form.elements.cancel.onclick = function() { box.textContent = ''; };
            form.onsubmit = function( e ) {
                e.preventDefault();
                var config = { scope: self.config.scope, name: form.elements.configName.value.trim() };
                configData.create( config ).then( function() {
                    box.textContent = '';
                    self.loadConfigs( config );
                } ).catch( self.fail );
            };
        } ).catch( this.fail );
    }
};
