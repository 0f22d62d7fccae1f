/* The state of the comparison on the page: its id and its result events (the first commit holds no client code for it). */
pdfc.model = {
    guid: null,
    events: [],
    set: function( guid ) {
        this.guid = guid;
        this.events = [];
    },
    add: function( name, data ) {
        this.events.push( { name: name, data: data } );
    }
};
