/*
 * Stand-in for the feedback SDK, which no registry serves: a small working replacement that keeps
 * the default conversation and its messages on the device, with only the members this app calls.
 */
package com.umeng.fb.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.fb.FeedbackAgent;

/** Shows the messages of the conversation named by the extra conversation_id and sends new ones. */
public class ConversationDetailActivity extends Activity
{
	private FeedbackAgent.Conversation conversation;
	private LinearLayout messages;
	private EditText input;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		conversation = new FeedbackAgent(this).getConversationById(getIntent().getStringExtra("conversation_id"));
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		messages = new LinearLayout(this);
		messages.setOrientation(LinearLayout.VERTICAL);
		root.addView(messages, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		input = new EditText(this);
		root.addView(input);
		Button send = new Button(this);
		send.setText("发送");
		send.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String text = input.getText().toString().trim();
				if (text.length() > 0)
				{
					conversation.addUserReply(text);
					showMessage(text);
					input.setText("");
				}
			}
		});
		root.addView(send);
		setContentView(root);
		for (String text : conversation.getReplyList())
		{
			showMessage(text);
		}
	}

	private void showMessage(String text)
	{
		TextView view = new TextView(this);
		view.setText(text);
		messages.addView(view);
	}
}
