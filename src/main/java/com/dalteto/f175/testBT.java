/*
 * Thread that streams data to the device over fdata.dIO in paced pages. It first sends a 129-byte
 * frame of 'F' plus the first 128 data bytes, then 128-byte chunks with a shorter tail. After each
 * write it waits for one byte back on mmInputStream.
 */
package com.dalteto.f175;

import android.util.Log;

public class testBT extends Thread {
  public byte[] data;
  public F175Data fdata;
  int runs = 1;
	
  /**
   * data must hold at least 128 bytes before the thread starts. A -1 or an exception ends the
   * transfer early.
   */
  public void run() {
	  byte[] d2 = new byte[129];
	  d2[0] = 'F';
	  int k;
	  for (k=0;k<128;k++) {
		  d2[k+1] = data[k];
	  }
	  fdata.dIO.write(d2);
	  try {
		  Log.i("F100", "waiting for response");
		int ret = fdata.dIO.mmInputStream.read();
		Log.i("F100", "Page 1: "+String.valueOf(ret));
		if (ret == -1) return;
		} catch (Exception e) {
			Log.i("F100",e.toString());
			return;
		}
	  int i = 128;
	  d2 = new byte[128];
	  int remain = data.length - 128;
	  
	  while (remain > 0) {
		  
		  if (remain < 128) {
			   d2 = new byte[remain];
		  }
		  for (k=0;k<d2.length;k++) {
			  d2[k] = data[i+k];
		  }
		  fdata.dIO.write(d2);
		  i = i + d2.length;
		  remain = remain - d2.length;
		  
		  
		  try {
		  int ret = fdata.dIO.mmInputStream.read();
			Log.i("F100", "Remain: "+String.valueOf(remain)+" Ret: "+String.valueOf(ret));
			if (ret == -1) return;
			} catch (Exception e) {
				Log.i("F100",e.toString());
				return;
			}
	  }
	  
	  
	 Log.i("F100", "Wrote data");
	}
  
}
