/*
 * Decides when to ask the user to rate the app and shows that prompt. Each checkAppRating call
 * counts a launch in shared preferences until the user has chosen to rate. The dialog appears on
 * every fifth launch once at least ten downloads have finished with a success rate of 90 percent
 * or more. Choosing to rate opens the market page and stores the flag that stops all further
 * counting.
 */
package org.eltenix.filebox.dloader.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.eltenix.filebox.dloader.R;

public class RatingUtils {
    private static final String PREFERENCE_LAUNCH_COUNT = "Rating_LaunchCount";
    private static final String PREFERENCE_DO_NOT_SHOW = "Rating_DoNotShow2";

    private static final int BUG_USER_EVERY_X_LAUNCHES = 5;
    private static final int DOWNLOAD_SUCCESS_RATIO = 90;
    private static final int DOWNLOAD_COUNT = 10;

    public static void checkAppRating(final Activity activity, int finishedCount,
                                      int successCount) {
        SharedPreferences preferences = activity.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        boolean doNotShow = preferences.getBoolean(PREFERENCE_DO_NOT_SHOW, false);
        if (!doNotShow) {
            final SharedPreferences.Editor editor = preferences.edit();
            // The counter is written through the editor and saved by the commit at the end of this
            // method, whether or not the dialog shows.
            long launchCount = preferences.getLong(PREFERENCE_LAUNCH_COUNT, 0);
            launchCount++;
            editor.putLong(PREFERENCE_LAUNCH_COUNT, launchCount);

            boolean hasDownloads = finishedCount >= DOWNLOAD_COUNT;

            boolean hasSuccessDownloads = false;
            if (hasDownloads) {
                // This is an integer percentage: 9 of 10 gives 90 and passes, while 17 of 19 gives
                // 89 and fails. hasDownloads keeps finishedCount at 10 or more, so there is no
                // division by zero.
                hasSuccessDownloads = successCount * 100 / finishedCount >= DOWNLOAD_SUCCESS_RATIO;
            }

            // Launches 5, 10, 15 and so on qualify, while launch 7 does not.
            boolean isLaunchInterval = launchCount % BUG_USER_EVERY_X_LAUNCHES == 0;

            if (hasSuccessDownloads &&
                    isLaunchInterval) {
                showRateDialog(activity, editor);
            }

            editor.commit();
        }
    }

    public static void showRateDialog(final Activity activity, final SharedPreferences.Editor editor) {
        Runnable runOk = new Runnable() {

            @Override
            public void run() {
                // save app rate
                activity.startActivity(IntentUtils.createRatingActivityIntent(activity, Constants.APP_PACKAGE));

                // The flag is stored only from this button; the later button has no action, so
                // counting continues and the dialog can return five launches later.
                editor.putBoolean(PREFERENCE_DO_NOT_SHOW, true);
                editor.commit();
            }
        };

        SystemUtils.showAlertDialogWtihRunnable(activity, R.string.dialog_title_rating,
                R.string.dialog_text_rating, R.string.button_rate_now, runOk,
                R.string.button_rate_later, null);
    }
}
