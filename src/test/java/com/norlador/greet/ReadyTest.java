/*
 * Drives the ready screen under Robolectric. The screen lists card packs, and clicking one opens a
 * dialog that shows one card at a time, with arrows, swipes, an edit button and a send menu. The
 * fields screen and pack carry state between helpers. So open or download must run before
 * openPack, and openPack before shown, swipe or send, which all read the dialog it captured.
 * Resource cards are identified by drawable id, and downloaded cards by one pixel of their single
 * colour.
 */
package com.norlador.greet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.norlador.greetingspro.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadyTest {
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Replaced by both open and download, so openPack always searches the list of the latest ready
	 * activity.
	 */
	ready screen;
	Dialog pack;

	ready open() {
		// The MainScreen activity is dropped at once; ready must be built after it so it reads
		// what was seeded.
		Robolectric.buildActivity(MainScreen.class).setup(); // seeds the pack lists
		screen = Robolectric.buildActivity(ready.class).setup().get();
		return screen;
	}

	void openPack(String name) {
		ListView list = screen.findViewById(R.id.listView1);
		// Every matching row is clicked, with no break. If no row matches, nothing is clicked and
		// the title check below fails on whatever dialog came last.
		for (int i = 0; i < list.getCount(); i++)
			if (name.equals(list.getItemAtPosition(i)))
				shadowOf(list).performItemClick(i);
		// This is the newest dialog shown, which may still be one from an earlier openPack call,
		// hence the title check.
		pack = ShadowDialog.getLatestDialog();
		assertEquals(name, shadowOf(pack).getTitle().toString());
	}

	int shown() {
		// getCreatedFromResId only identifies drawables loaded from resources, so downloaded cards
		// are checked through their bitmap instead.
		return shadowOf(((ImageView) pack.findViewById(R.id.rdbg)).getDrawable()).getCreatedFromResId();
	}

	void swipe(int dx) {
		// Negative dx steps to the next card and positive dx to the previous one: from ril1, -50
		// gives ril2 and 50 returns to ril1.
		Host.drag(pack.findViewById(R.id.rdbg), dx, 0);
	}

	/** A downloaded card: a small image of one colour. */
	static void card(File file, int colour) throws Exception {
		// PNG is lossless and ignores the quality argument, so the pixels keep the exact colour
		// even though the file name ends in .jpg.
		Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		image.eraseColor(colour);
		FileOutputStream out = new FileOutputStream(file);
		image.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** The anniversary pack downloaded (cards ran1-ran3 in its folder, listed in "ready"), and ready opened again. */
	File download() throws Exception {
		// commit writes synchronously, so the ready activity built below already sees all three
		// entries. The two D entries are the packs listed before download, and the S entry names
		// the pack whose cards sit in QsGreetings/anniversary.
		app.getSharedPreferences("imp", 0).edit()
				.putString("ready", "12=Dbirthday:rbd1-rbd16;13=Di_love_you:ril1-ril15;14=Sanniversary:ran1-ran3;?").commit();
		File folder = new File(Environment.getExternalStorageDirectory(), "QsGreetings/anniversary");
		folder.mkdirs();
		for (int n = 1; n <= 3; n++)
			card(new File(folder, "ran" + n + ".jpg"), 0xff000000 + n);
		// A fresh activity is needed so the list includes the new entry; the old one in screen is
		// discarded.
		screen = Robolectric.buildActivity(ready.class).setup().get();
		return folder;
	}

	@Test
	public void listsBundledAndDownloadedPacks() throws Exception {
		open();
		ListView list = screen.findViewById(R.id.listView1);
		assertEquals(2, list.getCount());
		download();
		openPack("anniversary");
		// One swipe from ran1 moves to ran2, so the pixel must be 0xff000002.
		swipe(-50);
		BitmapDrawable card = (BitmapDrawable) ((ImageView) pack.findViewById(R.id.rdbg)).getDrawable();
		assertEquals(0xff000002, card.getBitmap().getPixel(0, 0));
		// The bundled pack must show its first resource card again, not the bitmap left from the
		// downloaded pack.
		openPack("birthday");
		assertEquals(R.drawable.rbd1, shown());
	}

	@Test
	public void arrowsAndSwipeStepThroughCardsAndWrap() {
		open();
		openPack("i_love_you");
		assertEquals(R.drawable.ril1, shown());
		// Left from the first card wraps to the last, ril15, and right from there wraps back to
		// ril1.
		pack.findViewById(R.id.rdleft).performClick();
		assertEquals(R.drawable.ril15, shown());
		pack.findViewById(R.id.rdright).performClick();
		assertEquals(R.drawable.ril1, shown());
		swipe(-50);
		assertEquals(R.drawable.ril2, shown());
		swipe(50);
		assertEquals(R.drawable.ril1, shown());
		// Fourteen right clicks from ril1 reach ril15, and one more swipe wraps to ril1.
		for (int n = 1; n < 15; n++)
			pack.findViewById(R.id.rdright).performClick();
		assertEquals(R.drawable.ril15, shown());
		swipe(-50);
		assertEquals(R.drawable.ril1, shown());
	}

	void send(int choice) {
		// Item 0 is Facebook, 1 posts the card through greet and 2 opens the share chooser. Idling
		// the main looper lets the chosen action start its activity or dialog before anything is
		// checked.
		pack.findViewById(R.id.rdsnd).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choice);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void facebookStartsBirthdaysAppWithTheCardOrOffersInstall() {
		open();
		openPack("birthday");
		pack.findViewById(R.id.rdright).performClick();
		send(0);
		AlertDialog install = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Needs Application Birthday Wish free to post on Facebook friend's wall", shadowOf(install).getMessage().toString());

		ComponentName birthdays = birthdaysApp();
		send(0);
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(birthdays, started.getComponent());
		assertPosted(R.drawable.rbd2, started);
	}

	/** The birthdays app installed: its launcher activity registered with the host. */
	ComponentName birthdaysApp() {
		ComponentName birthdays = new ComponentName("com.norlador.birthdays", "com.norlador.bwr.Greetwsh");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Both the activity and a MAIN/LAUNCHER filter are registered so the package manager
		// resolves the app as installed.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(birthdays);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(birthdays, launcher);
		return birthdays;
	}

	void assertPosted(int drawable, Intent started) {
		// The card arrives as a file path in "loc". Matching the pixel at (5, 5) against the
		// decoded resource checks that the file holds the card shown.
		File card = new File(started.getStringExtra("loc"));
		assertTrue(card.isFile());
		assertEquals(BitmapFactory.decodeResource(app.getResources(), drawable).getPixel(5, 5),
				BitmapFactory.decodeFile(card.getPath()).getPixel(5, 5));
	}

	@Test
	public void facebookPostsTheShownCardAfterADownloadedOneWasShown() throws Exception {
		open();
		File folder = download();
		birthdaysApp();
		// A downloaded card is shown and dismissed first, so a later resource card must still be
		// written out as itself.
		openPack("anniversary");
		pack.dismiss();
		openPack("i_love_you");
		pack.findViewById(R.id.rdright).performClick();
		send(0);
		assertPosted(R.drawable.ril2, shadowOf(screen).getNextStartedActivity());
		pack.dismiss();
		openPack("anniversary");
		send(0);
		assertEquals(new File(folder, "ran1.jpg").getPath(), shadowOf(screen).getNextStartedActivity().getStringExtra("loc"));
	}

	/**
	 * Fits only the fourth birthday card. It checks for greet, readygreet "Drbd4" and the given
	 * ready flag, then builds greet and checks that cardbg shows rbd4.
	 */
	greet greetFrom(Intent intent, String ready) {
		assertEquals(greet.class.getName(), intent.getComponent().getClassName());
		assertEquals("Drbd4", intent.getStringExtra("readygreet"));
		assertEquals(ready, intent.getStringExtra("ready"));
		greet card = Robolectric.buildActivity(greet.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.rbd4, shadowOf(((ImageView) card.findViewById(R.id.cardbg)).getDrawable()).getCreatedFromResId());
		return card;
	}

	@Test
	public void postCardSendsTheCardFromGreetAndEditOpensItToEdit() throws Exception {
		open();
		openPack("birthday");
		for (int n = 1; n < 4; n++)
			pack.findViewById(R.id.rdright).performClick();
		pack.findViewById(R.id.rdedit).performClick();
		// Edit passes ready "false", and that greet must neither start an activity nor save a
		// card.
		greet edit = greetFrom(shadowOf(screen).getNextStartedActivity(), "false");
		assertNull(shadowOf(edit).getNextStartedActivity());
		assertEquals(0, GreetTest.saved().length);
		send(1);
		greet postcard = greetFrom(shadowOf(screen).getNextStartedActivity(), "true");
		GreetTest.assertShared(shadowOf(postcard).getNextStartedActivity());
	}

	@Test
	public void sendGreetingSharesTheCardImage() {
		open();
		openPack("birthday");
		send(2);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals("Send Greeting", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", share.getType());
		assertNotNull((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
