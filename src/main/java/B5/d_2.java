/*
 * Supplies a client interceptor that attaches a fixed set of extra headers to every call it sees.
 * interceptCall opens the call on the next channel and wraps it, and the wrapper adds the stored
 * headers when the call is started, then hands off to the real call.
 */
package B5;

import com.google.common.base.Preconditions;

import io.grpc.CallOptions;
import io.grpc.Metadata;

import io.grpc.MethodDescriptor;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;

public abstract class d_2 {

  private static final class a_2 implements ClientInterceptor {
    private final Metadata extraHeaders;

    a_2(Metadata extraHeaders) {
      this.extraHeaders = (Metadata) Preconditions.checkNotNull(extraHeaders, "extraHeaders");
    }

    @Override // v5.f_2
    public ClientCall interceptCall(MethodDescriptor method, CallOptions callOptions, io.grpc.Channel channel) {
      return new a_3(channel.newCall(method, callOptions));
    }

    private final class a_3 extends ForwardingClientCall.SimpleForwardingClientCall {
      a_3(ClientCall delegate) {
        super(delegate);
      }

      @Override
      public void start(ClientCall.Listener responseListener, Metadata headers) {
        // Must run before super.start, since headers go out when the call starts; merge appends
        // entries, so a key already present ends up with both values.
        headers.merge(a_2.this.extraHeaders);
        super.start(responseListener, headers);
      }
    }
  }

  /**
   * A null extraHeaders fails here, through the constructor check, rather than later on a call.
   */
  public static ClientInterceptor a(Metadata extraHeaders) {
    return new a_2(extraHeaders);
  }
}
