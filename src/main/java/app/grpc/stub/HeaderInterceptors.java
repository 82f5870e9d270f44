package app.grpc.stub;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import com.google.common.base.Preconditions;

/**
 * Interceptors for adding custom headers to client calls.
 */
public final class HeaderInterceptors {
  /**
   * Returns an interceptor which can add the specified custom headers.
   *
   * @param extraHeaders headers to add from the interceptor
   */
  public static ClientInterceptor extraHeadersInterceptor(Metadata extraHeaders) {
    return new HeaderClientInterceptor(extraHeaders);
  }

  private static final class HeaderClientInterceptor implements ClientInterceptor {

    private final Metadata extraHeaders;

    HeaderClientInterceptor(Metadata extraHeaders) {
      // A null header set fails at construction rather than on the first call.
      this.extraHeaders = Preconditions.checkNotNull(extraHeaders, "extraHeaders");
    }

    @Override
    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(
        MethodDescriptor<ReqT, RespT> methodDescriptor,
        CallOptions callOptions,
        Channel channel) {
      // Every call made through this interceptor shares the same extraHeaders instance.
      return new HeaderForwardingCall<>(channel.newCall(methodDescriptor, callOptions));
    }

    private final class HeaderForwardingCall<ReqT, RespT>
        extends ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT> {

      HeaderForwardingCall(ClientCall<ReqT, RespT> delegate) {
        super(delegate);
      }

      @Override
      public void start(ClientCall.Listener<RespT> responseListener, Metadata headers) {
        // merge adds to the metadata already on the call rather than replacing it, so headers from
        // the caller or earlier interceptors are kept alongside these.
        headers.merge(extraHeaders);
        super.start(responseListener, headers);
      }
    }
  }
}
