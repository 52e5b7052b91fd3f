package com.dalteto.f175;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.dalteto.f175.standin.Generator;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Exercises the service as an Android component: its start-up folders, foreground notification and
 * web server, the Messenger protocol for a bound UI, and the Bluetooth probe. It also checks how
 * battery broadcasts, low memory, onDestroy and the busy, not-connected and low-battery refusals
 * act on runs and on the Bluetooth link. Messages go through send, which idles the looper, so most
 * checks read F175Data straight afterwards.
 */
public class ServiceTest extends AppTestBase {

    @Test
    public void startMakesFoldersPostsNotificationAndServes() throws Exception {
        for (String dir : new String[]{"data", "log", "waves", "www"}) {
            assertTrue(dir, new java.io.File(f175, dir).isDirectory());
        }
        // The foreground notification uses the launcher icon and opens MainActivity when tapped.
        Notification note = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.drawable.ic_launcher, note.icon);
        Intent tap = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(post("/cgi/status", "").contains("statusmsg:'stopped'"));
    }

    @Test
    public void boundUiGetsUpdatesAndTimerUntilUnregistered() throws Exception {
        List<Message> got = new ArrayList<>();
        Messenger ui = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                // The looper recycles a message once handleMessage returns, so a copy is kept.
                got.add(Message.obtain(m));
            }
        });
        send(F175Data.MSG_REGISTER_UI, null, ui);
        await("an update", () -> got.size() == 1);
        assertEquals(F175Data.MSG_UPDATEUI, got.get(0).what);
        assertEquals("stopped", got.get(0).getData().getString("msg"));
        // send passes no replyTo here, so the timer reply can reach the UI only through its
        // registration.
        send(F175Data.MSG_GET_TIMER, null, null);
        await("the timer", () -> got.size() == 2);
        assertEquals(F175Data.MSG_GET_TIMER, got.get(1).what);
        assertTrue(got.get(1).getData().containsKey("elapsedTime"));
        send(F175Data.MSG_UNREGISTER_UI, null, null);
        send(F175Data.MSG_GET_TIMER, null, null);
        // send idles the looper, so any timer reply after unregistering would already be in got.
        assertEquals(2, got.size());
    }

    @Test
    public void bluetoothProbeCountsTheBytesTheDeviceSends() throws Exception {
        Generator gen = Generator.current;
        Thread device = new Thread(() -> {
            try {
                // Waits up to ten seconds for the probe to open the connection.
                for (int i = 0; i < 1000 && !fdata.dIO.connected; i++) {
                    Thread.sleep(10);
                }
                // sends after the probe has emptied its read buffer
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            // The probe reads these bytes up to the 'x', which leaves only the last 'K' queued for
            // the assertion below.
            gen.send((byte) 'K', (byte) 'K', (byte) 'K', (byte) 'x', (byte) 'K');
        });
        device.start();
        send(F175Data.MSG_TEST_BT, null, null);
        device.join();
        // the probe stopped at the first byte that is not 'K'
        assertEquals(1, gen.replies.size());
    }

    private void battery(int level, int status) {
        // The broadcast carries only level, status and health; the receiver runs while the main
        // looper is idled.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", level).putExtra("status", status)
                .putExtra("health", BatteryManager.BATTERY_HEALTH_GOOD));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lowBatteryStopsRunAndRefusesUntilCharging() throws Exception {
        start("sleep(30)");
        // Level 10 while discharging counts as low: the run stops and Bluetooth is closed.
        battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING);
        await("the run to stop", () -> fdata.state == F175Data.STATE_IDLE);
        assertTrue(fdata.errMsg.startsWith("Low Battery"));
        assertFalse(fdata.dIO.connected);
        String status = post("/cgi/status", "");
        assertTrue(status, status.contains("batcharge:10") && status.contains("bathealth:'good'"));

        // While the battery is still discharging, a new run is refused with the same Low Battery
        // status.
        post("/cgi/run", "progtext=sleep(1)");
        await("the refusal", () -> fdata.statusMsg.startsWith("Low Battery"));
        battery(10, BatteryManager.BATTERY_STATUS_CHARGING);
        // Charging clears lowBat even though the level is still 10.
        assertFalse(fdata.lowBat);
        runToEnd("sleep(0)");
    }

    @Test
    public void lowMemoryStopsRunOrClosesBluetoothAndDestroyLeavesForeground() throws Exception {
        start("sleep(30)");
        // The first call stops the run but keeps Bluetooth open; the second, with nothing running,
        // closes it.
        service.onLowMemory();
        await("the run to stop", () -> fdata.state == F175Data.STATE_IDLE);
        assertTrue(fdata.dIO.connected);
        service.onLowMemory();
        assertEquals("Low memory, stopping F175. Please restart tablet", fdata.errMsg);
        assertFalse(fdata.dIO.connected);
        // The count is taken before onDestroy, so the wait below looks for one Lua thread fewer
        // rather than none.
        long luaThreads = luaThreads();
        service.onDestroy();
        assertTrue(shadowOf(service).isForegroundStopped());
        // the web server and the Lua thread stop with the service
        assertEquals("refused", connect());
        await("the Lua thread to end", () -> luaThreads() == luaThreads - 1);
    }

    private static long luaThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof f175RunLua).count();
    }

    /**
     * Maps a refused connection to "refused"; any other failure still throws.
     */
    private static String connect() throws Exception {
        try {
            return post("/cgi/status", "");
        } catch (java.net.ConnectException e) {
            return "refused";
        }
    }

    @Test
    public void refusalsForRunWaveUploadAndFpgaUpdate() throws Exception {
        Bundle waves = new Bundle();
        // An empty wave file; only the refusal checks use it.
        waves.putStringArray("filePaths", new String[]{tmp.newFile("a.wav").getPath()});
        // busy
        start("sleep(30)");
        for (int what : new int[]{F175Data.MSG_UPDATE_FPGA, F175Data.MSG_UPLOAD_WAVE}) {
            // Cleared on each pass so the assertion sees this message's own status; send idles the
            // looper, so the refusal is already set when it returns.
            fdata.statusMsg = "";
            send(what, waves, null);
            assertEquals("Generator busy. Please stop program first", fdata.statusMsg);
        }
        // A run request arrives over HTTP and is refused asynchronously, so the test waits for the
        // refusal.
        post("/cgi/run", "progtext=sleep(1)");
        await("the busy refusal", () -> fdata.statusMsg.startsWith("Generator busy"));
        post("/cgi/stop", "");
        await("the run to stop", () -> fdata.state == F175Data.STATE_IDLE);

        // not connected
        fdata.dIO.close();
        // With the link closed and the adapter off, the service can't reconnect, and the three
        // refusals differ: the wave upload's status ends in "!", the FPGA update sets errMsg, and
        // a run's status has no "!".
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        send(F175Data.MSG_UPLOAD_WAVE, waves, null);
        assertEquals("Generator not connected!", fdata.statusMsg);
        send(F175Data.MSG_UPDATE_FPGA, null, null);
        assertEquals("Cannot connect to generator", fdata.errMsg);
        post("/cgi/run", "progtext=sleep(1)");
        await("the connect refusal", () -> fdata.statusMsg.equals("Generator not connected"));

        // low battery
        battery(5, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Bluetooth is still off, yet both jobs report low battery, so that check comes before the
        // connection check.
        for (int what : new int[]{F175Data.MSG_UPDATE_FPGA, F175Data.MSG_UPLOAD_WAVE}) {
            fdata.statusMsg = "";
            send(what, waves, null);
            assertEquals("Low Battery, F175 stopped. Please recharge battery", fdata.statusMsg);
        }
    }
}
