/*
 * Declares an empty class with no fields or methods.
 */
package com.welnotro.launcher.bean;

public class AllAppsList {
}
