package app.model;

import android.view.View;

import com.stfalcon.chatkit.messages.MessageHolders;

public class MessageHolder extends MessageHolders.IncomingTextMessageViewHolder<Message> {

    public MessageHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void onBind(Message message) {
        bindMessage(message);
    }

    /**
     * The base class binds first, then the sender name is prefixed to the text in text. The
     * holder is typed to Message, so only Message items may be bound.
     */
    public void bindMessage(Message message) {
        super.onBind(message);
        // A message read without its sender shows its text alone.
        if (message.getUser() != null)
            text.setText(message.getUser().getName() + ", " + text.getText());
    }
}
