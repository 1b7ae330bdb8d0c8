/*
 * Launches MainActivity with fresh preferences and checks that the main page fragment is added,
 * with its welcome layout shown and its normal layout hidden.
 */
package torvinor.apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void firstStartShowsWelcome() {
		MainActivity activity = TestApp.launch();
		assertNotNull(activity.getFragmentManager().findFragmentByTag(BP01Main.NAME));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlBP01Main_Welcome).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.rlBP01Main_Normal).getVisibility());
	}
}
