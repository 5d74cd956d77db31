/*
 * Declares a one-constant enum, APP, nested in an otherwise empty class.
 */
package com.adapter;

public class AnalyticsTrackers {

    public enum Target {APP}
}
