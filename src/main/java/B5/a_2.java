package B5;

import io.grpc.CallOptions;

public abstract class a_2 extends b_2 {
  protected a_2(v5.b_2 channel, CallOptions callOptions) {
    super(channel, callOptions);
  }

  public static b_2 e(b_2.a_2 factory, v5.b_2 channel) {
    return f(factory, channel, CallOptions.DEFAULT);
  }

  /**
   * Before the factory builds the stub, the options are tagged with BLOCKING under key c_2.c.
   */
  public static b_2 f(b_2.a_2 factory, v5.b_2 channel, CallOptions callOptions) {
    return factory.a(channel, callOptions.withOption(c_2.c, c_2.d_2.BLOCKING));
  }
}
