/*
 * Client script of the repository browser module, combined into the scripts of the web interface ("remotegui").
 * Plainest working form: the module page shows the Echo2 repository browser, which the repository plugin serves at
 * "repositorybrowser.embedded" below the context path, in a frame that fills the given container.
 */
var repositoryBrowserModule = {
    /**
     * Shows the repository browser in the container.
     * @param container the element of the module page
     * @param contextPath the context path of the web application, e.g. "" or "/reports"
     */
    show: function( container, contextPath ) {
        var frame = document.createElement( "iframe" );
        frame.src = ( contextPath || "" ) + "/repositorybrowser.embedded";
        frame.style.border = "0";
        frame.style.width = "100%";
        frame.style.height = "100%";
        while( container.firstChild ) {
            container.removeChild( container.firstChild );
        }
        container.appendChild( frame );
        return frame;
    }
};
