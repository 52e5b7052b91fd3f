/*
 * Uploads the waveform files named in paths to the generator over fdata.dIO, one after another.
 * For each file it sends 'W', then a 30-byte name field, then the contents in 512-byte blocks, and
 * after every send needs the generator to answer 'K' before going on. Status and errors reach the
 * UI through the shared F175Data, and the first failing file ends the whole run.
 */
package com.dalteto.f175;

import android.util.Log;

public class WaveUploader extends Thread {
  public String fpath=null;
  public String unzipPath=null;
  public String[] paths=null;
  public F175Data fdata;
  public int error=0;
  public boolean done=false;
  //checksum
  public int sum; 
  //waveform
  byte[] fileData;
  int pn;
  private String justName;
  int pathIndex;
  int ret=0; 
  int offset;
 public void run() {
	 // With no paths, run returns at once without touching fdata.
	 if(paths==null||paths.length==0){
		return;
	 }
	 for(pathIndex=0;pathIndex<paths.length;pathIndex++){
		 try{
			fdata.state=F175Data.STATE_UPLOAD_WAVE;
			fdata.statusMsg = "Uploading waveform...";
			fdata.error=0;
			fdata.sendMessageToUI();
			//clear checksum
			sum=0;
			fileData = ARUtil.readByteFile(paths[pathIndex]);
			if(fileData==null){
				fdata.errMsg = "Error reading file!";
				fdata.sendMessageToUI();
				fdata.state=F175Data.STATE_IDLE;
				return;
			}
			//retrieve file name
			justName=paths[pathIndex].substring(paths[pathIndex].lastIndexOf('/')+1);
			justName=justName.substring(0,justName.lastIndexOf('.'));
			
			// the name goes out as its bytes in a 30-byte field that ends with a zero
			if(justName.toLowerCase().getBytes().length>29){
				fdata.errMsg = "Error file name must be 29 characters maximum!";
				fdata.sendMessageToUI();
				fdata.state=F175Data.STATE_IDLE;
				return;
			}
			byte[] tmp = new byte[1];
			tmp[0]='W';
			fdata.dIO.write(tmp);
			ret=0;
			try{
				ret=fdata.dIO.readc(500);
			}catch(Exception e){
				Log.i("F175",e.getMessage());
				error=6;
			}
			if(ret!='K'){
				fdata.errMsg = "Error communicating with generator!";
				fdata.sendMessageToUI();
				fdata.state=F175Data.STATE_IDLE;
				return;
			}
			// The lower-cased name is padded with zeros to 30 bytes; the 29-byte limit above keeps
			// at least one zero at the end.
			tmp=new byte[30];
			byte[] name = justName.toLowerCase().getBytes();
			for(offset=0;offset<30;offset++){
				if(offset<name.length){
					tmp[offset]=name[offset];
				}else{
					tmp[offset]=0;
				}
			}
			fdata.dIO.write(tmp);

			ret=0;
			try{
				ret=fdata.dIO.readc(500);
			}catch(Exception e){
				Log.i("F175",e.getMessage());
				error=7;
			}
			if(ret!='K'){
				fdata.errMsg = "Error communicating with generator!";
				fdata.sendMessageToUI();
				fdata.state=F175Data.STATE_IDLE;
				return;
			}
			//Write waveform
			for(offset=0;offset<fileData.length;offset+=512){
				fdata.dIO.writePart(fileData, offset, 512);
				ret=0;
				try{
					ret=fdata.dIO.readc(600);
				}catch(Exception e){
					Log.i("F175",e.getMessage());
					fdata.errMsg = "Error 2 writing waveform:"+justName;
					fdata.sendMessageToUI();
					fdata.state=F175Data.STATE_IDLE;
					error=8;
					return;
				}
				if(ret!='K'){
					fdata.errMsg = "Error 1 writing waveform:"+justName+":"+String.valueOf(ret);
					fdata.sendMessageToUI();
					fdata.state=F175Data.STATE_IDLE;
					return;
				}
				fdata.statusMsg = "Uploading file "+String.valueOf(pathIndex+1)+"/"+ String.valueOf(paths.length) +" "+
				justName +": "+ String.valueOf(offset*100/fileData.length)+"%";
				fdata.sendMessageToUI();
			}
		}catch(Exception e){
			Log.i("F175",e.toString());
			fdata.errMsg = "Error 4 uploading waveform:"+justName;
			fdata.sendMessageToUI();
			fdata.state=F175Data.STATE_IDLE;
			error=4;
		}
		// Only the catch above leaves error nonzero without returning, so this break ends the loop
		// after an exception.
		if(error!=0)break;
	 }
	done=true;
	// Done updating
	if(error==0){
		// justName here is the last file uploaded.
		fdata.statusMsg = "Done uploading waveform:"+justName;
	}
	fdata.sendMessageToUI();
	fdata.state=F175Data.STATE_IDLE;
}
}
