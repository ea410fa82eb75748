package app.channel;

public interface SendChannel {
    /**
     * Closes the channel for further offers. Returns false if it was already closed.
     */
    public boolean close();
}
