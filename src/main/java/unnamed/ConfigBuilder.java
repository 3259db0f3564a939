/*
 * Builder for Config messages, starting from Config's shared default instance.
 */
package unnamed;

public final class ConfigBuilder extends MessageBuilderBase<Config,ConfigBuilder> implements MessageLiteOrBuilder {

  public ConfigBuilder() {
    super(Config.DEFAULT_INSTANCE);
  }

}
