/*
 * Exercises the tabbed main screen against the gate and an in-memory contacts provider. Each test
 * starts signed in, with one contact added twice, and then drives tabs, badges, the dialer, the
 * call screen, the call-log list and its details, the More list and the call-log grouping rules.
 * Pages are found by the tags the pager gives its fragments. waitFor is used wherever a background
 * fetch must land before an assertion.
 */
package com.quanero.ccnet_vovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.quanero.ccnet_vovo.ui.calllog.CallLogGroupBuilder;
import com.quanero.iconnect.service.xAppMgr;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The main screen, calls, call log, contacts and More. */
public class MainTest extends AppTest {
	/** The phone's contacts, as the host's part: rows kept in memory, looked up by number. */
	public static class Contacts extends ContentProvider {
		/**
		 * Every inserted row in order; insert returns the new size as the id, so the first row
		 * gets 1.
		 */
		final List<ContentValues> mRows = new ArrayList<ContentValues>();

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			mRows.add(values);
			return ContentUris.withAppendedId(uri, mRows.size());
		}

		/**
		 * Returns the given column of the first row with this MIME type and raw contact id as
		 * text, or null when there is no such row or value; query uses it to fill display_name
		 * from the name row.
		 */
		String value(long raw, String mime, String column) {
			for (ContentValues v : mRows)
				if (mime.equals(v.getAsString(Data.MIMETYPE)) && v.getAsLong(Data.RAW_CONTACT_ID) == raw)
					return v.get(column) == null ? null : "" + v.get(column);
			return null;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Only phone rows become results. For a phone_lookup URI the last path segment must
			// also match under PhoneNumberUtils.compare, so differently formatted numbers still
			// match. Any other URI gets every phone row.
			MatrixCursor c = new MatrixCursor(projection);
			for (ContentValues v : mRows) {
				String number = v.getAsString(Phone.NUMBER);
				if (!Phone.CONTENT_ITEM_TYPE.equals(v.getAsString(Data.MIMETYPE))
						|| uri.getPathSegments().get(0).equals("phone_lookup") && !PhoneNumberUtils.compare(number, uri.getLastPathSegment()))
					continue;
				long raw = v.getAsLong(Data.RAW_CONTACT_ID);
				Object[] row = new Object[projection.length];
				// Columns are filled by name: _id gets the raw contact id, display_name the name
				// row's data1, number and data1 the phone number, and any other column null.
				for (int i = 0; i < row.length; i++)
					row[i] = projection[i].equals("_id") ? raw : projection[i].equals("display_name") ? value(raw, "vnd.android.cursor.item/name", "data1")
							: projection[i].equals("number") || projection[i].equals("data1") ? number : null;
				c.addRow(row);
			}
			return c;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as started.
			return true;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Updates and deletes change nothing and report zero rows.
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/**
	 * Kept so tests can pause and resume the same activity to rerun its resume-time loading.
	 */
	ActivityController<xTabActivity> ctl;
	xTabActivity tab;

	@Before
	public void openMain() throws Exception {
		// Registers the in-memory provider under the contacts authority so the app's contact
		// writes and lookups land in it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		signIn("+886966666666");
		// Country code 886 with trunk prefix 0 lets the dialed 0912-000111 match the contact: the
		// leading 0 is dropped and +886 is added, giving +886912000111.
		xAppMgr.mE164Code = "886";
		xAppMgr.mTrunkCode = "0";
		// The same contact is added twice; the contacts page must still list one entry, so a
		// repeated add may not create a second row.
		xAppMgr.addSystemContact("Alice", "+886912000111", R.drawable.ic_launcher);
		xAppMgr.addSystemContact("Alice", "+886912000111", R.drawable.ic_launcher);
		ctl = Robolectric.buildActivity(xTabActivity.class).setup();
		tab = ctl.get();
	}

	Fragment page(int n) throws Exception {
		// The support pager adapter tags each page android:switcher:<pager id>:<position>; the
		// page exists only after the tab switch is processed, hence the wait.
		String tag = "android:switcher:" + R.id.viewpager + ":" + n;
		tab.mTabHost.setCurrentTab(n);
		waitFor(() -> tab.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return tab.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** A page's own view, inside the wrapper that the support library puts around it. */
	ViewGroup view(int n) throws Exception {
		return (ViewGroup) ((ViewGroup) page(n).getView()).getChildAt(0);
	}

	String badge(String tag) {
		// The badge is a TextView inside the tab's indicator view; hidden means no count and is
		// reported as empty.
		TextView badge = (TextView) shadowOf(shadowOf(tab.mTabHost).getSpecByTag(tag)).getIndicatorAsView().findViewById(R.id.tabBadge);
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
	}

	/**
	 * Reads a child TextView by position from layouts that the screens build in code.
	 */
	static String text(View root, int child) {
		return ((TextView) ((ViewGroup) root).getChildAt(child)).getText().toString();
	}

	/**
	 * Inserts an outgoing call with the given date and no duration into the app's call-log URI.
	 */
	static void addCall(String number, long date) {
		ContentValues v = new ContentValues();
		v.put(Calls.NUMBER, number);
		v.put(Calls.DATE, date);
		v.put(Calls.TYPE, Calls.OUTGOING_TYPE);
		RuntimeEnvironment.getApplication().getContentResolver().insert(xAppMgr.mUriCallLogs, v);
	}

	@Test
	public void tabsTitlesBadgesAndBack() throws Exception {
		for (String t : new String[] {"dialer", "logs", "chat", "contacts", "more"})
			assertNotNull(shadowOf(tab.mTabHost).getSpecByTag(t));
		// Paging the view pager must move the tab host and the action-bar title with it.
		tab.mViewPager.setCurrentItem(2);
		assertEquals("chat", tab.mTabHost.getCurrentTabTag());
		assertEquals(tab.getString(R.string.tab_chat), tab.getSupportActionBar().getTitle());

		assertEquals("", badge("chat"));
		// An incoming message row plus the WATCH_ON_CHAT broadcast must raise the chat badge to 1.
		ContentValues v = new ContentValues();
		v.put("peer", "bob@localhost");
		v.put("incoming", 1);
		tab.getContentResolver().insert(xAppMgr.mUriMessages, v);
		tab.sendBroadcast(new Intent(xTabActivity.WATCH_ON_CHAT));
		waitFor(() -> badge("chat").equals("1"));

		assertEquals("", badge("more"));
		// Giving the user a number and charge type F on the gate, then pausing and resuming so the
		// data is fetched again, must raise the More badge to 2 and set the both-on subtitle.
		gate.mUsers.get("+886966666666").rxNumber = "+15550101111";
		gate.mUsers.get("+886966666666").chargeType = "F";
		ctl.pause().resume();
		waitFor(() -> badge("more").equals("2"));
		assertEquals(tab.getString(R.string.both_on), tab.getSupportActionBar().getSubtitle());

		// Back on the main screen moves the task to the back instead of finishing it.
		tab.onBackPressed();
		assertTrue(shadowOf(tab).isTaskMovedToBack());
	}

	@Test
	public void callsFromDialerAndContacts() throws Exception {
		ViewGroup dialer = view(0);
		// With the number field empty, the call button starts nothing.
		dialer.getChildAt(1).performClick();
		assertNull(shadowOf(tab).getNextStartedActivity());
		((EditText) dialer.getChildAt(0)).setText("0912-000111");
		dialer.getChildAt(1).performClick();
		// The call screen shows the number as typed, while the gate's reply names it in E.164
		// form.
		xInCallActivity call = next(tab);
		View root = ((ViewGroup) call.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Alice", text(root, 0));
		assertEquals("0912-000111", text(root, 1));
		waitFor(() -> text(root, 2).equals("Calling you back to reach +886912000111"));
		((ViewGroup) root).getChildAt(3).performClick();
		// Child 3 is End. The log must then hold exactly one outgoing row with the number as
		// typed.
		assertTrue(call.isFinishing());
		Cursor c = tab.getContentResolver().query(xAppMgr.mUriCallLogs, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("0912-000111", c.getString(c.getColumnIndex(Calls.NUMBER)));
		assertEquals(Calls.OUTGOING_TYPE, c.getInt(c.getColumnIndex(Calls.TYPE)));
		assertEquals(1, c.getCount());

		// Only one contacts row despite two adds; clicking it starts a call with the stored E.164
		// number.
		ListView contacts = ((ListFragment) page(3)).getListView();
		assertEquals(1, contacts.getCount());
		contacts.performItemClick(null, 0, 0);
		assertEquals("+886912000111", shadowOf(tab).getNextStartedActivity().getStringExtra("number"));
	}

	@Test
	public void callLogGroupsDetailsAndRemove() throws Exception {
		// Dates 1000 and 2000 go to one number and 3000 to another.
		addCall("+886912000111", 1000);
		addCall("+886912000111", 2000);
		addCall("+15550102222", 3000);
		ListView list = (ListView) view(1).getChildAt(0);
		// The list reloads on resume, so the rows added above appear only after pause and resume.
		ctl.pause().resume();
		// Calls to the same number collapse into one row with a count in brackets; the group
		// holding the call at 3000 is newer than the one ending at 2000, so it comes first.
		assertEquals(2, list.getCount());
		assertTrue(list.getItemAtPosition(0).toString().startsWith("+15550102222\n"));
		assertTrue(list.getItemAtPosition(1).toString().startsWith("+886912000111 (2)\n"));

		// Opening the grouped row shows details with the contact's name and two history entries;
		// its call icon starts a call to the stored number.
		list.performItemClick(null, 1, 0);
		waitFor(() -> tab.findViewById(R.id.name) != null);
		assertEquals("Alice", ((TextView) tab.findViewById(R.id.name)).getText().toString());
		assertEquals(2, ((ListView) tab.findViewById(R.id.history)).getAdapter().getCount());
		tab.findViewById(R.id.secondary_action_icon).performClick();
		assertEquals("+886912000111", shadowOf(tab).getNextStartedActivity().getStringExtra("number"));

		((SherlockFragment) page(1)).onOptionsItemSelected((MenuItem) null);
		// Passing a null menu item runs the page's option handler; idling lets the reload run,
		// after which one group is left, the list is shown again and the details view is gone.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getCount());
		assertEquals(View.VISIBLE, list.getVisibility());
		assertNull(tab.findViewById(R.id.name));
	}

	@Test
	public void moreTabShowsGateRows() throws Exception {
		// Charge type F is what turns the third More row into the toll-free line.
		gate.mUsers.get("+886966666666").chargeType = "F";
		ListView more = ((ListFragment) page(4)).getListView();
		// The rows arrive from a background fetch, so the count is polled.
		waitFor(() -> more.getCount() == 3);
		assertEquals("Account +886966666666", more.getItemAtPosition(0));
		assertEquals("Toll-free on", more.getItemAtPosition(2));
	}

	@Test
	public void groupBuilderRules() {
		MatrixCursor c = new MatrixCursor(new String[] {Calls.NUMBER, Calls.TYPE});
		// Types are the Calls constants: 1 incoming, 2 outgoing, 3 missed.
		Object[][] rows = {{"5551001", 3}, {"5551001", 3}, {"5551001", 1}, {"5551001", 2}, {"5551002", 1}, {"5551003", 3}, {"5551003", 3}};
		for (Object[] row : rows)
			c.addRow(row);
		List<String> groups = new ArrayList<String>();
		// The listener records each group's start position and size; the expanded flag is ignored.
		new CallLogGroupBuilder((pos, size, expanded) -> groups.add(pos + "+" + size)).addGroups(c);
		// Only runs of two or more become groups. Rows 0-1 are two missed calls. Rows 2-3, an
		// incoming and an outgoing call to the same number, join each other but not the missed
		// calls before them. Row 4 stands alone and is not reported. Rows 5-6 are missed calls
		// again.
		assertEquals("[0+2, 2+2, 5+2]", groups.toString());
	}
}
