package unnamed;

/** Stand-in for the measurement client: holds its connection to the measurement service. */
public class AppServiceHolder {
    /** The measurement service, as far as the tasks call it. */
    public interface Measurement {
        void getCachedAppInstanceId(AppInstanceIdCallback callback);
    }

    public Measurement measurement;
}
