package B5;

import io.grpc.CallOptions;

/**
 * The call option under which a_2 records that its calls come from a blocking stub.
 */
public abstract class c_2 {
  static final CallOptions.Key<d_2> c = CallOptions.Key.create("internal-stub-type");

  enum d_2 {
    BLOCKING
  }
}
