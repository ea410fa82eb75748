package app.model;

import android.view.View;

import com.stfalcon.chatkit.messages.c_2;

public class MessageHolder extends c_2.e_2 {

    public MessageHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void b(Object item) {
        bindMessage((Message) item);
    }

    @Override
    public void f(f6.b_2 message) {
        bindMessage((Message) message);
    }

    /**
     * The base class binds first, then the sender name is prefixed to the text in d. Both
     * callbacks cast to Message, so only Message items may be bound.
     */
    public void bindMessage(Message message) {
        super.f(message);
        d.setText(message.c().getName() + ", " + d.getText());
    }
}
