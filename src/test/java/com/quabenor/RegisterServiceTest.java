/*
 * Tests RegisterService, the download service that apk banners start. Each test serves the sample
 * data, marks external storage as mounted and starts the service through start(). It then runs
 * settle until the download thread ends and checks the saved file, the install intent, the latest
 * toast and the notification.
 */
package com.quabenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;
    private String base;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = GameHost.serveSampleData(folder.getRoot());
        base = System.getProperty("url_Dir");
        app = RuntimeEnvironment.getApplication();
        // Storage must read as mounted, or the service only shows a toast and refuses, as the last
        // test shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private Intent intent(String name, String url) {
        return new Intent(app, RegisterService.class).putExtra("DownName", name).putExtra("DownURL", url);
    }

    /** Starts the service without running the main loop, which a ServiceController would. */
    private RegisterService start(Intent intent) {
        RegisterService service = Robolectric.buildService(RegisterService.class, intent).create().get();
        // startId 1 here; the first test calls onStartCommand again with 2 to send a second start
        // for the same download.
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    private File downloads() {
        return new File(Environment.getExternalStorageDirectory(), "ZhangSanDownload");
    }

    private void assertInstalls(String fileName) {
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed to the installer as a content URI under the file provider's download
        // path, with read permission granted.
        assertEquals("content://com.kairogame.android.tennis.fileprovider/download/" + fileName, install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void downloadSavesAndInstallsTheApkWhichIsThenInstalledAtOnce() throws Exception {
        Intent intent = intent("TennisStar", base + "TennisStar.apk");
        // A second start for the same name arrives before the download thread or the loop has run;
        // the toast checked next still says it is downloading.
        start(intent).onStartCommand(intent, 0, 2);
        assertEquals("正在下载中。。。TennisStar", ShadowToast.getTextOfLatestToast());
        GameHost.settle();

        File apk = new File(downloads(), "TennisStar.apk");
        // The saved file must match the served APK byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/TennisStar.apk").toPath()), Files.readAllBytes(apk.toPath()));
        assertInstalls("TennisStar.apk");
        assertEquals("下载成功   TennisStar", ShadowToast.getTextOfLatestToast());
        assertEquals("TennisStar: 下载完成", GameHost.notification(app));

        // Deleting the server's copy means a later download could not succeed, so the install
        // below can only come from the file already saved.
        assertTrue(new File(folder.getRoot(), "TennisStar.apk").delete());
        start(intent);
        assertInstalls("TennisStar.apk");
        assertEquals("开始安装   TennisStar.apk", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadSaysSoAndLeavesNoFile() throws Exception {
        // missing.apk is not in the served folder, so the server answers 404 and the download
        // fails.
        start(intent("Broken", base + "missing.apk"));
        GameHost.settle();
        assertEquals("下载失败   Broken", ShadowToast.getTextOfLatestToast());
        assertEquals("Broken: 下载出现问题", GameHost.notification(app));
        // No file is left under the APK's name after the failure.
        assertFalse(new File(downloads(), "Broken.apk").exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void refusesWithoutStorageOrWithANameOutsideTheFolder() throws Exception {
        // A name with ../ would put the file outside the download folder; the service shows
        // nothing for it: no file, notification or toast.
        start(intent("../Escape", base + "TennisStar.apk"));
        GameHost.settle();
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Escape.apk").exists());
        assertNull(GameHost.notification(app));
        assertNull(ShadowToast.getTextOfLatestToast());

        // Without mounted storage the service shows only a toast and neither downloads nor
        // installs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        start(intent("TennisStar", base + "TennisStar.apk"));
        assertEquals("没有装载SD卡", ShadowToast.getTextOfLatestToast());
        assertNull(GameHost.notification(app));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
