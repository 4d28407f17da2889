/*
 * Robolectric tests of greet with native graphics, so bitmaps carry real pixels that can be
 * compared. Each test reaches greet the way a user does. MainScreen is launched, which seeds the
 * pack lists in "imp", and the intent its start button records is used to build greet. pick drives
 * the two dialogs of one choice, and find searches a view tree for the dialog's content.
 */
package com.norlador.greet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norlador.greetingspro.R;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GreetTest {
	Application app = RuntimeEnvironment.getApplication();
	greet screen;

	/**
	 * The looper is idled after setup so anything greet posts while it is created has already run.
	 */
	greet startFromMainScreen() {
		MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
		main.findViewById(R.id.start).performClick();
		Intent start = shadowOf(main).getNextStartedActivity();
		screen = Robolectric.buildActivity(greet.class, start).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	ViewGroup card() {
		return screen.findViewById(R.id.card);
	}

	/** Picks a pack by its place in the list, then an image by its place in the pack. */
	void pick(int button, int pack, int image) {
		screen.findViewById(button).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(pack);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog images = ShadowDialog.getLatestDialog();
		// The image dialog's content is a ScrollView holding one LinearLayout of thumbnails. Its
		// children line up with the pack's images, starting from the first number.
		ViewGroup list = (ViewGroup) find(images.getWindow().getDecorView(), ScrollView.class).getChildAt(0);
		list.getChildAt(image).performClick();
		assertFalse(images.isShowing());
	}

	/**
	 * Depth-first search, the given view included, that returns the first view of the type or
	 * null.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Returns the top-left pixel of the decoded drawable.
	 */
	int colour(int drawable) {
		return BitmapFactory.decodeResource(app.getResources(), drawable).getPixel(0, 0);
	}

	@Test
	public void backgroundFromBundledAndDownloadedPacks() throws Exception {
		startFromMainScreen();
		ImageView background = screen.findViewById(R.id.cardbg);
		// Pack 1 of the seeded list is Dbirthday bbd1-bbd10, so image 2 is the third one, bbd3.
		pick(R.id.background, 1, 2);
		assertEquals(R.drawable.bbd3, shadowOf(background.getDrawable()).getCreatedFromResId());

		// ban1 and ban2 get colours 0xff000001 and 0xff000002, so a single pixel shows which file
		// was decoded.
		File folder = new File(Environment.getExternalStorageDirectory(), "QsGreetings/anniversary");
		folder.mkdirs();
		for (int n = 1; n <= 2; n++)
			ReadyTest.card(new File(folder, "ban" + n + ".jpg"), 0xff000000 + n);
		// Replacing bgg makes pack 1 the S pack, whose images are read from this folder; image 1
		// is ban2.jpg.
		app.getSharedPreferences("imp", 0).edit()
				.putString("bgg", "11=Dbas:bba1-bba3;14=Sanniversary:ban1-ban2;?").commit();
		pick(R.id.background, 1, 1);
		assertEquals(0xff000002, ((BitmapDrawable) background.getDrawable()).getBitmap().getPixel(0, 0));
	}

	@Test
	public void clipartAndTextArePlacedAndDragged() {
		startFromMainScreen();
		// Pack 2 of the clip list starts at cil1. The card then holds its background at index 0
		// and the new clipart at index 1.
		pick(R.id.clipart, 2, 0);
		assertEquals(2, card().getChildCount());
		ImageView clipart = (ImageView) card().getChildAt(1);
		assertEquals(R.drawable.cil1, shadowOf(clipart.getDrawable()).getCreatedFromResId());
		Host.drag(clipart, 50, 30);
		// Margins start at 0, so the drag leaves exactly 50 and 30.
		assertEquals(50, ((RelativeLayout.LayoutParams) clipart.getLayoutParams()).leftMargin);
		assertEquals(30, ((RelativeLayout.LayoutParams) clipart.getLayoutParams()).topMargin);

		screen.findViewById(R.id.text).performClick();
		AlertDialog words = (AlertDialog) ShadowDialog.getLatestDialog();
		find(words.getWindow().getDecorView(), EditText.class).setText("Happy Birthday");
		words.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TextView text = (TextView) card().getChildAt(2);
		assertEquals("Happy Birthday", text.getText().toString());
		// The left margin ends at -5; only the top margin is checked.
		Host.drag(text, -5, 70);
		assertEquals(70, ((RelativeLayout.LayoutParams) text.getLayoutParams()).topMargin);
	}

	@Test
	public void emptyTextPlacesNothing() {
		startFromMainScreen();
		screen.findViewById(R.id.text).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Only the background view stays on the card.
		assertEquals(1, card().getChildCount());
	}

	static File[] saved() {
		// listFiles returns null when the folder is missing, and that counts as no saved cards.
		File[] cards = new File(Environment.getExternalStorageDirectory(), "QsGreetings/My Greetings").listFiles();
		return cards == null ? new File[0] : cards;
	}

	static void assertShared(Intent chooser) throws Exception {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send Greeting", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(1, saved().length);
		byte[] head = new byte[3];
		try (FileInputStream in = new FileInputStream(saved()[0])) {
			in.read(head);
		}
		// A JPEG file starts with the bytes FF D8 FF.
		assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff}, head);
	}

	@Test
	public void sendSavesTheCardAsJpegAndShares() throws Exception {
		startFromMainScreen();
		pick(R.id.background, 0, 0);
		screen.findViewById(R.id.send).performClick();
		assertShared(shadowOf(screen).getNextStartedActivity());
		int shown = BitmapFactory.decodeFile(saved()[0].getPath()).getPixel(2, 2);
		// Masking with 0xf0f0f0 drops alpha and the low four bits of each colour, which allows for
		// JPEG loss.
		assertEquals(colour(R.drawable.bba1) & 0xf0f0f0, shown & 0xf0f0f0);
	}
}
