/*
 * Declares an empty package-private class with no members or behaviour.
 */
package com.inet.report;

class JpClosure {
}
