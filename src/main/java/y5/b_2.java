/*
 * Closeable interface whose nested callback type a_2 declares ten methods taking int ids, okio
 * sources and ByteStrings, and the gRPC OkHttp framed ErrorCode, HeadersMode and Settings types; z
 * takes an a_2 handler, returns a boolean and may throw IOException.
 */
package y5;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.util.List;

public interface b_2 extends Closeable {
    public interface a_2 {

        /**
         * Among the a_2 methods, only n declares a checked exception, EOFException.
         */
        void n(boolean flag, int id, okio.BufferedSource source, int length, int padding) throws EOFException;

        void p(int id, io.grpc.okhttp.internal.framed.ErrorCode code, okio.ByteString data);

        void q(boolean first, boolean second, int id, int otherId, List items, io.grpc.okhttp.internal.framed.HeadersMode mode);

        void g(boolean flag, int first, int second);

        void i(int id, int otherId, int weight, boolean flag);

        void j(int id, int otherId, List items);

        void m(int id, io.grpc.okhttp.internal.framed.ErrorCode code);

        void o(boolean flag, io.grpc.okhttp.internal.framed.Settings values);

        void h();

        void e(int id, long value);
    }

    boolean z(a_2 handler) throws IOException;
}
