package unnamed;

/** Stand-in for the messaging SDK's component event handler. */
public interface ComponentEventHandler {
    void onEvent(ComponentEvent event);
}
