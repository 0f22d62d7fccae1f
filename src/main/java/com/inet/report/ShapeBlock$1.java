/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.inet.report;

class ShapeBlock$1
{
}
