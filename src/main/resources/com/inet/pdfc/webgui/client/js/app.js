/* The comparison web GUI (plainest form; the first commit holds no client code for it): a page that uploads two PDFs
   and runs their comparison through the service methods of the servlet /comparison. */
var pdfc = {
    /* Starts the page: connects to the server (a new comparison) and wires the form. */
    start: function() {
        pdfc.controller.init();
        pdfc.compare.connect();
    }
};
