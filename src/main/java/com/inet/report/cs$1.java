/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.inet.report;

class cs$1
{

}
