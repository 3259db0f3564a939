package unnamed;

import telsanix.driver.OsmandApplication;

// PLACEHOLDER: replaced by the connection branch (issue 3) at merge.
public class PollingThread extends Thread {
	public String message = "";

	public PollingThread(String spec, OsmandApplication app) {
	}
}
