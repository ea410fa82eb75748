package app.channel;

public interface ReceiveChannel {
}
