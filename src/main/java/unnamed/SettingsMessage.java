/*
 * Holds a lite-protobuf-style message with an int, a bool and two SubMessage fields, with presence
 * bits in bitField0; dynamicMethod answers the runtime's numbered requests.
 */
package unnamed;

public final class SettingsMessage extends MessageBase<SettingsMessage,SettingsMessageBuilder> implements MessageLiteOrBuilder {
  public int bitField0;
  public int intValue;
  public SubMessage source;
  public SubMessage secondSource;
  public boolean boolValue;

  public final SubMessage getSource() {
    // An unset source reads as SubMessage's default instance.
    return source == null ? SubMessage.DEFAULT_INSTANCE : source;
  }

  public static void setSource(SettingsMessage message, SubMessage value) {
    value.getClass();
    message.source = value;
    // Bit 2 marks source as present and is set only once the null check has passed.
    message.bitField0 |= 2;
  }

  public static final SettingsMessage DEFAULT_INSTANCE;

  static {
    SettingsMessage defaultInstance = new SettingsMessage();
    DEFAULT_INSTANCE = defaultInstance;
    MessageBase.defaultInstanceMap.put(SettingsMessage.class, defaultInstance);
  }

  @Override
  public final Object dynamicMethod(int method, Object arg0, Object arg1) {
    // Requests are shifted down by one, so request 1 hits case 0, and unmatched numbers such as 2
    // return null.
    int case_ = method - 1;
    switch (case_) {
      case 0: {
        return (byte) 1;
      }
      case 2: {
        Object[] objects = new Object[]{
            "",
            "",
            "",
            "",
            "",
        };
        String info = "";
        return new MessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case 3: {
        return new SettingsMessage();
      }
      case 4: {
        return new SettingsMessageBuilder();
      }
      case 5: {
        return DEFAULT_INSTANCE;
      }
    }
    return null;
  }
}
