/*
 * Robolectric tests of MainActivity. They cover the main screen, the one-time copy of the bundled
 * game with its shortcut broadcast, a failed copy, update history, search, start, feedback and the
 * back key. Most tests start from laterLaunch, which marks the game as copied at version 1 so the
 * copy is skipped. firstLaunch waits until the copy ends.
 */
package com.ld.game;

import static com.ld.game.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ld.game.data.Label;
import com.ld.game.lsx.R;
import com.umeng.fb.example.ConversationDetailActivity;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends GameTestBase
{
	@Test
	public void appStartsWithItsMainScreen()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Each launch counts one open, so a fresh app reports 1.
		assertEquals(1, Label.getInstance().getOpenNumber());
		// There is no action bar; the title comes from the layout's own top view.
		assertNull(main.getActionBar());
		assertTrue(main.findViewById(R.id.main_top).isShown());
		assertEquals("LD游戏", ((TextView) main.findViewById(R.id.main_top)).getText().toString());
		assertEquals("开始游戏", ((TextView) main.findViewById(R.id.main_start_game)).getText().toString());
		assertTrue(main.findViewById(R.id.main_update).isShown());
		assertTrue(main.findViewById(R.id.main_feedback).isShown());
		assertNotNull(main.findViewById(R.id.load));
	}

	@Test
	public void firstLaunchCopiesTheBundledGameOnce() throws Exception
	{
		MainActivity main = firstLaunch();
		File files = main.getFilesDir();
		assertTrue(new File(files, "update/game/game.html").isFile());
		assertTrue(new File(files, "update/game/game19/yujian.html").isFile());
		// update.zip must not remain in the files folder once the copy ends.
		assertFalse(new File(files, "update.zip").exists());
		assertEquals("1", Label.getInstance().getCopyVersion());
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// The only broadcast sent is the shortcut request, with duplicate false.
		assertEquals(1, broadcasts.size());
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcasts.get(0).getAction());
		assertFalse(broadcasts.get(0).getBooleanExtra("duplicate", true));

		// Deleting a copied file and launching again shows that no second copy or shortcut happens
		// while the stored copy version is still 1.
		new File(files, "update/game/game.html").delete();
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertFalse(second.load.isLoading());
		assertEquals(1, shadowOf(app).getBroadcastIntents().size());
		assertFalse(new File(files, "update/game/game.html").exists());

		// Lowering the stored copy version to 0 makes the next launch copy again and record
		// version 1.
		Label.getInstance().setCopyVersion("0");
		firstLaunch();
		assertTrue(new File(files, "update/game/game.html").isFile());
		assertEquals("1", Label.getInstance().getCopyVersion());
	}

	@Test
	public void firstLaunchThatCannotCopyTheGameSaysSo() throws Exception
	{
		// A folder named update.zip means no file of that name can be written, so the copy fails,
		// shows a toast and leaves hasCopy false.
		new File(app.getFilesDir(), "update.zip").mkdirs();
		firstLaunch();
		assertEquals("复制游戏失败，请重新打开", ShadowToast.getTextOfLatestToast());
		assertFalse(Label.getInstance().hasCopy());
	}

	@Test
	public void launchShowsTheUpdateHistoryAndResetsTheRunId()
	{
		// A leftover run id of 12 is reset to 0 at launch, so the next start does not resume an
		// old segment.
		Label.getInstance().setGameRunId(12);
		MainActivity none = laterLaunch();
		assertEquals(View.GONE, none.updateHistoryView.getVisibility());
		assertEquals(0, Label.getInstance().getGameRunId());

		Label.getInstance().setUpdateHistory("第3话");
		LinearLayout history = laterLaunch().updateHistoryView;
		assertEquals(View.VISIBLE, history.getVisibility());
		assertEquals(1, history.getChildCount());
		// Each history entry becomes one TextView whose text begins with the entry followed by a
		// space.
		assertTrue(((TextView) history.getChildAt(0)).getText().toString().startsWith("第3话 "));
	}

	@Test
	public void searchOpensTheGameAtTheTypedSegment()
	{
		MainActivity main = laterLaunch();
		main.titleTextView.performLongClick();
		// While searching, the title text is emptied and the search row is shown; confirming
		// restores the title and hides the row.
		assertEquals("", main.titleTextView.getText().toString());
		assertEquals(View.VISIBLE, main.searchLayout.getVisibility());
		// The padded input arrives trimmed, as segmentid 2.
		main.searchEdit.setText(" 2 ");
		main.searchSure.performClick();
		assertEquals("LD游戏", main.titleTextView.getText().toString());
		assertEquals(View.GONE, main.searchLayout.getVisibility());
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ContentActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("2", intent.getStringExtra("segmentid"));
	}

	@Test
	public void startGameOpensTheGame()
	{
		MainActivity main = laterLaunch();
		main.startGameButtom.performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ContentActivity.class.getName(), intent.getComponent().getClassName());
		assertFalse(intent.hasExtra("segmentid"));
	}

	@Test
	public void feedbackSendsAndShowsAMessage()
	{
		MainActivity main = laterLaunch();
		main.feedBackGameButtom.performClick();
		ConversationDetailActivity detail = startNext(main, ConversationDetailActivity.class).get();
		// The feedback screen's first child holds the message list at index 0, an input at index 1
		// and a send button at index 2.
		LinearLayout root = (LinearLayout) ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) root.getChildAt(1)).setText("打不开第二话");
		((Button) root.getChildAt(2)).performClick();
		LinearLayout messages = (LinearLayout) root.getChildAt(0);
		assertEquals("打不开第二话", ((TextView) messages.getChildAt(0)).getText().toString());

		main.feedBackGameButtom.performClick();
		ConversationDetailActivity again = startNext(main, ConversationDetailActivity.class).get();
		LinearLayout root2 = (LinearLayout) ((ViewGroup) again.findViewById(android.R.id.content)).getChildAt(0);
		// Reopening feedback shows the sent message exactly once, so messages are kept between
		// openings and not duplicated.
		assertEquals(1, ((LinearLayout) root2.getChildAt(0)).getChildCount());
	}

	@Test
	public void backClosesTheSearchThenNeedsTwoPresses()
	{
		MainActivity main = laterLaunch();
		main.titleTextView.performLongClick();
		// With the search open, back only closes it; the two-press exit starts after that.
		main.onBackPressed();
		assertEquals(View.GONE, main.searchLayout.getVisibility());
		assertEquals("LD游戏", main.titleTextView.getText().toString());
		assertFalse(main.isFinishing());

		main.onBackPressed();
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
