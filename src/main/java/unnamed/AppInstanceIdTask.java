/*
 * Asks the measurement service for its cached app instance id, handing over the callback;
 * cancelling instead answers that callback with null.
 */
package unnamed;

public final class AppInstanceIdTask extends TaskBase {

  public final AppServiceHolder service;
  public final AppInstanceIdCallback callback;

  public AppInstanceIdTask(AppServiceHolder service, AppInstanceIdCallback callback) {
    super(service, true);

    this.service = service;
    this.callback = callback;
  }

  @Override
  public final void cancelTask() {
    callback.onResult(null);
  }

  @Override
  public final void execute() {
    this.service.measurement.getCachedAppInstanceId(this.callback);
  }
}
