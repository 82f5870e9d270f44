package app.grpc.stub;

import io.grpc.CallOptions;
import io.grpc.Channel;

/**
 * Stub base whose factory tags call options as blocking.
 */
public abstract class BlockingStub<S extends BlockingStub<S>> extends AbstractStub<S> {
  protected BlockingStub(Channel channel, CallOptions callOptions) {
    super(channel, callOptions);
  }

  /**
   * Returns a new blocking stub with the given channel for the provided blocking stub factory.
   *
   * @param factory the factory will be used to construct the blocking stub.
   * @param channel the channel that the blocking stub will use.
   * @return a new blocking stub.
   */
  public static <T extends AbstractStub<T>> T newStub(
      StubFactory<T> factory, Channel channel) {
    // Uses CallOptions.DEFAULT, so calls carry only the blocking tag.
    return newStubWithOptions(factory, channel, CallOptions.DEFAULT);
  }

  /**
   * Returns a new blocking stub with the given channel for the provided blocking stub factory
   * and {@link CallOptions}.
   *
   * @param factory the factory that will be used to construct the blocking stub.
   * @param channel the channel that the blocking stub will use.
   * @param callOptions the runtime call options to be applied to every call on this stub.
   * @return a new blocking stub.
   */
  public static <T extends AbstractStub<T>> T newStubWithOptions(
      StubFactory<T> factory,
      Channel channel,
      CallOptions callOptions) {
    // Adds the BLOCKING stub type to a copy of the options; the caller's CallOptions object is
    // unchanged.
    return factory.create(
        channel, callOptions.withOption(StubCalls.STUB_TYPE_OPTION, StubCalls.StubType.BLOCKING));
  }

}
