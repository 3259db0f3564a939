package unnamed;

/** Stand-in for the messaging SDK's component event (here: data collection default changed). */
public class ComponentEvent {
}
