/*
 * Declares an empty Package class with no fields or methods.
 */
package com.ixdanix.spilsdk.utils.packages;

public class Package {

}
