package telsanix.driver;

/** The extras of the order's finish report (app.priceInfo): its ";"-separated tail. */
public class PriceInfo {
	public String details = "";

	public String format() {
		return details;
	}
}
