// Stand-in for the Android tablet: a Robolectric sandbox (sdk 35, the project's manifest and
// resources) that does what Android does for the app and no more. External storage is a folder,
// Bluetooth is on with one bonded device "F175" whose socket is the Generator stand-in, the
// launcher starts MainActivity, and the service it asks for is created and started. main() runs it
// until the process is stopped, with the firmware server stand-in behind the HTTP proxy settings.
package com.dalteto.f175.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.dalteto.f175.MainActivity;
import com.dalteto.f175.f175Server;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeneratorSocket.class)
public class Tablet {
    public static void main(String[] args) {
        System.setProperty("tablet.storage", args.length > 0 ? args[0] : "target/tablet");
        System.setProperty("tablet.updates", args.length > 1 ? args[1] : "target/updates");
        Result result = JUnitCore.runClasses(Tablet.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(1);
    }

    // boots the app on a tablet whose external storage is the given folder
    public static f175Server boot(File storage) {
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        Generator.current = new Generator();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("F175");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        Application app = RuntimeEnvironment.getApplication();
        // A real tablet asks the user before granting these runtime permissions; this sandbox
        // grants them outright.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(f175Server.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void run() throws Exception {
        File storage = new File(System.getProperty("tablet.storage"));
        File www = new File(storage, "f175/www");
        if (!new File(www, "index.html").exists()) {
            // the install step a user does by hand on a real tablet
            www.mkdirs();
            for (File f : new File("src/main/www").listFiles()) {
                Files.copy(f.toPath(), new File(www, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        FirmwareServer.start(new File(System.getProperty("tablet.updates")));
        boot(storage);
        System.out.println("F175 tablet is up: http://127.0.0.1:8085/");
        while (true) {
            // Android's main looper runs its queue continuously, but here queued messages and
            // posted work run only when this idle() call drains them, so they can wait about 20
            // ms.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
