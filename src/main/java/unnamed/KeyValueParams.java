/*
 * Defines a lite protobuf message with a version, a nested Params message and a byte-string key
 * value. dynamicMethod serves the runtime with new instances and builders, the default instance,
 * the field layout and one lazily built shared parser. Static setters assign fields directly and
 * reject null.
 */
package unnamed;

public final class KeyValueParams extends GeneratedMessageLite<KeyValueParams, KeyValueParams.Builder>
    implements KeyValueParamsOrBuilder {

  // Field names are looked up by the message info strings below.
  public int version_;
  public Params params_;
  public ByteString keyValue_;

  public KeyValueParams() {
    // keyValue_ starts as the empty ByteString, not null, while params_ stays null until it is
    // set.
    keyValue_ = ByteString.EMPTY;
  }

  public static void setParams(KeyValueParams message, Params params) {
    // getClass() throws NullPointerException on a null value before the field is touched.
    params.getClass();
    message.params_ = params;
  }

  public Params getParams() {
    // An unset params_ reads as the Params default instance.
    return params_ == null ? Params.DEFAULT_INSTANCE : this.params_;
  }

  public static void setKeyValue(KeyValueParams message, ByteString value) {
    value.getClass();
    message.keyValue_ = value;
  }

  @Override
  public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new KeyValueParams();
      }
      case GET_MEMOIZED_IS_INITIALIZED: {
        // Always reports 1, meaning initialized, and the matching set request is ignored.
        return (byte) 1;
      }
      case SET_MEMOIZED_IS_INITIALIZED: {
        return null;
      }
      case BUILD_MESSAGE_INFO: {
        Object[] objects = new Object[]{
            "version_",
            "params_",
            "keyValue_"
        };
        String info = "";
        return new RawMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        Parser<KeyValueParams> parser = PARSER;
        // Double-checked locking: the volatile PARSER is read once outside the lock and checked
        // again inside it, so concurrent first calls build only one parser.
        if (parser == null) {
          synchronized (KeyValueParams.class) {
            parser = PARSER;
            if (parser == null) {
              parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }
        return parser;
      }
    }
    throw new UnsupportedOperationException();
  }

  public static final class Builder extends GeneratedMessageLite.Builder<KeyValueParams, Builder>
      implements KeyValueParamsOrBuilder {
    public Builder() {
      super(DEFAULT_INSTANCE);
    }
  }

  public static final KeyValueParams DEFAULT_INSTANCE;

  static {
    KeyValueParams defaultInstance = new KeyValueParams();
    DEFAULT_INSTANCE = defaultInstance;
    defaultInstanceMap.put(KeyValueParams.class, defaultInstance);
  }

  public static volatile Parser<KeyValueParams> PARSER;
}
