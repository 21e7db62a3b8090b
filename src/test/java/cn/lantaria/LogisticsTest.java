/*
 * Robolectric tests page through the logistics board, open one notice and publish a new one
 * through its form. The board is reached by logging in and tapping a menu entry (fromMenu). Pages
 * load when the list is dragged to its footer (scrollToFooter), and rows waits for the adapter
 * count. One test holds the server's page 2 request on a latch to check that a second stop during
 * a slow load still gives every page once, in order. The other tests check the form's validation
 * order and that an accepted notice tops the board.
 */
package cn.lantaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import cn.lantaria.business.logistics.LogisticeActivity;
import cn.lantaria.business.logistics.LogisticeInfoActivity;
import cn.lantaria.business.logistics.LogisticsIssuedActivity;
import cn.lantaria.business.more.MoreActivity;
import standin.PlatformServer;

/** Logistics: the board of freight notices, page by page, and the publish form. */
@RunWith(RobolectricTestRunner.class)
public class LogisticsTest {

	/**
	 * Form field ids in the order the publish form checks them, matching the values and messages
	 * arrays index by index.
	 */
	private static final int[] FIELDS = { R.id.etcodeCity, R.id.etstartCity, R.id.etendCity, R.id.etuserName,
			R.id.etcompany, R.id.ettelphone, R.id.etcontent };

	@Before
	public void setUp() {
		TestSupport.freshServer();
	}

	@Test
	public void boardLoadsPagesOnScrollUntilTheLastAndOpensANotice() throws Exception {
		// fromMenu(4) logs in and taps the fifth menu entry, the logistics board.
		LogisticeActivity board = Robolectric.buildActivity(LogisticeActivity.class, fromMenu(4)).setup().get();
		final ListView lv = (ListView) board.findViewById(R.id.listView);
		// The first page holds 20 notices; rows waits for 21 adapter entries because the footer
		// counts too.
		rows(lv, 20);
		assertEquals("北京--->天津", rowText(lv, 0, R.id.title));
		// The footer row at position 20 is built directly; the second child of its first child is
		// the loading text, visible while more pages may follow.
		TextView loading = (TextView) ((ViewGroup) ((ViewGroup) lv.getAdapter().getView(20, null, lv)).getChildAt(0)).getChildAt(1);
		assertEquals(View.VISIBLE, loading.getVisibility());

		// Page 2 brings only the last 3 of the server's 23 notices, yet the footer stays shown
		// until the next drag.
		scrollToFooter(lv);
		rows(lv, 23);
		assertEquals("杭州--->无", rowText(lv, 21, R.id.title));
		assertEquals(View.VISIBLE, loading.getVisibility());

		// The third drag fetches a page that adds nothing; the footer is then hidden and the count
		// stays at 23 notices plus footer, 24.
		scrollToFooter(lv);
		final TextView footer = loading;
		TestSupport.waitFor("the footer to go", new Callable<Boolean>() {
			public Boolean call() {
				return footer.getVisibility() == View.GONE;
			}
		});
		assertEquals(24, lv.getAdapter().getCount());

		// performItemClick takes the on-screen child, whose index counts from the first visible
		// row, so position 22 is shifted by getFirstVisiblePosition.
		lv.performItemClick(lv.getChildAt(22 - lv.getFirstVisiblePosition()), 22, 22);
		Intent open = TestSupport.nextStarted(board);
		// Position 22 is the last of the 23 notices; LogisticeInfoActivity shows its details from
		// the started intent.
		LogisticeInfoActivity info = Robolectric.buildActivity(LogisticeInfoActivity.class, open).setup().get();
		assertEquals("北京", text(info, R.id.tvstartCity));
		assertEquals("上海", text(info, R.id.tvstopCity));
		assertEquals("13800001022", text(info, R.id.tvtel));
		assertEquals("有钢材30吨待运", text(info, R.id.tvcontent));
		assertEquals("2012-02-06 10:34", text(info, R.id.tvaddtime));
	}

