package app.grpc.stub;

import io.grpc.CallOptions;

/**
 * The call option that tags a stub's calls with its kind. grpc-stub keeps its own (in ClientCalls)
 * package-private, so the stubs here carry theirs.
 */
final class StubCalls {
  static final CallOptions.Key<StubType> STUB_TYPE_OPTION =
      CallOptions.Key.create("internal-stub-type");

  enum StubType {
    BLOCKING
  }
}
