/*
 * Checks the network jobs of MainScreen, update, adv and the popup alarm against files each test
 * puts on a local server with Host.put before starting an activity. That work runs off the main
 * thread, so each step ends in Host.waitFor on a dialog, toast, adapter, task status or
 * notification before asserting. The server is started before every test and stopped after it. The
 * "imp" preferences and the global records of ShadowToast and ShadowDialog carry results from the
 * app to the asserts.
 */
package com.norlador.greet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ListAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs that talk to the maker's server, here the stand-in of stubs/ serving a site the test makes. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
	/**
	 * One offered pack, list ending in "?". The three card ranges go to the bgg, clip and ready
	 * preferences in that order, as the download test shows, and the name in braces matches the
	 * folder the cards land in.
	 */
	static final String PACKS = "14.AnniversaryP:ban1-ban2,can1-can2,ran1-ran3{anniversary};?";
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences imp = app.getSharedPreferences("imp", 0);

	@Before
	public void serve() throws Exception {
		Host.serve();
	}

	@After
	public void stop() {
		if (Host.server != null)
			Host.stop();
	}

	/**
	 * Builds a zip in memory with one entry per name whose content is that name's own bytes. So
	 * zip("a.jpg") holds a.jpg containing the text a.jpg, which is enough to see which files were
	 * extracted.
	 */
	static byte[] zip(String... names) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (String name : names) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(name.getBytes());
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	MainScreen launchAndCheck() throws Exception {
		final MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();
		// The launch check counts as done once more than one dialog has been shown or any toast
		// has appeared.
		Host.waitFor(() -> ShadowDialog.getShownDialogs().size() > 1 || ShadowToast.shownToastCount() > 0);
		return screen;
	}

	@Test
	public void launchCheckOffersNewPackAndStoresCoupon() throws Exception {
		// "SAVE" from the coupon check sets iscop, and the single pack on the list is offered in a
		// dialog whose message is its title.
		Host.put("api/save/coupon.php", "SAVE");
		Host.put("api/down/update.txt", PACKS);
		MainScreen screen = launchAndCheck();
		assertTrue(imp.getBoolean("iscop", false));
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Anniversary", shadowOf(offer).getMessage().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> true);
		// Accepting the offer starts the update activity.
		assertEquals(update.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void launchCheckToastsOtherMarkerAndCountsTheRest() throws Exception {
		Host.put("api/save/coupon.php", "NO");
		// With two packs listed, a toast names the last one and counts the other. "NO" from the
		// coupon check clears an iscop already stored as true.
		Host.put("api/down/update.txt", "14.AnniversaryP:ban1-ban2,can1-can2,ran1-ran3{anniversary};15.ValentineN:bva1-bva2,cva1-cva2,rva1-rva2{valentine};?");
		imp.edit().putBoolean("iscop", true).commit();
		launchAndCheck();
		assertFalse(imp.getBoolean("iscop", true));
		assertEquals("Valentine and 1 other updates availbale", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void installedPacksAreNotOffered() throws Exception {
		String packs = "14.AnniversaryP:ban1-ban2,can1-can2,ran1-ran3{anniversary};15.ValentineN:bva1-bva2,cva1-cva2,rva1-rva2{valentine};?";
		Host.put("api/down/update.txt", packs);
		Host.put("packs/down/update.txt", packs);
		// bgg already holds anniversary as entry 14, so only Valentine is offered at launch and
		// listed by update.
		imp.edit().putBoolean("once", false).putString("bgg", "11=Dbas:bba1-bba3;12=Dbirthday:bbd1-bbd10;13=Di_love_you:bil1-bil10;14=Sanniversary:ban1-ban2;?").commit();
		launchAndCheck();
		assertEquals("Valentine", ShadowToast.getTextOfLatestToast());
		update screen = openUpdate();
		assertEquals(1, screen.getListAdapter().getCount());
		assertEquals("Valentine", screen.getListAdapter().getItem(0));
	}

	update openUpdate() throws Exception {
		// Clears the toast record; otherwise a toast from the launch check would end the wait
		// below at once.
		ShadowToast.reset();
		final update screen = Robolectric.buildActivity(update.class).setup().get();
		// Ends on either outcome: a toast on error, or a list adapter once the pack list is in.
		Host.waitFor(() -> ShadowToast.shownToastCount() > 0 || screen.getListAdapter() != null);
		return screen;
	}

	@Test
	public void updateListsPacksNotInstalledAndDownloadsOne() throws Exception {
		Host.put("packs/down/update.txt", PACKS);
		// Only the entry names matter here, since each card file holds its own name as text.
		Host.put("packs/down/anniversary.zip", zip("ban1.jpg", "ban2.jpg", "can1.jpg", "can2.jpg", "ran1.jpg", "ran2.jpg", "ran3.jpg"));
		final update screen = openUpdate();
		assertEquals(1, screen.getListAdapter().getCount());
		assertEquals("Anniversary", screen.getListAdapter().getItem(0));

		// Clicking the first row asks for confirmation, and the positive button starts the
		// download.
		shadowOf(screen.getListView()).performItemClick(0);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Are you sure you want to Download this Pack?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("Update Successful.", ShadowToast.getTextOfLatestToast());
		File pack = new File(Environment.getExternalStorageDirectory(), "QsGreetings/anniversary");
		assertTrue(new File(pack, "ran3.jpg").isFile());
		// Each of the three preferences gets entry 14 appended with its own range, still ending in
		// "?".
		assertTrue(imp.getString("bgg", "").endsWith("14=Sanniversary:ban1-ban2;?"));
		assertTrue(imp.getString("clip", "").endsWith("14=Sanniversary:can1-can2;?"));
		assertTrue(imp.getString("ready", "").endsWith("14=Sanniversary:ran1-ran3;?"));
		// Waits until the installed pack drops out of the list and the latest dialog is closed, so
		// no download work runs on into the next test.
		Host.waitFor(() -> screen.getListAdapter().getCount() == 0 && !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void missingZipSaysUpdateFailed() throws Exception {
		Host.put("packs/down/update.txt", PACKS);
		update screen = openUpdate();
		shadowOf(screen.getListView()).performItemClick(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("Update failed. Please checkyour internet connection.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyPackListsEndTheChecksWithoutACrash() throws Exception {
		Host.put("api/down/update.txt", "");
		Host.put("packs/down/update.txt", "");
		final MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();
		// Both pack lists are empty; the wait lasts until the launch task has ended.
		Host.waitFor(() -> screen.updateTask.getStatus() == AsyncTask.Status.FINISHED);
		// an exception out of doInBackground cancels the task and kills the app
		assertFalse(screen.updateTask.isCancelled());
		openUpdate();
		// The update screen answers an empty pack list with the no-connection toast.
		assertEquals("No Internet Connection. Please connect to internet and try again", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void truncatedZipSaysUpdateFailedAndInstallsNothing() throws Exception {
		Host.put("packs/down/update.txt", PACKS);
		byte[] whole = zip("ban1.jpg", "ban2.jpg", "can1.jpg", "can2.jpg", "ran1.jpg", "ran2.jpg", "ran3.jpg");
		// Cutting the archive to its first 42 bytes makes extraction fail, so no entry for the
		// pack may reach bgg.
		Host.put("packs/down/anniversary.zip", Arrays.copyOf(whole, 42));
		update screen = openUpdate();
		shadowOf(screen.getListView()).performItemClick(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("Update failed. Please checkyour internet connection.", ShadowToast.getTextOfLatestToast());
		assertFalse(imp.getString("bgg", "").contains("anniversary"));
	}

	@Test
	public void serverDownSaysNoInternet() throws Exception {
		// With the server stopped before update opens, its request cannot connect.
		Host.stop();
		openUpdate();
		assertEquals("No Internet Connection. Please connect to internet and try again", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Fires the popup check by hand and returns notification 2104, or null if none was posted.
	 * MainScreen is built so its alarms get scheduled. grupdt.txt is deleted and all notifications
	 * cancelled first, so either sign waited on can only come from this run. Only alarms repeating
	 * every 20 minutes (1,200,000 ms) are sent. The sleep and the extra wait give the job time to
	 * finish after its first sign.
	 */
	Notification firePopupAlarm() throws Exception {
		Robolectric.buildActivity(MainScreen.class).setup();
		new File(app.getFilesDir(), "grupdt.txt").delete();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
		final ShadowNotificationManager notices = shadowOf(manager);
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
			if (alarm.getIntervalMs() == 20 * 60 * 1000)
				alarm.operation.send();
		Host.waitFor(() -> notices.getNotification(2104) != null || new File(app.getFilesDir(), "grupdt.txt").exists());
		Thread.sleep(500);
		Host.waitFor(() -> true);
		return notices.getNotification(2104);
	}

	@Test
	public void popupNoticeOfTypeAOpensAdvWithItsLinkOnce() throws Exception {
		// The ticker comes from the third field and the link from the last; with type A the notice
		// opens adv carrying the link.
		Host.put("updates/grupdtpro25.txt", "#7,A)New designs,Open the gallery,http://cards.example/new;");
		Notification notice = firePopupAlarm();
		Intent opens = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(adv.class.getName(), opens.getComponent().getClassName());
		assertEquals("Open the gallery", notice.tickerText.toString());

		// adv starts an activity for the link and finishes itself.
		adv screen = Robolectric.buildActivity(adv.class, opens).setup().get();
		assertEquals("http://cards.example/new", shadowOf(screen).getNextStartedActivity().getDataString());
		assertTrue(screen.isFinishing());

		// the same id again posts nothing
		assertNull(firePopupAlarm());
	}

	@Test
	public void popupNoticeOfOtherTypeOpensMainScreenAndStoresPopText() throws Exception {
		// With type B the notice opens MainScreen, stores the fourth field as poptext and sets
		// pop.
		Host.put("updates/grupdtpro25.txt", "#8,B)Hello,New cards,Try the new packs,http://cards.example/;");
		Notification notice = firePopupAlarm();
		assertEquals(MainScreen.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("Try the new packs", imp.getString("poptext", ""));
		assertTrue(imp.getBoolean("pop", false));

		// A new id whose fourth field is the text "null" sets pop back to false.
		Host.put("updates/grupdtpro25.txt", "#9,B)Hello,New cards,null,http://cards.example/;");
		firePopupAlarm();
		assertFalse(imp.getBoolean("pop", true));
	}
}
