// Stand-in for ChatKit (not served by the registry): the message input, a text field between an attachment
// button (shown once an AttachmentsListener is set) and a send button that hands the text to the
// InputListener and clears the field when the listener takes it.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class MessageInput extends LinearLayout {
    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    public interface AttachmentsListener {
        void onAddAttachments();
    }

    private final EditText input;
    private final Button attachmentButton;
    private final Button sendButton;
    private InputListener inputListener;
    private AttachmentsListener attachmentsListener;

    public MessageInput(Context context, AttributeSet attrs) {
        // ChatKit's own styling attributes in attrs are not read.
        super(context, attrs);
        attachmentButton = new Button(context);
        attachmentButton.setText("+");
        attachmentButton.setVisibility(GONE);
        attachmentButton.setOnClickListener(v -> attachmentsListener.onAddAttachments());
        input = new EditText(context);
        sendButton = new Button(context);
        sendButton.setText("Send");
        sendButton.setOnClickListener(v -> {
            if (inputListener != null && !TextUtils.isEmpty(input.getText().toString().trim())
                    && inputListener.onSubmit(input.getText())) {
                input.setText("");
            }
        });
        addView(attachmentButton);
        addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(sendButton);
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    public void setAttachmentsListener(AttachmentsListener attachmentsListener) {
        this.attachmentsListener = attachmentsListener;
        // The button shows whenever a listener is set, where ChatKit shows it by its
        // showAttachmentButton attribute.
        attachmentButton.setVisibility(attachmentsListener != null ? VISIBLE : GONE);
    }

    public EditText getInputEditText() {
        return input;
    }

    /**
     * ChatKit's getButton returns an ImageButton, not a Button.
     */
    public Button getButton() {
        return sendButton;
    }

    public Button getAttachmentButton() {
        return attachmentButton;
    }
}
