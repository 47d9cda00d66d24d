/*
 * Closeable interface declaring eleven operations over the gRPC OkHttp framed Settings and
 * ErrorCode types, okio Buffers, byte arrays and lists. All of them return void and may throw
 * IOException, except W0, which returns an int and throws nothing checked.
 */
package y5;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

public interface c_2 extends Closeable {
    void a1(io.grpc.okhttp.internal.framed.Settings values) throws IOException;

    void R() throws IOException;

    void w0(boolean flag, int id, okio.Buffer source, int length) throws IOException;

    void flush() throws IOException;

    void r(int id, io.grpc.okhttp.internal.framed.ErrorCode code, byte[] data) throws IOException;

    void X0(boolean first, boolean second, int id, int otherId, List items) throws IOException;

    int W0();

    void g(boolean flag, int first, int second) throws IOException;

    void m(int id, io.grpc.okhttp.internal.framed.ErrorCode code) throws IOException;

    void g0(io.grpc.okhttp.internal.framed.Settings values) throws IOException;

    void e(int id, long value) throws IOException;
}
