package torvinor.apk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.meter.FakeMeter;
import stubs.webservice.AccountWebService;

/**
 * The app's start in its host: Robolectric plays the launcher and the window system.
 * It starts the stand-ins the app talks to (the account web service, a meter with a few records),
 * launches the app, draws its window into target/screen.png and prints the texts on screen.
 * Run it with the README's start command; the normal test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Started before launch so the app finds the service at the URL from its own resources.
		AccountWebService.fromUrl(RuntimeEnvironment.getApplication().getString(R.string.web_service_soap_url)).start();
		new FakeMeter("1234").birthday(1, "1962/4/18")
				.record(0, 128, 82, 72, 180, 240, "2026/12/10 07:45:00")
				.record(0, 135, 88, 68, 205, 262, "2026/12/11 21:10:00")
				.record(0, 122, 79, 75, 170, 230, "2026/12/12 08:05:00").install();
		Activity activity = TestApp.launch();

		View root = activity.getWindow().getDecorView();
		// createBitmap needs a non-zero size, so the window must already be laid out when launch
		// returns.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory of the test run.
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen " + root.getWidth() + "x" + root.getHeight() + " drawn to " + png.getAbsolutePath());
		printTexts(root);
	}

	private static void printTexts(View view) {
		// isShown is false when the view or any ancestor is hidden, so that whole subtree is
		// skipped.
		if (!view.isShown())
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			Rect r = new Rect();
			// Prints what is drawn, such as masked password text, instead of the stored text.
			if (((TextView) view).getTransformationMethod() != null)
				text = ((TextView) view).getTransformationMethod().getTransformation(text, view);
			// Empty texts and views that lie completely off screen are not printed.
			if (text != null && text.length() > 0 && view.getGlobalVisibleRect(r))
				System.out.println("  [" + r.left + "," + r.top + "] " + text);
		}
		// Depth first, children in index order.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
