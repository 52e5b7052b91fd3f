/*
 * Runs the generator control backend as an Android service that builds one shared F175Data object
 * and hands it to a Lua runner thread, a Jetty-based web server on port 8085, a battery receiver
 * and any FPGA or wave upload thread it starts. Bound clients send commands through a Messenger.
 * For program control, IncomingHandler mostly writes requests into fdata.action and fdata.prog
 * instead of driving the device itself, and it reports progress through fdata.sendMessageToUI.
 * onCreate only prepares the web server, while onStartCommand configures and starts it, enters the
 * foreground and registers for battery updates. Low battery and low memory both ask a running
 * program to stop, or close the device when idle.
 */
package com.dalteto.f175;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class f175Server extends Service {
    /**
     * Shared state object. The Lua thread, web server, battery receiver and every FPGAUpdater or
     * WaveUploader read and write this same instance.
     */
    public F175Data fdata;
    public f175WebServer webServer;
	/**
	 * Set by goForeground during the start command and cleared by leaveForeground in onDestroy, so
	 * the notification is posted and removed at most once each.
	 */
	private boolean inForeground=false;
	/**
	 * Its binder is returned from onBind, and the same messenger is given to the web server in
	 * onStartCommand, so all incoming commands reach one IncomingHandler.
	 */
	final Messenger myMessenger = new Messenger(new IncomingHandler());
	public static final String EXTRA_PLAYLIST = "EXTRA_PLAYLIST";
	public static final String EXTRA_SHUFFLE = "EXTRA_SHUFFLE";
    private f175RunLua luaThread;
    /**
     * File paths from the latest MSG_UPLOAD_WAVE message, which are passed on to the WaveUploader.
     */
    String[] paths;
    private byte[] tmpBuf;
    private WaveUploader waveUploader;
    private FPGAUpdater fpgaUpdater;

	@Override
	public void onCreate() {
       ARUtil.ServerLog("Server says:  onCreate ---------------------------");
       Log.i("F175", "Server says: onCreate ");

       // fdata gets its device and context before the Lua thread starts, so that thread never sees
       // the object half built.
       fdata = new F175Data();
       fdata.dIO = new DevIO();
       fdata.appContext = getApplicationContext();
       luaThread = new f175RunLua();
       luaThread.fdata = fdata;
       luaThread.start();
       // The server is constructed and initialised here but only started in onStartCommand, after
       // its thread pool and messenger are set.
       webServer = new f175WebServer(8085);
       webServer.fdata = fdata;
       webServer.init();
       fdata.lowBat = false;

        //fill a big array with a repeating byte ramp:
        tmpBuf = new byte[100005];
        // z is a byte, so it wraps from 127 to -128. For example, tmpBuf[127] is 127, tmpBuf[128]
        // is -128 and tmpBuf[256] is 0 again. The last five elements stay zero because the loop
        // stops at 100000.
        byte z = 0;
        for(int i=0; i<100000;i++){
            tmpBuf[i]=z;
            z++;
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		super.onStartCommand(intent, flags, startId);
		Log.i("F175", "Server says: onStart");
        ARUtil.ServerLog("Server says: onStart");
		// goForeground() is guarded by inForeground, so a repeated start command does not post the
		// foreground notification again.
		goForeground();

        if(webServer==null){
            Log.i("F175", "web server is null");
            ARUtil.ServerLog("Server says:  web server is null");
        }
        else {
            // A fresh pool of 20 threads is set on every start command, before start() is called.
            webServer.setThreadPool(new QueuedThreadPool(20));
            webServer.myMessenger = myMessenger;
            try {
                Log.i("F175", "Starting web server");
                // If start throws, the error is only logged, and the service carries on without a
                // web server while still returning START_STICKY.
                webServer.start();
            } catch (Exception e) {
                Log.i("F175", "Error 101:" + e.getMessage()
                        + e.getLocalizedMessage() + e.toString());
                ARUtil.ServerLog("Server says:exception trying to start web server");
            }
        }
       // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver is called with the current
       // battery state soon after registering, not only at the next change.
       registerReceiver(myBatteryReceiver,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		
		// With START_STICKY the system recreates the service after killing it and calls
		// onStartCommand again, this time with a null intent.
		return START_STICKY;

	}

    @Override
    public void onLowMemory(){
        ARUtil.ServerLog("Server says: onLowMemory");
        // When idle the device is closed directly. Otherwise the running program is asked to stop.
        if(fdata.state==F175Data.STATE_IDLE && fdata.dIO !=null)
            fdata.dIO.close();
        if(fdata.state !=F175Data.STATE_IDLE)
            fdata.action=F175Data.ACTION_STOP;
        // The message is sent in both branches, whether the device was closed or a stop was
        // requested.
        fdata.errMsg = "Low memory, stopping F175. Please restart tablet";
        fdata.sendMessageToUI();
        Log.i("F100", "F100 server2 low memory");
    }

    @Override
    public void onDestroy() {
        ARUtil.ServerLog("Server says: onDestroy");
        // The device is closed first, even if a program is still running, and the stop request
        // follows.
        if(fdata.dIO !=null)
            fdata.dIO.close();
        // A running program is stopped, and the Lua thread ends once it is idle again.
        if(fdata.state!=F175Data.STATE_IDLE)
            fdata.action=F175Data.ACTION_STOP;
        luaThread.quit = true;
        try {
            webServer.stop();
        } catch (Exception e) {
            Log.i("F175", "Error stopping web server:" + e.toString());
        }
        // inForeground is set by the start command, which also registered the battery receiver.
        if(inForeground)
            unregisterReceiver(myBatteryReceiver);
        Log.i("F100", "F100 server2 destroyed");
        // Removes the notification through stopForeground(true) as the last step of shutdown.
        leaveForeground();
    }

	/**
	 * Returns the binder of the service's messenger
	 */
	@Override
	public IBinder onBind(Intent intent) {
        ARUtil.ServerLog("Server says: onBind");
        Log.i("F100", "inside on bind");
    	return myMessenger.getBinder();
	}
	

	 /**
	  * Posts a notification that cannot be cleared and puts the service in the foreground under id
	  * 1337. CLEAR_TOP with SINGLE_TOP makes a tap on it bring an existing MainActivity to the
	  * front instead of stacking a new one.
	  */
	 private void goForeground() {
		if(!inForeground){
			inForeground = true;
			Notification note = new Notification(R.drawable.ic_launcher,
					"F175 starting...",
					System.currentTimeMillis());
			// what should happen when the notification is clicked
			Intent i = new Intent(this, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
			note.setLatestEventInfo(this, "F175 Server", "Running",
					pi);
			Log.i("F175", "Note play -----------------------------------------");
			note.flags |= Notification.FLAG_NO_CLEAR;
			startForeground(1337, note);
		}
		
	
	}

	/**
	 * Leaves the foreground only if goForeground ran, and true removes the notification as well.
	 */
	private void leaveForeground() {
		if (inForeground) {
			inForeground = false;

			stopForeground(true);
		}

	}

	/**
	 * Unlike the low-memory path, this closes the device even while a program is running, right
	 * after requesting the stop.
	 */
	private void disconnect(){
		if(fdata.state!=F175Data.STATE_IDLE)
            fdata.action=F175Data.ACTION_STOP;
        ARUtil.ServerLog("Server says: disconnect");
        Log.i("F175", "Disconnect called inside server");
		fdata.dIO.close();
	}

    /**
     * Returns true when checkConnect reports 0, without reconnecting. Otherwise it tries connect
     * once and succeeds only if that returns 0. For example, check 1 and connect 0 gives true,
     * while check 1 and connect 1 gives false.
     */
    boolean testConnect(){
        if(fdata.dIO.checkConnect()!=0) //check data connection
            if(fdata.dIO.connect()!=0)  // if it fails, attempt to connect
                return false;
        return true;
    }
	
	private BroadcastReceiver myBatteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                fdata.batCharge = intent.getIntExtra("level", 0);
                fdata.batVolts = intent.getIntExtra("voltage", 0);
                // The temperature extra is in tenths of a degree Celsius, so a value of 253 is
                // stored as 25.3F.
                fdata.batTemp = intent.getIntExtra("temperature", 0)/10.0F;
				int status = intent.getIntExtra("status",
						BatteryManager.BATTERY_STATUS_UNKNOWN);
                if(status == BatteryManager.BATTERY_STATUS_CHARGING)
                    fdata.batStatus = "charging";
                else if(status == BatteryManager.BATTERY_STATUS_DISCHARGING)
                    fdata.batStatus = "dis-charging";
                else if(status == BatteryManager.BATTERY_STATUS_NOT_CHARGING)
                    fdata.batStatus = "not charging";
                else if(status == BatteryManager.BATTERY_STATUS_FULL)
                    fdata.batStatus = "full";
                else
                    fdata.batStatus = "unknown";
				int health = intent.getIntExtra("health",
						BatteryManager.BATTERY_HEALTH_UNKNOWN);
                if(health == BatteryManager.BATTERY_HEALTH_GOOD)
                    fdata.batHealth = "good";
                else if(health == BatteryManager.BATTERY_HEALTH_OVERHEAT)
                    fdata.batHealth = "overheat";
                else if(health == BatteryManager.BATTERY_HEALTH_DEAD)
                    fdata.batHealth = "dead";
                else if(health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE)
                    fdata.batHealth = "over voltage";
                else if(health == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE)
                    fdata.batHealth = "failure";
                else if(health == BatteryManager.BATTERY_HEALTH_COLD)
                    fdata.batHealth = "cold";
                else
                    fdata.batHealth = "unknown";
                // The UI receives the fresh battery values on every broadcast, before any
                // low-battery handling.
                fdata.sendMessageToUI();
     			// The low-battery response is latched by lowBat. For example, level 19 while
     			// discharging sets lowBat and stops the device, and later broadcasts at 19 do not
     			// repeat the stop.
     			if (fdata.batCharge < 20 && fdata.lowBat==false
                        && fdata.batStatus != "charging") {
 					fdata.lowBat = true;

                        if(fdata.state==F175Data.STATE_IDLE && fdata.dIO !=null)
                            fdata.dIO.close();
                        if(fdata.state !=F175Data.STATE_IDLE)
                            fdata.action=F175Data.ACTION_STOP;

                     ARUtil.ServerLog("Server says: low battery");
                     Log.i("F175", "F100 server2 low battery");
                     fdata.errMsg = "Low Battery, stopping F175. Please recharge battery";
                     fdata.error=F175Data.ERROR_BATTERY;
                     fdata.sendMessageToUI();
      			}
                // The latch clears once the charge reaches 20 or the battery is charging. errMsg
                // is reset to a single space, but fdata.error keeps ERROR_BATTERY.
                if(fdata.lowBat && (fdata.batCharge >= 20 || fdata.batStatus == "charging")){
                    fdata.errMsg=" ";
                    fdata.sendMessageToUI();
                    fdata.lowBat=false;
                }
             }
		}

	};



	


	/**
	 * Created with no Looper argument during service construction, so it runs on the main thread.
	 * Each message is handled one at a time there.
	 */
	class IncomingHandler extends Handler{
		@Override
		public void handleMessage(Message msg){
            // timer and status requests are too frequent to log
            if(msg.what!=F175Data.MSG_GET_TIMER && msg.what!=F175Data.MSG_TIMER)
                Log.i("F175", "f175Server Inside message Handler: " + String.valueOf(msg.what));
			switch(msg.what){
			case F175Data.MSG_RUN:
                Bundle data = msg.getData();
                if(data !=null) {
                    // The text waits in tmpProg and is copied into prog only when a new program
                    // actually starts from idle.
                    fdata.tmpProg = data.getString("progText");
                    if (fdata.tmpProg != null) {
                        // Low battery rejects every run request, including a resume from pause or
                        // hold, because it breaks before the state switch.
                        if(fdata.lowBat){
                            fdata.statusMsg = "Low Battery, F175 stopped. Please recharge battery";
                            fdata.sendMessageToUI();
                            break;
                        }
                        // A new program is only started from idle. When paused or held the request
                        // continues the run instead.
                        switch (fdata.state) {
                            //if not currently running and not connecting
                            case F175Data.STATE_IDLE:
                                // Empty program text from idle is ignored, with no status message
                                // sent.
                                if(!fdata.tmpProg.isEmpty()) {
                                    fdata.statusMsg="Connecting to generator...";
                                    fdata.sendMessageToUI();
                                    if (testConnect()) {
                                        // The read buffer is emptied and prog is set before the
                                        // start action, so the program starts with its text in place and no
                                        // leftover input.
                                        fdata.dIO.emptyReadBuffer();
                                        fdata.prog = fdata.tmpProg;
                                        fdata.action = F175Data.ACTION_START_LUA;
                                    }
                                    else{
                                        fdata.statusMsg = "Generator not connected";
                                        fdata.sendMessageToUI();
                                    }
                                }
                                break;

                            case F175Data.STATE_PAUSE:
                            case F175Data.STATE_HOLD:
                                // Resuming ignores the text just sent, so prog keeps the earlier
                                // program.
                                fdata.action = F175Data.ACTION_RUN;
                                break;
                            // Reached for any other state, including a program that is already
                            // running.
                            default:
                                fdata.statusMsg = "Generator busy. Please stop program first";
                                fdata.sendMessageToUI();
                                break;
                        }
                    }
                }
				break;
			case F175Data.MSG_STOP:
                Log.i("F175", "MSG_STOP");
                if(fdata.state!=F175Data.STATE_IDLE)
                    fdata.action=F175Data.ACTION_STOP;
				break;
			case F175Data.MSG_DISCONNECT:
				disconnect();
                Log.i("F100", "Disconnected message came in");
				break;
			case F175Data.MSG_REGISTER_UI:
				ARUtil.ServerLog("Server says: handleMessage MSG_REGISTER_UI");
				// Only one UI client is kept. A new registration replaces the previous replyTo,
				// and the current state is sent to it at once.
				fdata.UIMessenger = msg.replyTo;
                fdata.sendMessageToUI();
				break;
			case F175Data.MSG_UNREGISTER_UI:
				// After this, the shown code sends no further updates to any client until the next
				// MSG_REGISTER_UI, since no UI messenger is kept.
				fdata.UIMessenger = null;
				break;
			case F175Data.MSG_SKIP:
                // Skip, hold and pause only take effect while not idle.
                if(fdata.state!=F175Data.STATE_IDLE)
				    fdata.action=F175Data.ACTION_SKIP;

				break;
			case F175Data.MSG_HOLD:
                if(fdata.state!=F175Data.STATE_IDLE)
                    fdata.action=F175Data.ACTION_HOLD;
				break;
			case F175Data.MSG_PAUSE:
                if(fdata.state!=F175Data.STATE_IDLE)
                    fdata.action=F175Data.ACTION_PAUSE;
				break;
			case F175Data.MSG_GET_TIMER:
                fdata.sendTimerToUI();
                break;
            // The checks run in a fixed order: low battery, then idle state, then connection.
            // Unlike MSG_RUN, a failed connection is reported in errMsg rather than statusMsg.
            case F175Data.MSG_UPDATE_FPGA:
                if(fdata.lowBat){
                    fdata.statusMsg = "Low Battery, F175 stopped. Please recharge battery";
                    fdata.sendMessageToUI();
                    break;
                }
                if(fdata.state != F175Data.STATE_IDLE){
                    fdata.statusMsg = "Generator busy. Please stop program first";
                    fdata.sendMessageToUI();
                    break;
                }
                fdata.statusMsg="Connecting to generator...";
                fdata.sendMessageToUI();
                if(!testConnect()) {
                    fdata.errMsg="Cannot connect to generator";
                    fdata.sendMessageToUI();
                }
                else{
                    // Each accepted request starts a new FPGAUpdater thread that works through the
                    // shared fdata.
                    fpgaUpdater = new FPGAUpdater();
                    fpgaUpdater.fdata = fdata;
                    fpgaUpdater.start();
                }
                break;
            case F175Data.MSG_TEST_BT:
                //debugging code:
                Log.i("F175", "test bluetooth");
                // connect() is called only when the device reports it is not connected, and its
                // result is not checked before reading.
                if(!fdata.dIO.connected)
                    fdata.dIO.connect();
                int x=0;
                while(x<100) {
                    try {
                        // Spins without sleeping until a byte arrives, and no other message is
                        // handled meanwhile. The loop reads up to 100 'K' bytes and stops
                        // at the first other byte or error.
                        while(fdata.dIO.mmInputStream.available() == 0){}
                        int c = fdata.dIO.mmInputStream.read();
                        if(c!='K')
                            break;
                        x++;
                    }
                    catch (Exception e){
                        Log.i("F100", e.toString());
                        break;
                    }
                }
                break;
            case F175Data.MSG_UPLOAD_WAVE:
                Bundle data2 = msg.getData();
                // paths is overwritten before the checks, so a rejected upload still replaces the
                // previous list.
                paths = data2.getStringArray("filePaths");
                if(fdata.lowBat){
                    fdata.statusMsg = "Low Battery, F175 stopped. Please recharge battery";
                    fdata.sendMessageToUI();
                    break;
                }
                if(fdata.state !=F175Data.STATE_IDLE){
                    fdata.statusMsg = "Generator busy. Please stop program first";
                    fdata.sendMessageToUI();
                    break;
                }
                if(!testConnect()) {
                    fdata.statusMsg = "Generator not connected!";
                    fdata.sendMessageToUI();
                    break;
                }

                // A new WaveUploader thread is started per accepted request, with the paths
                // assigned before start() so the thread sees them.
                waveUploader = new WaveUploader();
                waveUploader.fdata = fdata;
                waveUploader.paths = paths;
                waveUploader.start();
                break;
            default:
				break;
			}
		
		}
	}
}
