package unnamed;

/** Stand-in for the measurement client's receiver of the cached app instance id (null when there is none). */
public interface AppInstanceIdCallback {
    void onResult(String appInstanceId);
}
