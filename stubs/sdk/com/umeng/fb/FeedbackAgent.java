/*
 * Stand-in for the feedback SDK, which no registry serves: a small working replacement that keeps
 * the default conversation and its messages on the device, with only the members this app calls.
 */
package com.umeng.fb;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FeedbackAgent
{
	private static final String PREFERENCES = "feedback_conversations";
	private static final String DEFAULT_ID = "default_conversation_id";
	private final SharedPreferences preferences;

	public FeedbackAgent(Context context)
	{
		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/** The default conversation, whose id is made once and kept. */
	public Conversation getDefaultConversation()
	{
		String id = preferences.getString(DEFAULT_ID, null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			preferences.edit().putString(DEFAULT_ID, id).commit();
		}
		return getConversationById(id);
	}

	public Conversation getConversationById(String id)
	{
		return new Conversation(id);
	}

	public class Conversation
	{
		private final String id;

		private Conversation(String id)
		{
			this.id = id;
		}

		public String getId()
		{
			return id;
		}

		public List<String> getReplyList()
		{
			List<String> replies = new ArrayList<String>();
			try
			{
				JSONArray array = new JSONArray(preferences.getString(id, "[]"));
				for (int i = 0; i < array.length(); i++)
				{
					replies.add(array.getString(i));
				}
			} catch (JSONException e)
			{
			}
			return replies;
		}

		public void addUserReply(String text)
		{
			JSONArray array = new JSONArray(getReplyList());
			array.put(text);
			preferences.edit().putString(id, array.toString()).commit();
		}
	}
}
