/*
 * Runs a fixed sequence of same-typed Operations, feeding each step's output into the next. A
 * Builder collects the steps in call order and records, for each step class name, every position
 * where that class was added. build() hands both to the chain.
 */
package app.pipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.common.base.Preconditions;

public class OperationChain<T>{
    /**
     * Holds the builder's own list, not a copy of it.
     */
    protected final List<Operation<T>> operations;
    protected final Map<String, List<Integer>> indexesByName;

    protected OperationChain(Builder<T> builder) {
        this.operations = builder.operations;
        // Only the map view is read-only; the map under it and the lists inside it are still the
        // builder's objects.
        this.indexesByName = Collections.unmodifiableMap(builder.indexesByName);
    }

    /**
     * With no steps the input comes back unchanged; with steps A then B the result is
     * B.apply(A.apply(input)).
     */
    public T process(T input) {
        T ret = input;
        for (Operation<T> op : operations) {
            ret = op.apply(ret);
        }
        return ret;
    }

    public static class Builder<T> {
        private final List<Operation<T>> operations = new ArrayList<>();

        private final Map<String, List<Integer>> indexesByName = new HashMap<>();

        public Builder() {}

        public Builder<T> add(Operation<T> op) {
            Preconditions.checkNotNull(op, "Adding null Op is illegal.");
            operations.add(op);
            // Index the op's position under its class name.
            String className = op.getClass().getName();
            if (!indexesByName.containsKey(className)) {
                indexesByName.put(className, new ArrayList<>());
            }
            // The index is size() - 1 because the op was just appended. Example: adding ops of
            // classes X, Y, X records X -> [0, 2] and Y -> [1].
            indexesByName.get(className).add(operations.size() - 1);
            return this;
        }

        public OperationChain<T> build() {
            return new OperationChain<>(this);
        }
    }
}
