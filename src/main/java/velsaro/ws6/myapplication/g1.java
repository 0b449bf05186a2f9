/*
 * Declares an empty final class g1 with no fields or methods.
 */
package velsaro.ws6.myapplication;

public final class g1 {
}
