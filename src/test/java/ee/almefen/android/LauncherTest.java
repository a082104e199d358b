/*
 * Starts the app the way the home screen would: it resolves the package's launch intent, builds
 * whatever activity that intent names, and checks that the result is the intro screen with a
 * five-page pager and five indicator dots. The backend helper runs first, so the launched screen
 * has a server to talk to.
 */
package ee.almefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the launcher entry of the manifest opens the five-page intro. The README's start command runs it. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@Test
	public void launcherEntryShowsTheFivePageIntro() throws Exception {
		Screen.backend();
		Context context = RuntimeEnvironment.getApplication();
		// This intent is resolved from the manifest's launcher entry; it is null when no entry
		// exists, which the next assert reports.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertNotNull(launch);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// The condition already holds, so this is only the settle step the screen tests run after
		// each action, not a wait on a result.
		Screen.waitFor(() -> true);

		assertEquals(IntroActivity.class, activity.getClass());
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		assertEquals(5, pager.getAdapter().getCount());
		// The indicator row holds one child per page, so its count must match the adapter's count.
		assertEquals(5, ((LinearLayout) activity.findViewById(R.id.rl_circle)).getChildCount());
		System.out.println(Screen.text(activity));
	}
}
