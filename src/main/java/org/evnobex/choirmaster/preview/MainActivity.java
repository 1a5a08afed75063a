/*
 * The app's start and main screen. It binds PlaybackService (creating it when needed), follows it
 * through the service's listener and asks it to load the songs when they are not loaded yet. The
 * screen is built in code, styled with AppUi, in a scroll view; refresh brings every view in line
 * with the service after each state change.
 */
package org.evnobex.choirmaster.preview;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class MainActivity extends Activity {
    /**
     * Null until the binding arrives and again after the activity goes; every control checks it.
     */
    private PlaybackService service;
    private LinearLayout screen;
    private TextView status;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((PlaybackService.LocalBinder) binder).service();
            // notifyState runs the listener on the main thread, so the screen follows each change.
            service.listener = MainActivity.this::refresh;
            if (!service.libraryReady) service.loadLibrary();
            refresh();
        }
        @Override public void onServiceDisconnected(ComponentName name) { service = null; }
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        int pad = AppUi.dp(this, 12);
        screen.setPadding(pad, pad, pad, pad);
        status = new TextView(this);
        status.setTextColor(AppUi.INK);
        status.setTextSize(16);
        screen.addView(status);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(AppUi.PAGE);
        scroll.addView(screen);
        setContentView(scroll);
        bindService(new Intent(this, PlaybackService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override protected void onDestroy() {
        if (service != null && service.listener != null) service.listener = null;
        unbindService(connection);
        service = null;
        super.onDestroy();
    }

    private void refresh() {
        if (service == null) return;
        status.setText(service.message);
    }
}
