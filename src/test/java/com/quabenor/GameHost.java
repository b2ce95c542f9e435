package com.quabenor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import kairogame.cn.android.main.UnityPlayerActivity;

import org.robolectric.Robolectric;

import stub.StubServer;

/** Does the Unity game's part under Robolectric: its activity, the ImageManage it calls, and the main loop. */
class GameHost {
    final UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    final ImageManage banners = new ImageManage();

    /** Serves stubs/data from a copy in folder, on a free port that the configs and both address settings name. */
    static StubServer serveSampleData(File folder) throws IOException {
        StubServer server = new StubServer(folder, 0);
        String base = "http://127.0.0.1:" + server.port() + "/";
        for (File file : new File("stubs/data").listFiles()) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            if (file.getName().endsWith(".json")) {
                bytes = new String(bytes, StandardCharsets.UTF_8).replace("http://127.0.0.1:8080/", base)
                        .getBytes(StandardCharsets.UTF_8);
            }
            Files.write(new File(folder, file.getName()).toPath(), bytes);
        }
        System.setProperty("url_Dir", base);
        System.setProperty("PHP_Url", base + "BannerClick.php?");
        return server;
    }

    /** Init, then the main loop until its thread and the image loads it started are done. */
    void init(String gameId, String channelId) throws InterruptedException {
        banners.Init(activity, gameId, channelId);
        settle();
    }

    /** Runs the main loop until the module's own threads (named Thread-N) have ended. */
    static void settle() throws InterruptedException {
        for (boolean waited = true; waited; ) {
            waited = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread != Thread.currentThread() && thread.getName().startsWith("Thread-") && thread.isAlive()) {
                    thread.join(10000);
                    if (thread.isAlive()) {
                        throw new AssertionError(thread + " is still running");
                    }
                    waited = true;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main loop until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        for (shadowOf(Looper.getMainLooper()).idle(); !condition.getAsBoolean(); shadowOf(Looper.getMainLooper()).idle()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    FrameLayout strip() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (FrameLayout) content.getChildAt(content.getChildCount() - 1);
    }

    ImageView shown() {
        return (ImageView) strip().getChildAt(0);
    }

    /** Lets the rotation show the next banner, then stops it. */
    ImageView next() throws InterruptedException {
        banners.StartShow(0, 60000, false, false);
        await(() -> strip().getChildCount() > 0);
        ImageView banner = shown();
        banners.CloseBanner(false);
        return banner;
    }

    static String describe(ImageView banner) {
        Bitmap bitmap = ((BitmapDrawable) banner.getDrawable()).getBitmap();
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    /** The download notification as "title: text", or null when there is none. */
    static String notification(Context context) {
        List<Notification> all = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        return all.isEmpty() ? null : all.get(0).extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT);
    }
}
