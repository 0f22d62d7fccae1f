/*
 * Declares an empty package-private final class with no fields or methods.
 */
package com.inet.report;

final class EiClosure {
}
