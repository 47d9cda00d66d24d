package app.gif;

import android.util.Log;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class StreamGifDecoder implements W0.i_2 {

    private final List parsers;
    private final W0.i_2 gifDecoder;
    private final Z0.b_2 byteArrayPool;

    public StreamGifDecoder(
            List parsers,
            W0.i_2 gifDecoder,
            Z0.b_2 byteArrayPool) {
        this.parsers = parsers;
        this.gifDecoder = gifDecoder;
        this.byteArrayPool = byteArrayPool;
    }

    private static byte[] readStreamBytes(InputStream is) {
        ByteArrayOutputStream dest = new ByteArrayOutputStream(16384);
        try {
            byte[] scratch = new byte[16384];
            int bytesRead;
            while ((bytesRead = is.read(scratch)) != -1) {
                dest.write(scratch, 0, bytesRead);
            }
            dest.flush();
        } catch (IOException e) {
            if (Log.isLoggable("StreamGifDecoder", Log.WARN)) {
                Log.w("StreamGifDecoder", "Error reading data from stream", e);
            }
            return null;
        }
        return dest.toByteArray();
    }

    @Override
    public Y0.c_2 a(Object source, int width, int height, W0.g_2 options) throws IOException {
        InputStream inputStream = (InputStream) source;
        return decodeStream(inputStream, width, height, options);
    }

    @Override
    public boolean b(Object source, W0.g_2 options) throws IOException {
        InputStream inputStream = (InputStream) source;
        return isGifStream(inputStream, options);
    }

    public Y0.c_2 decodeStream(InputStream is, int width, int height, W0.g_2 options)
            throws IOException {
        byte[] data = readStreamBytes(is);
        if (data == null) {
            return null;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        return gifDecoder.a(byteBuffer, width, height, options);
    }

    public boolean isGifStream(InputStream is, W0.g_2 options) throws IOException {
        // Animated GIF decoding can be switched off through the options.
        final Boolean disableAnimation = (Boolean) options.c(GifOptions.disableAnimation);
        if (disableAnimation) {
            return false;
        }

        final ImageHeaderParser.ImageType type = ImageHeaderParserUtils.getType(parsers, is, byteArrayPool);
        return type == ImageHeaderParser.ImageType.GIF;
    }
}
