package ps.salvation.tayarsender.model;

/** A built message for one subscriber, ready to be sent by the device SIM. */
public class SubscriberMessage {
    /**
     * subscriberId and readingId are sent with the server status report after each send attempt.
     */
    public int subscriberId;
    public int readingId;
    public String name;
    public String phone;
    public String message;
    public String meterNumber;
    public String readingDate;
    public double consumption;
    public double totalAmount;
    public boolean sent;
    public boolean selected;
}
