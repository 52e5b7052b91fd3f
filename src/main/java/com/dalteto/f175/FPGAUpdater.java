/*
 * Downloads an FPGA firmware zip over HTTP to external storage, unpacks it, checks the summed
 * bytes of fpga.bin against the first '|'-separated field of fpga.sum, then streams the image to
 * the generator through fdata.dIO. Progress and failures reach the UI only through the shared
 * F175Data: run sets its state, statusMsg and errMsg, calls sendMessageToUI after each change, and
 * puts state back to STATE_IDLE at the end. The error field records which step failed, and done
 * turns true once run finishes, whatever the outcome.
 */
package com.dalteto.f175;

import android.os.Environment;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

//FPGA firmware updater thread
public class FPGAUpdater extends Thread {
	public String fpath=null;
	public String surl=null;
	public String unzipPath=null;
	/**
	 * Must be assigned before start, since run reads and writes it from its first step on.
	 */
	public F175Data fdata;
	public int error=0;
	public boolean done=false;
	//checksum
	public int sum; 
	int ret=0; 
	 public void run() {
		error = 0;
		try {
			fdata.errMsg = "";
			fdata.state = F175Data.STATE_UPDATEFPGA;
			fdata.error=0;
			fdata.statusMsg = "Downloading firmware...";
			fdata.sendMessageToUI();
			//clear checksum
			sum=0;
			
			//Download trough http
			surl = "http://updates.example/sw/f175b/fpga.zip";
			// While downloading, error is 20, so if connecting or copying throws, the outer catch
			// reports "Error downloading firmware:20" before setting error to 4.
			error = 20;
			URL url = new URL(surl);
			URLConnection connection = url.openConnection();
			connection.connect();
			//Create file			
			fpath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/f175/fpga.zip";
			unzipPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/f175/";
			InputStream input = connection.getInputStream();
			OutputStream output = new FileOutputStream(fpath);
			byte data[] = new byte[1024];
			int count;
			try {
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}
				output.flush();
			} finally {
				output.close();
				input.close();
			}

			//Open file
			error = 0;
			if (fpath.endsWith(".zip")) {

				if (!ARUtil.unzipFile(fpath, unzipPath)) {
					//unzipped error
					Log.i("F175", "Error unzipping file");
					error = 1;
				} else {
					// unzipped OK, calculate checksum
					byte[] fpgaData = ARUtil.readByteFile(Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ "/f175/fpga.bin");
					if (fpgaData != null) {
						sum = ARUtil.checksum(fpgaData);
						//Read checksum from file
						String checks = ARUtil.readFile(Environment
								.getExternalStorageDirectory()
								.getAbsolutePath() + "/f175/fpga.sum");
						// Only the text before the first '|' is compared, as the decimal string of
						// sum; a sum of 1234 needs a file starting "1234|".
						String[] ver = checks.split("\\|");
						//compare checksum
						if (String.valueOf(sum).equals(ver[0])) {
							//good chksum
							//reset f175 and enter fpga update mode
							fdata.statusMsg = "Copying firmware to generator...";
							fdata.sendMessageToUI();
							Log.i("F175", "Checksum ok");
							byte tmp[] = new byte[2];
							tmp[0] = 'F';
							tmp[1] = 1;
							// Sends 'F' followed by the byte 1; the transfer below runs only if
							// the reply read by readc(600) is 'K'.
							fdata.dIO.write(tmp);
							ret = 0;
							try {
								Log.i("F175", "waiting for response");
								ret = fdata.dIO.readc(600);
								Log.i("F175", "F returned: " + String.valueOf(ret));
							} catch (Exception e) {
								Log.i("F175", e.getMessage());
								error = 6;
							}
							// Any other reply, including the 0 left in ret when readc throws, sets
							// error 9, which keeps the write loop from running.
							if (ret != 'K') {
								Log.i("F175", "Generator not ready");
								fdata.errMsg = "Generator not ready";
								fdata.sendMessageToUI();
								error = 9;
							}	
							//Write fpga firmware to generator
							int c = 0, l512 = 512;
							tmp = new byte[l512];
							int len = fpgaData.length;
							// Sends the image in 512-byte blocks, the last one cut to the bytes
							// left, and needs 'K' after each; a 1300-byte image goes as 512, 512
							// and 276 bytes. A nonzero error stops the loop after the current
							// block.
							while (len > 0 && error==0) {
								if (len < l512) {
									tmp = new byte[len];
								}
								int i = 0;
								for (i = 0; i < tmp.length; i++) {
									tmp[i] = fpgaData[c + i];
								}
								fdata.dIO.write(tmp);
								len -= i;
								c += i;
								try {
									ret = fdata.dIO.readc(600);
									if (ret != 'K') {
										Log.i("F175", "Error writing fpga");
										Log.i("F175","returned: "+String.valueOf(ret));
										// A 'k' reply gives error 8; any other reply gives 30.
										if(ret=='k'){
											fdata.errMsg = "Error writing fpga";
											fdata.sendMessageToUI();
											error = 8;
										}else{
											fdata.errMsg = "Error writing FPGA, returned:"+ String.valueOf(ret);
											error = 30;
										}
									}
									// The count shown is bytes still to send, and it is posted
									// even after a failed block.
									fdata.statusMsg = "Copying firmware. Remaining:"
											+ String.valueOf(len);
									fdata.sendMessageToUI();
								} catch (Exception e) {
									Log.i("F175", e.getMessage());
									error = 7;
								}
							}
						} else {
							Log.i("F175", "Incorrect checksum");
							fdata.errMsg = "Incorrect firmware checksum!";
							fdata.sendMessageToUI();
							error = 2;
						}
					} else {
						//Unable to compute checksum
						Log.i("F175", "Error computing checksum");
						error = 3;
					}
				}
			}
		} catch (Exception e) {
			Log.i("F175", e.toString());
			fdata.errMsg = "Error downloading firmware:" + String.valueOf(error);
			fdata.sendMessageToUI();
			error = 4;
		}
		done = true;
		// Done updating
		if (error == 0) {
			fdata.statusMsg = "Done updating firmware!";
		} else {
			fdata.statusMsg = "";
			// A step-specific errMsg gets the code appended, e.g. "Incorrect firmware checksum!:
			// 2"; otherwise a generic message carries it.
			if(fdata.errMsg.length()==0){
				fdata.errMsg = "Error updating firmware:" + String.valueOf(error);
			}else{
				fdata.errMsg = fdata.errMsg+": " + String.valueOf(error);
			}
		}
		fdata.sendMessageToUI();
		fdata.state = F175Data.STATE_IDLE;
	}
}
