/*
 * Creates the data, log, waves and www folders under external storage, then starts f175Server; it
 * sets no layout and keeps no state.
 */
package com.dalteto.f175;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Launcher activity: makes the f175 folders that the service writes into and starts the service.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String base = Environment.getExternalStorageDirectory().getAbsolutePath() + "/f175/";
        for (String dir : new String[]{"data", "log", "waves", "www"}) {
            // The false result for a folder that already exists is ignored, so each launch only
            // adds the folders that are missing.
            new File(base + dir).mkdirs();
        }
        Log.i("F175", "MainActivity: starting f175Server");
        startService(new Intent(this, f175Server.class));
    }
}
