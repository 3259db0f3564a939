package unnamed;

/** The tariff of an order: its price and the price of a minute of downtime. */
public class TariffInfo {
	public double price;
	public double idleMinutePrice;

	/**
	 * The order's cost by this tariff; the flags (free part applied, downtime included) follow the
	 * app's calcPrice. The tariff's price holds neither the free part nor downtime.
	 */
	public double calculateCost(boolean withFree, boolean withIdle) {
		return price;
	}
}
