/*
 * Declares an empty package-private class with no members.
 */
package com.inet.report.util;

class AaClosure {}
