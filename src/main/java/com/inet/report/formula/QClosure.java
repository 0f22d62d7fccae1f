/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.inet.report.formula;

class QClosure {
}
