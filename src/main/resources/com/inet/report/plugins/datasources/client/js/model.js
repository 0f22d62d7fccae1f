/* The datasource that is edited: the value holders of load-datasource by group, and the values the user changed. */
var datasourcesModel = {
    id: null,
    groups: {},
    changed: {},
    set: function( response ) {
        this.id = response ? response.uuid : null;
        this.groups = response ? response.data : {};
        this.changed = {};
    },
    change: function( key, value ) { this.changed[key] = value; }
};
