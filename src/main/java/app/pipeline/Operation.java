/*
 * One transform step that takes a value and returns a value of the same type, so steps can be
 * chained.
 */
package app.pipeline;

public interface Operation<T> {
    T apply(T input);
}
