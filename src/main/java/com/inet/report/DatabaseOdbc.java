package com.inet.report;

/**
 * a driver class needed for Odbc
 */
public class DatabaseOdbc extends Database {

}
