/* The data of the server printing: the printers the user may use and the print jobs. */
var remotePrintingModel = {
    printers: [],
    jobs: [],
    /* the request data that names a job to cancel */
    jobKey: function( job ) { return { report: job.report, printer: job.printer, startTime: job.startTime }; }
};
