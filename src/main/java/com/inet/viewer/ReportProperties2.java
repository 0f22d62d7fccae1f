/*
 * Plain holder that ReportPropertiesLoader fills from one token: seven flags, a string list, a
 * title and a description.
 */
package com.inet.viewer;

import java.util.ArrayList;

public class ReportProperties2
{
    public boolean flag7;

    public boolean flag1;

    public boolean flag2;

    public boolean flag3;

    public boolean flag4;

    public boolean flag5;

    public boolean flag6;

    public ArrayList items;

    public String title;

    public String description;
}
