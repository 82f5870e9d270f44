/*
 * Sends one unary call through a BlockingStub over an in-process gRPC server whose "echo/Echo"
 * method returns its request. The call checks that HeaderInterceptors.extraHeadersInterceptor adds
 * its headers and that newStub marks the call options as a blocking stub. A server interceptor
 * stores the x-token value it receives, and the String marshaller moves text as UTF-8 bytes in
 * both directions.
 */
package app.grpc.stub;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientInterceptors;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;

public class BlockingStubTest {
  /**
   * Smallest concrete stub: its constructor and build only pass the channel and call options
   * through.
   */
  static final class EchoStub extends BlockingStub<EchoStub> {
    EchoStub(Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected EchoStub build(Channel channel, CallOptions callOptions) {
      return new EchoStub(channel, callOptions);
    }
  }

  static final MethodDescriptor.Marshaller<String> TEXT = new MethodDescriptor.Marshaller<String>() {
    @Override
    public InputStream stream(String value) {
      return new ByteArrayInputStream(value.getBytes(UTF_8));
    }

    @Override
    public String parse(InputStream stream) {
      try {
        return new String(stream.readAllBytes(), UTF_8);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  };

  @Test
  public void blockingStubOnInProcessChannelSendsExtraHeaders() throws Exception {
    Metadata.Key<String> token = Metadata.Key.of("x-token", Metadata.ASCII_STRING_MARSHALLER);
    MethodDescriptor<String, String> echo = MethodDescriptor.<String, String>newBuilder()
        .setType(MethodDescriptor.MethodType.UNARY).setFullMethodName("echo/Echo")
        .setRequestMarshaller(TEXT).setResponseMarshaller(TEXT).build();
    // Stays null if the header never arrives, which would fail the last assertion.
    AtomicReference<String> seen = new AtomicReference<>();
    ServerInterceptor capture = new ServerInterceptor() {
      @Override
      public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
          ServerCall<ReqT, RespT> call, Metadata headers, ServerCallHandler<ReqT, RespT> next) {
        seen.set(headers.get(token));
        // Passing the call on is what lets the echo handler run and reply.
        return next.startCall(call, headers);
      }
    };
    ServerServiceDefinition service = ServerServiceDefinition.builder("echo")
        .addMethod(echo, ServerCalls.asyncUnaryCall((String req, io.grpc.stub.StreamObserver<String> out) -> {
          out.onNext(req);
          out.onCompleted();
        })).build();
    // Both sides use directExecutor and the same name "echo", so the channel reaches this server
    // and calls run on the calling thread.
    Server server = InProcessServerBuilder.forName("echo").directExecutor()
        .addService(ServerInterceptors.intercept(service, capture)).build().start();
    ManagedChannel channel = InProcessChannelBuilder.forName("echo").directExecutor().build();
    try {
      Metadata extra = new Metadata();
      extra.put(token, "abc");
      EchoStub stub = BlockingStub.newStub(EchoStub::new,
          ClientInterceptors.intercept(channel, HeaderInterceptors.extraHeadersInterceptor(extra)));

      assertEquals(StubCalls.StubType.BLOCKING, stub.getCallOptions().getOption(StubCalls.STUB_TYPE_OPTION));
      assertEquals("hi", ClientCalls.blockingUnaryCall(stub.getChannel(), echo, stub.getCallOptions(), "hi"));
      assertEquals("abc", seen.get());
    } finally {
      // Shutdown sits in finally so that a failed assertion still frees the in-process name.
      channel.shutdownNow();
      server.shutdownNow();
    }
  }
}
