// Stand-in for ChatKit (com.stfalcon:chatkit) MessageInput: a text field and a send button built in
// code. Send hands the text to the InputListener and clears the field when it returns true.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class MessageInput extends RelativeLayout {

    private final EditText input;
    private final ImageButton sendButton;
    private InputListener inputListener;

    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);

        sendButton = new ImageButton(context);
        sendButton.setId(generateViewId());
        sendButton.setImageResource(android.R.drawable.ic_menu_send);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(ALIGN_PARENT_END);
        buttonParams.addRule(CENTER_VERTICAL);
        addView(sendButton, buttonParams);

        input = new EditText(context);
        input.setId(generateViewId());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setMaxLines(5);
        RelativeLayout.LayoutParams inputParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inputParams.addRule(ALIGN_PARENT_START);
        inputParams.addRule(START_OF, sendButton.getId());
        inputParams.addRule(CENTER_VERTICAL);
        addView(input, inputParams);

        sendButton.setOnClickListener(v -> onSubmit());
    }

    private void onSubmit() {
        String text = input.getText().toString();
        // an empty field sends nothing
        if (text.length() == 0) {
            return;
        }
        if (inputListener != null && inputListener.onSubmit(text)) {
            input.setText("");
        }
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    public EditText getInputEditText() {
        return input;
    }

    public interface InputListener {

        boolean onSubmit(CharSequence input);
    }
}
