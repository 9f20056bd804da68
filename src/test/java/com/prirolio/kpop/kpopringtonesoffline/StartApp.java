/*
 * A single test drives the app end to end: start builds the launcher activity, show settles the
 * main looper, prints the visible text and renders the decor view to a PNG, and find locates the
 * entry to tap by a depth-first search. After the tap, the started intent is turned back into a
 * class and built, with the service binding registered first because the opened activity is
 * created inside setup. runStartedIntentServices then drains the started-service queue before the
 * second screenshot, so the screen is drawn after those services have run.
 */
package com.prirolio.kpop.kpopringtonesoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Starts the app in its host here, Robolectric: opens the launcher activity as Android's launcher
 * does, prints the texts on screen and writes target/launcher.png; given -Dscreen=TITLE, taps that
 * title and does the same for the screen it opens (target/screen.png). It does the host's part
 * that Robolectric leaves out: it binds the player and runs the playlist manager a screen starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The package manager's launch intent is used, so MainActivity receives the same intent a
        // launcher tap would send.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs the lifecycle through resume and makes the window visible, so the view tree
        // is laid out before show measures and draws it.
        Activity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        show(launcher, "target/launcher.png");
        String screen = System.getProperty("screen");
        // With no property, or an empty one, only the launcher screenshot is made.
        if (screen == null || screen.isEmpty())
            return;
        // The match is on the whole text, so "Alarm" does not find "Alarms"; the first match in
        // depth-first order wins.
        View row = find(launcher.getWindow().getDecorView(), screen);
        if (row == null)
            throw new IllegalArgumentException("no entry titled " + screen);
        // The matching TextView must be a direct child of the AdapterView; a title nested inside a
        // row layout makes this cast throw ClassCastException.
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        // The position is passed as the id too, so the item listener sees id equal to position.
        list.performItemClick(row, position, position);
        // The tap must start an activity with an explicit component, whose class name is loaded
        // below.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The host's part: a bound AudioService hands its binder to the screen, as Android does.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService for this component then receives the service's binder; this has to
        // happen before the screen's setup below, where the binding is made.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(launcher, AudioService.class), service.onBind(null));
        // The original intent is passed on, so its extras reach the opened screen.
        Activity opened = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName(), true, getClass().getClassLoader())
                        .asSubclass(Activity.class), intent).setup().get();
        // Runs after setup, because the services are started while the screen is created.
        runStartedIntentServices();
        show(opened, "target/screen.png");
    }

    /** The host's part: runs the intent services (the playlist managers) the screen started. */
    private static void runStartedIntentServices() throws Exception {
        // Work posted during setup runs first, so services it starts are in the queue before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // The queue is read again on each pass, so services started by a handled service are also
        // run.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> type = Class.forName(started.getComponent().getClassName());
            // Entries that are not IntentServices are skipped; they have already been taken off
            // the queue.
            if (!IntentService.class.isAssignableFrom(type))
                continue;
            // getDeclaredMethod finds only a method declared on the class itself, so a service
            // inheriting onHandleIntent throws NoSuchMethodException; setAccessible is needed
            // because the method is protected.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            // The service is only created, then handled directly and synchronously on the test
            // thread rather than on a worker thread.
            handle.invoke(Robolectric.buildService(type.asSubclass(IntentService.class), started).create().get(), started);
            // Results the service posted to the main thread are applied before the next service
            // runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void show(Activity activity, String png) throws IOException {
        // Pending UI posts land before the text is read and the view is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getTitle());
        View decor = activity.getWindow().getDecorView();
        print(decor);
        // The bitmap takes the decor's laid-out size; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    private static void print(View view) {
        // Invisible or gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // TextViews with empty text print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }

    private static View find(View view, String text) {
        // Unlike print, this ignores visibility, so a hidden view can match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
