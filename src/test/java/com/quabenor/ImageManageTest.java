/*
 * Tests the banner module ImageManage under Robolectric. Each test serves a fresh copy of the
 * sample data from a StubServer and lets a GameHost call Init and run the main loop until the
 * loading threads end. It then drives StartShow and CloseBanner and reads the strip of views that
 * the module adds to the activity's content. Clicks are checked in two places: the intents the
 * activity recorded and the BannerClick.php hits the server lists. That is why each test needs the
 * server from setUp, which tearDown stops.
 */
package com.quabenor;

import static com.quabenor.GameHost.describe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kairogame.cn.android.main.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ImageManageTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;
    private GameHost game;

    @Before
    public void setUp() throws Exception {
        server = GameHost.serveSampleData(folder.getRoot());
        // Show_Type is static, so a value that an earlier test's Init set would carry into the
        // next test; 0 is what a missing config leaves, as the second test asserts.
        UnityPlayerActivity.Show_Type = 0;
        game = new GameHost();
    }

    @After
    public void tearDown() throws Exception {
        // Stops any rotation a test started before the server goes away; false is used because, as
        // the close test shows, it also stops the timer from adding banners.
        game.banners.CloseBanner(false);
        server.stop();
    }

    @Test
    public void initLoadsEachBannerOfTheConfig() throws Exception {
        game.init("1001", "7");
        // Game 1001's config gives Show_Type 2, and next() yields its banners in order, 320x50
        // then 300x50.
        assertEquals(2, UnityPlayerActivity.Show_Type);
        assertEquals("320x50", describe(game.next()));
        assertEquals("300x50", describe(game.next()));
    }

    @Test
    public void missingConfigLeavesTheDefaultBanner() throws Exception {
        game.init("2002", "7");
        assertEquals(0, UnityPlayerActivity.Show_Type);
        // With true as the last argument a banner is shown at once, with no loop run needed; here
        // the only banner is the 360x50 default.
        game.banners.StartShow(0, 0, false, true);
        assertEquals("360x50", describe(game.shown()));
        game.shown().performClick();
        // settle lets the click's threads and queued main-loop tasks finish before the started
        // service and the server's hits are read.
        GameHost.settle();
        assertEquals("大航海物语", shadowOf(game.activity).getNextStartedService().getStringExtra("DownName"));
        assertEquals(Arrays.asList("gameid=2002 channelid=7 type=apk name=大航海物语"), server.clicks);
    }

    @Test
    public void showNowLaysTheStripAtTheBottomForEachOrientation() throws Exception {
        game.init("1001", "7");
        // The strip's height is 50 dp in pixels, so at density 1.5 it is 75.
        int height = Math.round(50 * game.activity.getResources().getDisplayMetrics().density);
        // The third argument picks the layout: true gives a strip as wide as its banner, centred
        // at the bottom, and false, as below, a full-width one.
        game.banners.StartShow(0, 0, true, true);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) game.strip().getLayoutParams();
        assertEquals(FrameLayout.LayoutParams.WRAP_CONTENT, params.width);
        assertEquals(height, params.height);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER, params.gravity);
        assertEquals("320x50", describe(game.shown()));

        game.banners.StartShow(0, 0, false, true);
        params = (FrameLayout.LayoutParams) game.strip().getLayoutParams();
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(height, params.height);
        // After the second StartShow the strip still holds a single banner.
        assertEquals(1, game.strip().getChildCount());
    }

    @Test
    public void rotationShowsTheBannersInTurn() throws Exception {
        game.init("1001", "7");
        // At an interval of 100 the banners turn quickly; each pass waits until shown() is a
        // different ImageView, so three changes show the turn wrapping from the second banner back
        // to the first.
        game.banners.StartShow(0, 100, false, false);
        List<String> shown = new ArrayList<>();
        while (shown.size() < 3) {
            ImageView before = game.shown();
            GameHost.await(() -> game.shown() != before);
            shown.add(describe(game.shown()));
        }
        assertEquals(Arrays.asList("320x50", "300x50", "320x50"), shown);
    }

    @Test
    public void closeBannerEmptiesTheStripAndStopsTheTimerUnlessItStays() throws Exception {
        game.init("1001", "7");
        game.banners.StartShow(0, 200, false, false);
        // With an interval of 200 and false as the last argument, the banner comes from the timer
        // rather than at once, so the test waits for it.
        GameHost.await(() -> game.strip().getChildCount() == 1);
        // CloseBanner(true) empties the strip but keeps the timer, which puts a banner back on its
        // next tick.
        game.banners.CloseBanner(true);
        assertEquals(0, game.strip().getChildCount());
        GameHost.await(() -> game.strip().getChildCount() == 1);

        game.banners.CloseBanner(false);
        assertEquals(0, game.strip().getChildCount());
        // Half a second is more than two intervals, so a timer still running would have added a
        // banner by the idle below.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, game.strip().getChildCount());

        // This case closes while the rotation's first show is already queued on the main loop; the
        // idle after CloseBanner checks that the queued task adds no banner.
        game.banners.StartShow(0, 60000, false, false);
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(10);
        }
        game.banners.CloseBanner(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, game.strip().getChildCount());
    }

    @Test
    public void clickReportsThenStartsTheDownloadOrOpensThePage() throws Exception {
        game.init("1001", "7");
        // These are game 1001's first (apk) and second (web) banners; their views still answer
        // clicks after CloseBanner removed them.
        ImageView apk = game.next();
        ImageView web = game.next();
        // serveSampleData set url_Dir to this server's base address, and the config's links were
        // rewritten to it.
        String base = System.getProperty("url_Dir");

        apk.performClick();
        GameHost.settle();
        Intent service = shadowOf(game.activity).getNextStartedService();
        assertEquals(RegisterService.class.getName(), service.getComponent().getClassName());
        assertEquals("TennisStar", service.getStringExtra("DownName"));
        assertEquals(base + "TennisStar.apk", service.getStringExtra("DownURL"));
        // An apk banner only starts RegisterService with the name and address; no activity is
        // opened.
        assertNull(shadowOf(game.activity).getNextStartedActivity());

        web.performClick();
        GameHost.settle();
        Intent page = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(base + "club.html", page.getDataString());
        // A web banner only opens its page with ACTION_VIEW; no service is started.
        assertNull(shadowOf(game.activity).getNextStartedService());

        // Each click is reported to BannerClick.php, and the hits appear in the order of the
        // clicks.
        assertEquals(Arrays.asList("gameid=1001 channelid=7 type=apk name=TennisStar",
                "gameid=1001 channelid=7 type=web name=TennisClub"), server.clicks);
    }
}
