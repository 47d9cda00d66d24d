package B5;

import c3.n_2;

import io.grpc.CallOptions;

import java.util.concurrent.TimeUnit;

/**
 * Holds a channel and its call options, and neither changes. Changing options builds a new
 * instance through a.
 */
public abstract class b_2 {
  private final CallOptions callOptions;
  private final v5.b_2 channel;

  public interface a_2 {
    b_2 a(v5.b_2 channel, CallOptions callOptions);
  }

  protected b_2(v5.b_2 channel, CallOptions callOptions) {
    this.channel = (v5.b_2) n_2.p(channel, "channel");
    this.callOptions = (CallOptions) n_2.p(callOptions, "callOptions");
  }

  public final CallOptions b() {
    return this.callOptions;
  }

  public final v5.b_2 c() {
    return this.channel;
  }

  protected abstract b_2 a(v5.b_2 channel, CallOptions callOptions);

  /**
   * Returns a copy whose calls carry a deadline that many units from now. This instance keeps its
   * old options.
   */
  public final b_2 d(long duration, TimeUnit unit) {
    return a(this.channel, this.callOptions.withDeadlineAfter(duration, unit));
  }
}
