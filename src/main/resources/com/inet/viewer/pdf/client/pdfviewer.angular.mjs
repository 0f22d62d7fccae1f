/* Appended to the pdf.js module in the combined file pdfviewer.dep.mjs: hands the library to the viewer scripts, which are no modules. */
import * as pdfjsLibrary from './pdfviewer.dep.mjs';
globalThis.pdfjsLib = pdfjsLibrary;
