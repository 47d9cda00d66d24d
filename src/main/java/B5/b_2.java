/*
 * Base for stubs holding a channel and call options, both rejected at construction when null.
 * Subclasses implement a to build a fresh instance from a channel and options, which d uses to
 * derive a variant.
 */
package B5;

import com.google.common.base.Preconditions;

import io.grpc.CallOptions;

import java.util.concurrent.TimeUnit;

public abstract class b_2 {
  private final CallOptions callOptions;
  private final io.grpc.Channel channel;

  public interface a_2 {
    b_2 a(io.grpc.Channel channel, CallOptions callOptions);
  }

  protected b_2(io.grpc.Channel channel, CallOptions callOptions) {
    this.channel = (io.grpc.Channel) Preconditions.checkNotNull(channel, "channel");
    this.callOptions = (CallOptions) Preconditions.checkNotNull(callOptions, "callOptions");
  }

  public final CallOptions b() {
    return this.callOptions;
  }

  public final io.grpc.Channel c() {
    return this.channel;
  }

  protected abstract b_2 a(io.grpc.Channel channel, CallOptions callOptions);

  /**
   * CallOptions is immutable, so this returns a new stub whose deadline is duration units from
   * now, and the current stub keeps its options unchanged.
   */
  public final b_2 d(long duration, TimeUnit unit) {
    return a(this.channel, this.callOptions.withDeadlineAfter(duration, unit));
  }
}
