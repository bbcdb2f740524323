package com.weldemex.eslive.athena.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.weldemex.kuozhi.v3.plugin.appview.AthenaLivePlayerAction;
import com.weldemex.stub.v1.V1LiveServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: the v1 stand-in server and a room opened the way the host app opens it. */
class V1Room {
    final V1LiveServer server = new V1LiveServer();
    ActivityController<AthenaLivePlayerActivity> controller;
    AthenaLivePlayerActivity activity;

    V1Room() throws InterruptedException {
        this(0);
    }

    V1Room(int port) throws InterruptedException {
        server.addClient("student-ticket", "2", "小明", "student");
        server.start(port);
    }

    /** The host's part: AthenaLivePlayerAction.startLive; returns the intent it started. */
    Intent startLive(String title) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        HashMap<String, String> ticket = new HashMap<>();
        ticket.put("httpUrl", server.httpUrl());
        ticket.put("token", "student-ticket");
        ticket.put("role", "student");
        ticket.put("nickname", "小明");
        new AthenaLivePlayerAction(host).startLive(ticket, title, false);
        return shadowOf(host).getNextStartedActivity();
    }

    AthenaLivePlayerActivity open(Intent intent) {
        controller = Robolectric.buildActivity(AthenaLivePlayerActivity.class, intent).setup();
        activity = controller.get();
        try { // the system's part, which Robolectric leaves out: the manifest's screen orientation
            activity.setRequestedOrientation(activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return activity;
    }

    /** Opens the room and waits until it joined and the chat is there. */
    AthenaLivePlayerActivity open() {
        return openJoined(startLive("第一课"));
    }

    /** Opens the room from the intent and waits until it joined (its room state shown) and the chat is there. */
    AthenaLivePlayerActivity openJoined(Intent intent) {
        open(intent);
        // one wait a step (connected: the chat is there; the join sent; the room state shown), so a timeout names it
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("im_container") != null
                && activity.getSupportFragmentManager().findFragmentByTag("im_container").getView() != null);
        waitUntil(() -> server.received().stream().anyMatch(f -> f.contains(V1LiveServer.JOIN)));
        waitUntil(() -> V1Room.<Boolean>field(activity, "isJoinInLiveRoom"));
        settle();
        return activity;
    }

    void teacher(String type, String data) {
        server.teacher(type, JsonParser.parseString(data).getAsJsonObject());
    }

    void waitUntil(BooleanSupplier condition) {
        long end = System.nanoTime() + 15_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) fail("timed out");
            idle(20);
        }
    }

    /** Lets what is on the way (server frames, HTTP answers) arrive. */
    void settle() {
        for (int i = 0; i < 10; i++) idle(20);
    }

    /** Runs the main looper with its clock going on (frames of shown dialogs included), then sleeps. */
    private static void idle(long sleepMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(sleepMs));
        try {
            Thread.sleep(sleepMs);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the window shows. */
    Bitmap screenshot() {
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        return shot;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    int visibility(int id) {
        View view = activity.findViewById(id);
        return view.getVisibility();
    }

    void stop() {
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        server.stop();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }
}
