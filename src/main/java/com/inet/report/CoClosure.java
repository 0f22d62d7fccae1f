/*
 * Empty package-private class with no fields or methods.
 */
package com.inet.report;

class CoClosure
{
}