	@Test
	public void stopsBeforeAPageHasLoadedAddTheNextPagesInOrder() throws Exception {
		JSONArray notices = PlatformServer.data().getJSONArray("notices");
		for (int i = 0; i < 60; i++) { // three pages
			// Positions 0 to 22 are overwritten and 23 to 59 added, each a copy of seed i % 23
			// tagged with content "n"+i so the order can be checked later.
			notices.put(i, new JSONObject(notices.getJSONObject(i % 23).toString()).put("content", "n" + i));
		}
		LogisticeActivity board = Robolectric.buildActivity(LogisticeActivity.class, fromMenu(4)).setup().get();
		ListView lv = (ListView) board.findViewById(R.id.listView);
		rows(lv, 20);
		// page 2 is slow to come: the user stops at the end again before it has
		final CountDownLatch asked = new CountDownLatch(1);
		slowPage2 = new CountDownLatch(1);
		// The handler only delays requests carrying currPage=2 and returns null for every request.
		PlatformServer.path("/g_wuliu/interface/", new PlatformServer.PathHandler() {
			public PlatformServer.Reply reply(String method, String path, Map<String, String> query, List<String[]> form)
					throws Exception {
				// Read once into a local because the test thread clears the field in its finally
				// block while this runs on the server's thread.
				CountDownLatch gate = slowPage2;
				for (String[] f : form) {
					if (gate != null && f[0].equals("currPage") && f[1].equals("2")) {
						asked.countDown();
						// The timed wait lets the server thread go on after 10 seconds even if the
						// latch is never released.
						gate.await(10, TimeUnit.SECONDS);
					}
				}
				return null;
			}
		});
		try {
			scrollToFooter(lv);
			// The second stop is made only after page 2 is known to be in flight.
			asked.await(10, TimeUnit.SECONDS);
			scrollToFooter(lv);
			shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS); // the list springs back and stops
			Thread.sleep(300); // the second stop's thread is under way
		} finally {
			// Released in finally so the server thread is never left blocked, even when a step
			// above throws.
			slowPage2.countDown();
			slowPage2 = null;
		}
		// Both stops together must add pages 2 and 3 exactly once: 60 notices, with n0 to n59 each
		// at its own position.
		rows(lv, 60);
		for (int i = 0; i < 60; i++) {
			assertEquals("n" + i, rowText(lv, i, R.id.info));
		}
	}

	/**
	 * Shared with the server's handler thread, hence volatile; null means no request is held.
	 */
	private static volatile CountDownLatch slowPage2;

	@Test
	public void publishedNoticeIsFirstOnTheBoard() throws Exception {
		Intent toBoard = fromMenu(4);
		LogisticeActivity board = Robolectric.buildActivity(LogisticeActivity.class, toBoard).setup().get();
		rows((ListView) board.findViewById(R.id.listView), 20);
		board.findViewById(R.id.btnadd).performClick();
		final LogisticsIssuedActivity form = Robolectric
				.buildActivity(LogisticsIssuedActivity.class, TestSupport.nextStarted(board)).setup().get();
		// Values in FIELDS order; each is padded with spaces so the test sees that the form trims
		// them before sending.
		String[] values = { "成都", "成都", "拉萨", "李四", "蜀道物流", "13900000001", "求9米6高栏车" };
		for (int i = 0; i < FIELDS.length; i++) {
			((EditText) form.findViewById(FIELDS[i])).setText(" " + values[i] + " ");
		}
		form.findViewById(R.id.btnissued).performClick();
		// The form closes itself only after the server has taken the notice.
		TestSupport.waitFor("the form to close", new Callable<Boolean>() {
			public Boolean call() {
				return form.isFinishing();
			}
		});

		// A new board from the same intent reloads page 1, where the published notice must come
		// first, ahead of the former first notice.
		ListView lv = (ListView) Robolectric.buildActivity(LogisticeActivity.class, toBoard).setup().get()
				.findViewById(R.id.listView);
		rows(lv, 20);
		assertEquals("成都--->拉萨", rowText(lv, 0, R.id.title));
		assertEquals("求9米6高栏车", rowText(lv, 0, R.id.info));
		assertEquals("北京--->天津", rowText(lv, 1, R.id.title));
	}

	@Test
	public void emptyFieldsAreRefusedInOrderAndNothingIsSent() throws Exception {
		LogisticeActivity board = Robolectric.buildActivity(LogisticeActivity.class, fromMenu(4)).setup().get();
		board.findViewById(R.id.btnadd).performClick();
		LogisticsIssuedActivity form = Robolectric
				.buildActivity(LogisticsIssuedActivity.class, TestSupport.nextStarted(board)).setup().get();
		final String[] messages = { "请填写发布城市", "请填写起始城市", "请填写结束城市", "请填写用户名称", "请填写公司名称", "请填写电话",
				"请填写内容" };
		// Each pass blanks the next field, expects its message, then fills it with x, so on every
		// click the field under test is the first empty one.
		for (int i = 0; i < FIELDS.length; i++) {
			// spaces only count as empty
			((EditText) form.findViewById(FIELDS[i])).setText("  ");
			form.findViewById(R.id.btnissued).performClick();
			final String message = messages[i];
			TestSupport.waitFor(message, new Callable<Boolean>() {
				public Boolean call() {
					return message.equals(ShadowToast.getTextOfLatestToast());
				}
			});
			((EditText) form.findViewById(FIELDS[i])).setText("x");
		}
		assertFalse(form.isFinishing());
		// The server still holds its 23 notices, so no refused form reached it.
		assertEquals(23, PlatformServer.data().getJSONArray("notices").length());
	}

	/** Logs in as admin (user type 1) and taps that entry of the menu; returns the Intent it starts. */
	static Intent fromMenu(int which) throws Exception {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class, TestSupport.businessLogin("admin", "admin123"))
				.setup().get();
		GridView gv = (GridView) more.findViewById(R.id.gvmore);
		gv.performItemClick(gv.getChildAt(which), which, which);
		return TestSupport.nextStarted(more);
	}

	/** Waits until the list holds that many notices (plus its footer). */
	private static void rows(final ListView lv, final int notices) throws Exception {
		TestSupport.waitFor(notices + " notices", new Callable<Boolean>() {
			public Boolean call() {
				// A missing adapter counts as not loaded yet.
				return lv.getAdapter() != null && lv.getAdapter().getCount() == notices + 1;
			}
		});
	}

	/** Drags the list upwards with the finger, slowly (no fling), until its footer shows. */
	private static void scrollToFooter(ListView lv) {
		// guard caps the loop at 30 drags so a footer that never shows cannot hang the test.
		int guard = 0;
		do {
			long t = SystemClock.uptimeMillis();
			// The drag runs from 90% to 10% of the list height in 10 moves 20 ms apart, and the
			// finger lifts 1.8 s after the last move, so the release speed is too low to fling.
			float x = lv.getWidth() / 2f, from = lv.getHeight() * 0.9f, to = lv.getHeight() * 0.1f;
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
			for (int step = 1; step <= 10; step++) {
				lv.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE, x,
						from + (to - from) * step / 10, 0));
			}
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, to, 0));
			// Lets the list settle and run any load the drag triggered before the last visible row
			// is checked.
			shadowOf(Looper.getMainLooper()).idle();
		} while (lv.getLastVisiblePosition() < lv.getAdapter().getCount() - 1 && ++guard < 30);
	}

	private static String rowText(ListView lv, int position, int id) {
		// A fresh row view is built from the adapter, so rows that are off screen can be read too.
		return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(id)).getText().toString();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
