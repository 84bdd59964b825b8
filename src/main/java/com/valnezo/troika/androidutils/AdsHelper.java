/*
 * Declares an empty public class with no fields or methods.
 */
package com.valnezo.troika.androidutils;

public class AdsHelper {

}
