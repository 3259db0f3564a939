package unnamed;

/** Whether the app is exempt from battery optimization; toString is the text the driver is shown. */
public enum PowerWhitelistState {
	WHITE_LISTED("Приложение исключено из экономии заряда"),
	NOT_WHITE_LISTED("Приложение не исключено из экономии заряда"),
	ERROR_GETTING_STATE("Не удалось узнать режим экономии заряда"),
	IRRELEVANT_OLD_ANDROID_API("В этой версии Android нет экономии заряда");

	public final String text;

	PowerWhitelistState(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
