/* Server printing for the HTML viewer: prints the shown report on a printer of the server. The permission flag
   USER_HAS_REMOTE_PRINTING_PERMISSIONS is appended to this script by the server. */
var REMOTE_PRINTING_URL = ( typeof REMOTE_PRINTING_URL === 'string' ? REMOTE_PRINTING_URL : 'serverprint' );
function remotePrintingPrintReport( printer, parameters ) {
    return fetch( REMOTE_PRINTING_URL + '?method=remoteprinting_startprint', {
        method: 'POST',
        headers: { 'Content-Type': 'application/json; charset=utf-8' },
        body: JSON.stringify( { printer: printer, parameters: parameters } )
    } );
}
