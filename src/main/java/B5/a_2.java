/*
 * Builds stubs through a caller-supplied factory, adding the option c_2.c set to c_2.d_2.BLOCKING
 * to the call options; e delegates to f with CallOptions.DEFAULT.
 */
package B5;

import io.grpc.CallOptions;

public abstract class a_2 extends b_2 {
  protected a_2(io.grpc.Channel channel, CallOptions callOptions) {
    super(channel, callOptions);
  }

  public static b_2 e(b_2.a_2 factory, io.grpc.Channel channel) {
    return f(factory, channel, CallOptions.DEFAULT);
  }

  public static b_2 f(b_2.a_2 factory, io.grpc.Channel channel, CallOptions callOptions) {
    return factory.a(channel, callOptions.withOption(c_2.c, c_2.d_2.BLOCKING));
  }
}
