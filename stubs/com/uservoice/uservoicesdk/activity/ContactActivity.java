/*
 * Stand-in for UserVoice's contact form, com.uservoice.uservoicesdk.activity.ContactActivity (the UserVoice
 * SDK is not served here, and its servers are not reachable): a plain form with the user's email and a
 * message; Send, once a message is written, hands both on to the device's mail app, with the support site
 * in the subject, and closes the form.
 */
package com.uservoice.uservoicesdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.uservoice.uservoicesdk.UserVoice;

public class ContactActivity extends Activity {

    private EditText emailField;
    private EditText messageField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Contact " + UserVoice.getConfig().getSite());

        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(padding, padding, padding, padding);

        emailField = new EditText(this);
        emailField.setHint("Your email address");
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        form.addView(emailField);

        messageField = new EditText(this);
        messageField.setHint("How can we help you?");
        messageField.setMinLines(5);
        form.addView(messageField);

        Button sendButton = new Button(this);
        sendButton.setText("Send");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        form.addView(sendButton);

        setContentView(form);
    }

    private void send() {
        if (messageField.getText().toString().trim().isEmpty()) {
            messageField.setError("Please write a message");
            return;
        }
        String email = emailField.getText().toString().trim();
        Intent mail = new Intent(Intent.ACTION_SEND);
        mail.setType("message/rfc822");
        mail.putExtra(Intent.EXTRA_SUBJECT, "Contact " + UserVoice.getConfig().getSite());
        mail.putExtra(Intent.EXTRA_TEXT, messageField.getText().toString()
                + (email.isEmpty() ? "" : "\n\nReply to: " + email));
        startActivity(Intent.createChooser(mail, "Send with"));
        finish();
    }
}
