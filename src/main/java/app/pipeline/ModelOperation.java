/*
 * Narrows the generic one-step transform to ModelData, so model steps fit into any chain of
 * Operation.
 */
package app.pipeline;

import model.ModelData;

public interface ModelOperation extends Operation<ModelData> {

    public ModelData apply(ModelData modelInput);

}
