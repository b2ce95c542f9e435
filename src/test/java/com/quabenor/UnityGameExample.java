/*
 * Runs the game's whole banner path once and prints what happens, for a person to read; it asserts
 * nothing. The steps are Init with the gameId and channelId properties, a banner shown at once,
 * and a rotation every 500 ms whose next two banners are clicked. Then the recorded pages are
 * printed and each started service is run by hand, so that its toasts, notification and install
 * intent print as they happen. It starts no server and sets no addresses, so the url_Dir and
 * PHP_Url properties must name a server that is already running.
 */
package com.quabenor;

import static com.quabenor.GameHost.describe;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;

import kairogame.cn.android.main.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The Unity game's part, under Robolectric, against the stub server; not in the default test run.
 * mvn -B test -Dtest=UnityGameExample -DgameId=.. -DchannelId=.. -Durl_Dir=.. -DPHP_Url=.. (see README.md)
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void playTheGamesPart() throws Exception {
        GameHost game = new GameHost();
        // gameId and channelId come from -D options on the command line.
        game.init(System.getProperty("gameId"), System.getProperty("channelId"));
        System.out.println("== banners loaded; UnityPlayerActivity.Show_Type = " + UnityPlayerActivity.Show_Type);

        game.banners.StartShow(0, 0, false, true);
        System.out.println("== shown at once: banner " + describe(game.shown()));

        game.banners.StartShow(0, 500, false, false);
        // Each of the two turns waits until the rotation has replaced the shown view, then clicks
        // the new one.
        for (int clicked = 0; clicked < 2; clicked++) {
            ImageView before = game.shown();
            GameHost.await(() -> game.shown() != before);
            System.out.println("== rotated to banner " + describe(game.shown()) + "; clicking it");
            game.shown().performClick();
        }
        GameHost.settle();

        // Prints every page opened by a web banner's click, until no started activity is left.
        for (Intent intent; (intent = shadowOf(game.activity).getNextStartedActivity()) != null; ) {
            System.out.println("== web click: " + intent.getAction() + " " + intent.getData());
        }
        // Storage is marked mounted just before the services run, since RegisterService refuses
        // without it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (Intent intent; (intent = shadowOf(game.activity).getNextStartedService()) != null; ) {
            System.out.println("== apk click: starting RegisterService for " + intent.getStringExtra("DownName")
                    + " from " + intent.getStringExtra("DownURL"));
            // The service is created and its command run directly, as in RegisterServiceTest, so
            // that the loop below can step the main loop one task at a time.
            Robolectric.buildService(RegisterService.class, intent).create().get().onStartCommand(intent, 0, 1);
            Intent install = null;
            // Runs one main-loop task at a time and prints toast or notification changes after
            // each. It stops once an install activity appears on the application or 10 seconds
            // pass; the download thread works meanwhile, so an idle loop just sleeps.
            for (long deadline = System.currentTimeMillis() + 10000; install == null && System.currentTimeMillis() < deadline; ) {
                if (shadowOf(Looper.getMainLooper()).isIdle()) {
                    Thread.sleep(5);
                } else {
                    shadowOf(Looper.getMainLooper()).runOneTask();
                    printChanges(game);
                }
                install = shadowOf(game.activity.getApplication()).getNextStartedActivity();
            }
            // settle waits for the download thread to end, so the file size and final state
            // printed next are complete.
            GameHost.settle();
            printChanges(game);
            File apk = new File(Environment.getExternalStorageDirectory(), "ZhangSanDownload/" + intent.getStringExtra("DownName") + ".apk");
            System.out.println("== downloaded: " + apk + " (" + apk.length() + " bytes)");
            System.out.println("== install: " + (install == null ? "none" : install.getAction() + " " + install.getData() + " " + install.getType()));
        }

        game.banners.CloseBanner(false);
        System.out.println("== CloseBanner: " + game.strip().getChildCount() + " banner(s) in the strip");
    }

    /**
     * The last state printed, so printChanges prints only when the toast or the notification text
     * differs.
     */
    private String seen = "";

    /** Prints the latest toast and the download notification when either has changed. */
    private void printChanges(GameHost game) {
        String now = "toast: " + ShadowToast.getTextOfLatestToast() + " | notification " + GameHost.notification(game.activity);
        if (!now.equals(seen)) {
            System.out.println("== " + (seen = now));
        }
    }
}
