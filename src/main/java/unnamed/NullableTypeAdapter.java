/*
 * Wraps another Gson adapter and handles JSON null here: null tokens read as Java null and null
 * values write as JSON null, while everything else goes to the delegate.
 */
package unnamed;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class NullableTypeAdapter extends TypeAdapter<Object> {

    public final TypeAdapter<Object> delegate;

    public NullableTypeAdapter(TypeAdapter<Object> delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object read(JsonReader jsonReader) throws IOException {
        // nextNull consumes the null token so the reader moves past it; the delegate never
        // receives a null.
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
            return null;
        } else
            return delegate.read(jsonReader);
    }

    @Override
    public void write(JsonWriter jsonWriter, Object value) throws IOException {
        if (value == null)
            jsonWriter.nullValue();
        else
            delegate.write(jsonWriter, value);
    }
}
