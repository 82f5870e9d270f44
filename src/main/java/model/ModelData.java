package model;

/**
 * The value that model operations (app.pipeline.ModelOperation) take and hand on: the data going
 * into or out of a model.
 */
public class ModelData {
}
