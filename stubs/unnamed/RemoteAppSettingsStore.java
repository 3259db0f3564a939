package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the events SDK's store of fetched app settings, by app id. */
public final class RemoteAppSettingsStore {
    public static final Map<String, RemoteAppSettings> byAppId = new ConcurrentHashMap<>();

    public static RemoteAppSettings getSettings(String appId) {
        return appId == null ? null : byAppId.get(appId);
    }
}
