package com.ld.game;

import static com.ld.game.Host.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.TextView;

import com.ld.game.servie.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not a test): runs the app in Robolectric as a phone would. GameApplication starts,
 * MainActivity opens once to copy the bundled game and once more to check for updates, and what
 * the main screen shows is printed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		Application app = app();
		mainActivityInFront(app);
		// This first instance only copies the bundled game, and the wait ends when its loader
		// closes.
		final MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the bundled game", () -> !first.load.isLoading());
		// The second launch finds the copy done and starts UpdateService, which is run by hand
		// below.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final UpdateService check = runNextService(app).get();
		// The check ends either when the service stops itself or when it opens an activity to
		// offer an update.
		waitFor("the update check", () -> shadowOf(check).isStoppedBySelf() || shadowOf(app).peekNextStartedActivity() != null);

		System.out.println("== " + main.titleTextView.getText() + " ==");
		System.out.println("[" + main.poster.getText() + "]");
		for (int i = 0; i < main.updateHistoryView.getChildCount(); i++)
		{
			System.out.println("update: " + ((TextView) main.updateHistoryView.getChildAt(i)).getText());
		}
		for (int id : new int[] { com.ld.game.lsx.R.id.main_update, com.ld.game.lsx.R.id.main_start_game, com.ld.game.lsx.R.id.main_feedback })
		{
			System.out.println("(" + ((TextView) main.findViewById(id)).getText() + ")");
		}
		// An update was offered only if an activity was started. Peeking leaves the intent for
		// startNext.
		if (shadowOf(app).peekNextStartedActivity() != null)
		{
			UpdateActivity dialog = startNext(app, UpdateActivity.class).get();
			System.out.println("update offered: " + dialog.upDesText.getText() + " / " + dialog.downDesText.getText());
		}
	}
}
