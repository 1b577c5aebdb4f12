/*
 * Robolectric tests that register an ad screen for SaveActivity, start it, and check the resulting
 * views and log lines. start puts the screen into AppScreenVO.SCREENS under the activity's class
 * name before building the activity, then idles the main looper; assertBannerContainer checks the
 * banner's holder, find walks the view tree, and logged searches ShadowLog by tag and exact
 * message.
 */
package com.garvelia.adnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.garvelia.ads.data.vo.AppScreenVO;
import com.garvelia.ads.data.vo.OptionVO;
import com.revmob.ads.banner.RevMobBanner;

import org.eltenix.filebox.dloader.R;
import org.eltenix.filebox.dloader.SaveActivity;
import org.eltenix.filebox.dloader.TestSupport;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdPluginTest {
    @After
    public void tearDown() {
        // AppScreenVO.SCREENS is static, so what a test puts there outlives it unless cleared;
        // TestSupport.reset runs after every test.
        TestSupport.reset();
    }

    /** Appodeal plug-in: its banner layout in the 50dp container over the content, interstitial intro. */
    @Test
    public void appodealShowsBannerAndIntro() {
        Activity activity = start(new AppScreenVO()
                .setOption(AppodealAdNetwork.CODE, AppScreenVO.NETWORK, new OptionVO().put("appodeal_app_key", "key"))
                .setOption(AppodealAdNetwork.CODE, AppScreenVO.BANNER, new OptionVO())
                .setOption(AppodealAdNetwork.CODE, AppScreenVO.INTRO,
                        new OptionVO().put("appodeal_intro_type", "interstitial")));
        View banner = activity.findViewById(R.id.appodealBannerView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The container is taken two parents above the banner view here but one parent above in
        // the next test, following each plug-in's layout.
        assertBannerContainer(activity, (View) banner.getParent().getParent());
        assertTrue(logged("Appodeal", "show interstitial"));
    }

    /** RevMob plug-in: banner, fullscreen intro, popup exit ad that holds the first back press. */
    @Test
    public void revMobShowsBannerIntroAndExit() {
        Activity activity = start(new AppScreenVO()
                .setOption(RevMobAdNetwork.CODE, AppScreenVO.BANNER, new OptionVO())
                .setOption(RevMobAdNetwork.CODE, AppScreenVO.INTRO, new OptionVO().put("revmob_intro_type", "fullscreen"))
                .setOption(RevMobAdNetwork.CODE, AppScreenVO.EXIT, new OptionVO().put("revmob_exit_type", "popup")));
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Found by class, searching the content tree depth-first.
        View banner = find(content, RevMobBanner.class);
        assertBannerContainer(activity, (View) banner.getParent());
        assertTrue(logged("RevMob", "show fullscreen"));

        // The user taps the intro away; the exit ad loads then.
        content.getChildAt(content.getChildCount() - 1).performClick();
        // The tap above treats the last child of the content view as the intro; idling then runs
        // the work it posted before the back press.
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        // The first back press shows the popup and keeps the activity; only the second finishes
        // it.
        assertFalse(activity.isFinishing());
        assertTrue(logged("RevMob", "show popup"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static Activity start(AppScreenVO screen) {
        AppScreenVO.SCREENS.put(SaveActivity.class.getName(), screen);
        // setup() drives the activity through create, start and resume, and the idle runs what the
        // plug-ins posted meanwhile.
        Activity activity = Robolectric.buildActivity(SaveActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void assertBannerContainer(Activity activity, View container) {
        assertEquals(android.R.id.content, ((View) container.getParent()).getId());
        // 50dp rounded to pixels, e.g. 75 at density 1.5.
        assertEquals(Math.round(50 * activity.getResources().getDisplayMetrics().density),
                container.getLayoutParams().height);
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        // Pre-order, first match wins; a view that is not a ViewGroup ends the loop at once and
        // yields null unless it matched.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }
}
