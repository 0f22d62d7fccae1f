/**
 * Makes every parameter in this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.inet.report.renderer.pdf.model;

import javax.annotation.ParametersAreNonnullByDefault;
