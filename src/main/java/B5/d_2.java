package B5;

import c3.n_2;

import io.grpc.CallOptions;
import io.grpc.Metadata;

import v5.F_2;
import v5.e_2;
import v5.f_2;
import v5.t_2;

public abstract class d_2 {

  private static final class a_2 implements f_2 {
    private final Metadata extraHeaders;

    a_2(Metadata extraHeaders) {
      this.extraHeaders = (Metadata) n_2.p(extraHeaders, "extraHeaders");
    }

    @Override // v5.f_2
    public e_2 a(F_2 method, CallOptions callOptions, v5.b_2 channel) {
      return new a_3(channel.g(method, callOptions));
    }

    private final class a_3 extends t_2.a_2 {
      a_3(e_2 delegate) {
        super(delegate);
      }

      @Override
      public void e(e_2.a_2 responseListener, Metadata headers) {
        // Merges the stored extra headers into this call's headers before passing them on, so
        // every wrapped call carries them.
        headers.merge(a_2.this.extraHeaders);
        super.e(responseListener, headers);
      }
    }
  }

  /**
   * Wraps each new call so that the given extraHeaders are added to its headers.
   */
  public static f_2 a(Metadata extraHeaders) {
    return new a_2(extraHeaders);
  }
}
