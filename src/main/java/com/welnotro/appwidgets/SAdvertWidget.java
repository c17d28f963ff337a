/*
 * Declares an empty public class with no fields or methods.
 */
package com.welnotro.appwidgets;

public class SAdvertWidget {
}
