package com.prirolio.kpop.kpopringtonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The Bells screen (Audio260622) opened as the launcher opens it, with the player service bound
 * and the playlist manager, player and ringtone service run on the intents the screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio260622Test {

    private static final String P = "com.prirolio.kpop.kpopringtonesoffline.";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audio260622> controller;
    private Audio260622 screen;

    @Before
    public void setUp() {
        // Every track lasts 90 s (the host's part: ShadowMediaPlayer needs MediaInfo).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        Audio260622_PlaylistManager.setCurrentPlaylist(null);
        AudioService.managerPlaylist = null;
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), new ServiceBinder<>(service));
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Opens the screen with the intent the launcher sends, and runs what it starts. */
    private void open(Intent intent) {
        controller = Robolectric.buildActivity(Audio260622.class, intent).setup();
        screen = controller.get();
        runStarted();
    }

    private void open() {
        open(new Intent().setClassName(app, P + "Audio260622"));
    }

    /** Runs the services the screen started (and those they start) until none is left. */
    private void runStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(P + "Audio260622_PlaylistManager"))
                Robolectric.buildService(Audio260622_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            else if (name.equals(P + "SetRingtoneService"))
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            else if (name.equals(P + "AudioService"))
                service.onStartCommand(intent, 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(position);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        runStarted();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        runStarted();
    }

    @Test
    public void opensWithTheTitleTheExpandedTracksAndTheControls() {
        open();
        assertEquals("Bells", screen.getTitle().toString());
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Bell 1", text(row(0), R.id.row_title));
        assertEquals("A ringing bell, 1", text(row(0), R.id.row_description));
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(PlaylistStatus.SAVED, Audio260622_PlaylistManager.getStatus(screen));
        // The refresh action expands the playlist again.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals(P + "Audio260622.PlaylistManager.action.EXPAND", expand.getAction());
        runStarted();
        assertEquals(5, list().getAdapter().getItemCount());
    }
}
