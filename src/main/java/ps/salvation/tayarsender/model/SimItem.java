package ps.salvation.tayarsender.model;

/** Represents one available SIM card; toString() gives its label. */
public class SimItem {
    /**
     * Telephony subscription id, kept apart from slotIndex; toString() shows only the label.
     */
    public final int subscriptionId;
    public final int slotIndex;
    public final String label;

    public SimItem(int subscriptionId, int slotIndex, String label) {
        this.subscriptionId = subscriptionId;
        this.slotIndex = slotIndex;
        this.label = label;
    }

    @Override
    public String toString() { return label; }
}
