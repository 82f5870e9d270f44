/*
 * Declares a final class that holds no fields, methods or constants.
 */
package game;

public final class ReservedConstants {
}
