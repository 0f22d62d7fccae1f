/* The server printing module: its page starts remotePrintingApp.start() after all scripts are loaded. */
var remotePrintingApp = {
    start: function() { remotePrinting.start(); }
};
