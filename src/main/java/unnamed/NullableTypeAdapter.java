package unnamed;

public class NullableTypeAdapter extends ValueAdapter {

    public final ValueAdapter delegate;

    public NullableTypeAdapter(ValueAdapter delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object read(JsonInput jsonReader) {
        if (jsonReader.peekToken() == JsonTokenKind.NULL) {
            jsonReader.nextNull();
            return null;
        } else
            return delegate.read(jsonReader);
    }

    @Override
    public void write(JsonOutput jsonWriter, Object value) {
        if (value == null)
            jsonWriter.writeNull();
        else
            delegate.write(jsonWriter, value);
    }
}
