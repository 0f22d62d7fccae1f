/* Server printing for the PDF viewer: the same service calls as the module page, see remoteprinting.factory.js. */
var REMOTE_PRINTING_URL = ( typeof REMOTE_PRINTING_URL === 'string' ? REMOTE_PRINTING_URL : 'serverprint' );
