/* Loads a PDF with pdf.js; the worker and the wasm decoders come from the server of the viewer. */
var pdfViewerFactory = {
    load: function( url ) {
        pdfjsLib.GlobalWorkerOptions.workerSrc = 'pdfviewer.worker.mjs';
        return pdfjsLib.getDocument( { url: url, wasmUrl: '../pdfviewerwasm/' } ).promise;
    }
};
