/*
 * Keeps per-class object and value encoders and builds DataEncoders that write JSON with them. The
 * constructor preloads value encoders for String, Boolean and Date. Each registerEncoder overload
 * removes the class from the other map, so a class sits in at most one map. The built encoder
 * reads these fields through the enclosing instance on every call, so registrations and settings
 * made after build still apply to it.
 */
package encoding.json;

import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;
import com.google.firebase.encoders.config.Configurator;
import com.google.firebase.encoders.config.EncoderConfig;

import java.util.TimeZone;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Collects object and value encoders and builds JSON data encoders from them.
 */
public final class JsonDataEncoder implements EncoderConfig {
    private final Map objectEncoders = new HashMap();
    private final Map valueEncoders = new HashMap();
    /**
     * Handed to every JsonValueWriter; the default throws an EncodingException naming the object's
     * class.
     */
    private ObjectEncoder fallbackEncoder = throwingFallbackEncoder;
    private boolean ignoreNullValues = false;
    private static final ObjectEncoder throwingFallbackEncoder = (obj, objectEncoderContext) -> {
        throw new EncodingException("Couldn't find encoder for type " + obj.getClass().getCanonicalName());
    };
    private static final ValueEncoder stringEncoder = (obj, valueEncoderContext) -> {
        ((ValueEncoderContext) valueEncoderContext).add((String) obj);
    };
    private static final ValueEncoder booleanEncoder = (obj, valueEncoderContext) -> {
        ((ValueEncoderContext) valueEncoderContext).add((Boolean) obj);
    };
    private static final DateEncoder dateEncoder = new DateEncoder();

    /**
     * Writes dates as ISO 8601 strings in UTC.
     */
    private static final class DateEncoder implements ValueEncoder {
        private DateEncoder() {
        }

        public void encodeDate(Date date, ValueEncoderContext valueEncoderContext) throws IOException {
            valueEncoderContext.add(isoDateFormat.format(date));
        }

        private static final DateFormat isoDateFormat;

        @Override
        public void encode(Object obj, Object valueEncoderContext) throws IOException {
            encodeDate((Date) obj, (ValueEncoderContext) valueEncoderContext);
        }

        static {
            DateFormat dateFormat;
            // Locale.US keeps the digits ASCII whatever the device locale is. The 'Z' is literal
            // text, which is accurate only because the next line fixes the zone to UTC. For
            // example, the epoch Date formats as 1970-01-01T00:00:00.000Z.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            isoDateFormat = dateFormat;
        }
    }

    public JsonDataEncoder() {
        registerEncoder(String.class, stringEncoder);
        registerEncoder(Boolean.class, booleanEncoder);
        registerEncoder(Date.class, dateEncoder);
    }

    /**
     * Creates a {@link DataEncoder} from the configuration in this JsonDataEncoder.
     * @return a {@link DataEncoder} instance with the configuration from this JsonDataEncoder
     */
    public DataEncoder build() {
        return new DataEncoder() {
            @Override
            public void encode(Object obj, Writer writer) throws IOException {
                // A new writer is made for each call, so no writer state carries over between
                // encodings.
                JsonValueWriter jsonValueWriter = new JsonValueWriter(writer, objectEncoders, valueEncoders, fallbackEncoder, ignoreNullValues);
                jsonValueWriter.add(obj, false);
                // Only reached if add did not throw.
                jsonValueWriter.close();
            }

            @Override
            public String encode(Object obj) {
                StringWriter stringWriter = new StringWriter();
                // If an encoder throws IOException, it is swallowed here and whatever was written
                // up to that point is returned.
                try {
                    encode(obj, stringWriter);
                } catch (IOException unused) {
                }
                return stringWriter.toString();
            }
        };
    }

    public JsonDataEncoder configure(Configurator configurator) {
        // The configurator receives this instance to register encoders on it; returning this
        // allows chaining.
        configurator.configure(this);
        return this;
    }

    public JsonDataEncoder setIgnoreNullValues(boolean ignoreNullValues) {
        this.ignoreNullValues = ignoreNullValues;
        return this;
    }

    @Override
    public JsonDataEncoder registerEncoder(Class cls, ObjectEncoder objectEncoder) {
        objectEncoders.put(cls, objectEncoder);
        // Removing the class from the value map makes the latest registration win. For example,
        // registering an ObjectEncoder for String replaces the built-in string value encoder.
        valueEncoders.remove(cls);
        return this;
    }

    public JsonDataEncoder registerEncoder(Class cls, ValueEncoder valueEncoder) {
        valueEncoders.put(cls, valueEncoder);
        objectEncoders.remove(cls);
        return this;
    }
}
