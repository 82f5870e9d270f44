/*
 * Empty final class with no members, so nothing in it runs.
 */
package game;

public final class ReservedHolderU {
}
