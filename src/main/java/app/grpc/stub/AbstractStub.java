package app.grpc.stub;

import io.grpc.CallOptions;
import io.grpc.Channel;

import java.util.concurrent.TimeUnit;

import com.google.common.base.Preconditions;

/**
 * Base class for stubs bound to a channel and call options.
 */
public abstract class AbstractStub<S extends AbstractStub<S>> {

  /**
   * Both fields are final and set once, so a stub never changes after construction; every variant
   * comes from build.
   */
  private final CallOptions callOptions;
  private final Channel channel;

  /**
   *  Constructor for use by subclasses.
   *
   * @param channel the channel that this stub will use to do communications
   * @param callOptions the runtime call options to be applied to every call on this stub
   */
  protected AbstractStub(Channel channel, CallOptions callOptions) {
    // Null channel or options is rejected here, so no subclass can hold either as null.
    this.channel = Preconditions.checkNotNull(channel, "channel");
    this.callOptions = Preconditions.checkNotNull(callOptions, "callOptions");
  }

  /**
   * All implementing clients should be builder-like and therefore need to implement this method to
   * enable creation of modified copies of the current instance.
   *
   * @param channel the channel that this stub will use to do communications
   * @param callOptions the runtime call options to be applied to every call on this stub
   * @return a stub-derived builder object
   */
  protected abstract S build(Channel channel, CallOptions callOptions);

  /** Returns the call options which are being used for this stub. */
  public final CallOptions getCallOptions() {
    return callOptions;
  }

  /** Returns the channel which is being used for this stub. */
  public final Channel getChannel() {
    return channel;
  }

  /**
   * Set a relative deadline for the operation to be completed in the given time unit. The absolute
   * deadline is calculated by adding this duration to the time when the operation starts.
   *
   * @param duration from now during which the operation should be completed
   * @param unit the time unit of the duration
   * @return the new stub with the deadline set
   */
  public final S withDeadlineAfter(long duration, TimeUnit unit) {
    // Returns a new stub through build; this stub keeps its old options, and calls made on it get
    // no deadline from this call.
    return build(channel, callOptions.withDeadlineAfter(duration, unit));
  }

  /**
   * A factory to create object of stub that extends AbstractStub.
   *
   * @param <T> the stub type.
   */
  public interface StubFactory<T extends AbstractStub<T>> {
    /**
     * Gets a new instance of the stub.
     *
     * @param channel channel in which the stub uses to talk to a grpc server.
     * @param callOptions the runtime call options to be applied to every call on the stub.
     * @return the new instance of the stub.
     */
    T create(Channel channel, CallOptions callOptions);
  }
}
