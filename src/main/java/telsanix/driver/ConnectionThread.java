package telsanix.driver;

// PLACEHOLDER: replaced by the connection branch (issue 3) at merge.
public class ConnectionThread extends Thread {
	public boolean isConnected() {
		return false;
	}

	public boolean isStarted() {
		return false;
	}
}
