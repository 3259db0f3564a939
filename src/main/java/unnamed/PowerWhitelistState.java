package unnamed;

/** Whether the app is exempt from battery optimization. */
public enum PowerWhitelistState {
	WHITE_LISTED, NOT_WHITE_LISTED, ERROR_GETTING_STATE, IRRELEVANT_OLD_ANDROID_API
}
