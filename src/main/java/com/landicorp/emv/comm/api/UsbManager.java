/*
 * Manages one USB link to a card device through a shared UsbManagerAPI, and registers itself as
 * that API's UsbCallback so that incoming frames and errors come back through onReceive and
 * onError. A caller gets the single instance, opens it with a CommunicationCallBack, then sends
 * data with exchangeData, which splits outgoing bytes into packets of at most 2048 bytes. The
 * opened, connected and callback fields are shared between the caller's thread and the USB
 * callbacks. openDevice must succeed before exchangeData will send anything, and closeDevice
 * clears the open and connected state.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;
import android.util.Log;

import com.landicorp.usb.manager.UsbCallback;
import com.landicorp.usb.manager.UsbManagerAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UsbManager extends CommunicationManagerBase implements UsbCallback {
   /**
    * Static, yet set by the instance constructor, so it holds the context passed when the
    * singleton was created; startDiscovery and openDevice read it.
    */
   private static Context context = null;      
   private static String LIB_VERSION = "1.1.2.0811";
   private UsbManagerAPI usbManagerApi = null;
   private boolean opened = false;   
   /**
    * openDevice rejects every mode but duplex, so this field only ever holds MODE_DUPLEX.
    */
   private CommunicationManagerBase.CommunicationMode communicationMode = CommunicationManagerBase.CommunicationMode.MODE_DUPLEX;
   private CommunicationCallBack callback = null;
   private static UsbManager instance = null;
   public static final int FRAME_SUCCESS = 0;
   public static final int FRAME_STX_ERROR = -1;
   public static final int FRAME_VERSION_ERROR = -2;
   public static final int FRAME_LENGTH_ERROR = -3;
   public static final int FRAME_LRC_ERROR = -4;
   public static final int FRAME_ETX_ERROR = -5;
   public static final int USB_UNPLUG_ERROR = -10;
   /**
    * Separate from opened: an unplug error in onError clears connected but leaves opened set.
    */
   private boolean connected = false;

   public static String getLibVersion(){
   	return LIB_VERSION;
   }
   
   /**
    * Only the first call with a non-null context creates the instance, and later contexts are
    * ignored. A null context before that returns null.
    */
   public static synchronized UsbManager getInstance(Context context) {
       Log.i("UsbManager","UsbManager version="+LIB_VERSION);
	     if(instance != null) return instance;  
	     if (context != null) {
             instance = new UsbManager(context);
         }
	     return instance;
   }
   /**
    * Returns null until the context overload has created the instance.
    */
   public static synchronized UsbManager getInstance() {
	     return instance;
   }

   @Override
public CommunicationManagerBase.DeviceCommunicationChannel getDeviceCommunicationChannel() {
		return CommunicationManagerBase.DeviceCommunicationChannel.USB;
	}

   @Override
public int getCommunicationMode() {
		// Duplex maps to 0x01 and any other mode to 0x00.
		if(communicationMode == CommunicationManagerBase.CommunicationMode.MODE_DUPLEX){
			return 0x01;
		}else {
			Log.e("UsbManager","getCommunicationMode: the communication mode is not duplex");
			return 0x00;
		}
	}
   
   protected UsbManager(Context context) {
       this.context = context;

   }  

   /**
    * The ctx argument is not read. The API is fetched lazily with the stored context.
    */
   public synchronized Map<String, String> startDiscovery(Context ctx){
   	Log.d("UsbManager", "startDiscovery...");
   	if(usbManagerApi == null){
	   	usbManagerApi = UsbManagerAPI.getInstance(context);
   	}
       return usbManagerApi.StartDiscovery();
   }
   
   
   @Override
public int openDevice(String mode,CommParameter cp){
		return openDevice(mode, cp, null, CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
   }

   @Override
	public int openDevice(String mode) {
	 return openDevice(mode, (CommParameter)null);
	}

	@Override
	public synchronized int openDevice(String mode, CommunicationCallBack cb) {
		return openDevice(mode, null, cb, CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
	}

	@Override
	public int openDevice(String mode, CommunicationCallBack cb, CommunicationManagerBase.CommunicationMode requestedMode) {
		return openDevice(mode, null, cb, requestedMode);
	}
	
	
   /**
    * Returns 0 right away if the device is already open, keeping the existing callback. Returns -5
    * for any mode other than duplex, and otherwise returns the API's openDevice result. Callback
    * and mode are recorded only when that result is 0. The overloads without a callback store
    * null, so the two-argument exchangeData then fails with -2.
    */
   @Override
public int openDevice(String mode, CommParameter cp, CommunicationCallBack cb, CommunicationManagerBase.CommunicationMode requestedMode) {
       Log.d("UsbManager", "OpenDevice");
       if(opened){
           Log.e("UsbManager", "OpenDevice: already open");
           return 0;
       }

       if(requestedMode != CommunicationManagerBase.CommunicationMode.MODE_DUPLEX)
    	{
    		Log.e("UsbManager", "OpenDevice: fail, the communication mode is not duplex");
    		return -5;
    	}
       
       usbManagerApi = UsbManagerAPI.getInstance(context);
       int ret = usbManagerApi.openDevice(this);
       if(ret == 0)
       {
       	opened = true;
       	callback = cb;
       	communicationMode = requestedMode;
           Log.d("UsbManager","OpenDevice: success");
           connected = true;
       }
       else 
       {
       	Log.e("UsbManager", "OpenDevice: fail, ret=" + ret);
       }
       return ret;
   }

	@Override
	public synchronized int openDeviceWithSetpin(String mode, String setPinString,
			CommunicationCallBack cb) {
		return 0;
	}

	
	

   @Override
public synchronized int openDeviceWithSetpin(String mode, String setPinString,
			CommunicationCallBack cb, CommunicationManagerBase.CommunicationMode communicationMode) {
		return 0;
	}

   @Override
   public void onError(int code)
   {
		Log.d("UsbManager", "onError! "+code);
		// Runs before the callback check, so an unplug clears connected even when no callback is
		// set.
		if(code == USB_UNPLUG_ERROR) connected = false;
		// Only codes -1 to -5 and -10 reach the callback. Any other code is logged and dropped.
		if(callback == null){
			Log.e("UsbManager", "onError: fail, CallBack is null");
		}
		else if(code == FRAME_STX_ERROR){
			callback.onError(code, "protocol stx error");
			Log.d("UsbManager", "onError: code["+code+"] protocol stx error");
		}
		else if(code == FRAME_VERSION_ERROR){
			callback.onError(code, "protocol version error");
			Log.d("UsbManager", "onError: code["+code+"] protocol version error");
		}
		else if(code == FRAME_LENGTH_ERROR){
			callback.onError(code, "protocol length error");
			Log.d("UsbManager", "onError: code["+code+"] protocol length error");
		}
		else if(code == FRAME_LRC_ERROR){
			callback.onError(code, "protocol lrc error");
			Log.d("UsbManager", "onError: code["+code+"] protocol lrc error");
		}
		else if(code == FRAME_ETX_ERROR){
			callback.onError(code, "protocol etx error");
			Log.d("UsbManager", "onError: code["+code+"] protocol etx error");
		}
		else if(code == USB_UNPLUG_ERROR){
			callback.onError(code, "usb device unpluged");
			Log.d("UsbManager", "onError: code["+code+"] usb device unpluged");
		}
   }
   @Override
   public void onReceive(byte type, int len, byte[] data) {
		// Frame types other than 17 and 18 are ignored. The first len bytes of data are copied, so
		// data must hold at least len bytes.
		Log.d("UsbManager", "onReceive: suceess! "+ "type:["+type+"]len:["+len+"]data:["+data+"]");
		if(callback == null){
			Log.e("UsbManager","onReceive: fail, CallBack is null");
		}
		// type 0x12: progress data
		else if(type == 18){
			byte[] buffer = new byte[len];
			for(int i = 0; i < len; i++){
				buffer[i] = data[i];
			}
			callback.onProgress(buffer);
			Log.d("UsbManager", "onReceive-tlvType"+ type +",tlvLength="+ len +",tlvData="+ data);
		}
		// type 0x11: received data
		else if(type == 17){
			byte[] buffer = new byte[len];
			for(int i = 0; i < len; i++){
				buffer[i] = data[i];
			}
			callback.onReceive(buffer);
			Log.d("UsbManager", "onReceive-tlvType"+ type +",tlvLength="+ len +",tlvData="+ data);
		}
    }


	@Override
	public synchronized int exchangeData(List<Byte> sendData, long timeout) {
		// Uses whatever callback openDevice or an earlier exchangeData stored.
		return exchangeData(sendData, timeout, callback);
	}
	
	@Override
	public ArrayList<DeviceInfo> getBondedDevices() {
		return null;
	}
	
	
	/**
	 * Returns -1 if not open, -2 if no callback, the first negative write result, or 0. The
	 * timeout parameter is only logged, because each write uses a fixed 3000 ms. Example: 5000
	 * bytes gives packsize 2, so two 2048-byte packets are written from offsets 0 and 2048. Then
	 * offset becomes 4096 and size becomes 904 for a final packet, with onSendOK called three
	 * times. A write failure stops the loop and skips the remaining packets.
	 */
	@Override
	public synchronized int exchangeData(List<Byte> sendData, long timeout,CommunicationCallBack callback) {
		Log.d("UsbManager","exchangeData data:"+sendData+"timeout:"+timeout);
		if(!opened){
			Log.e("UsbManager", "exchangeData: fail, is not open");
			return -1;
		}
		if(CommunicationManagerBase.CommunicationMode.MODE_DUPLEX != communicationMode || callback == null){
			Log.e("UsbManager","exchangeData: fail, the communication mode is not duplex, or the CallBack parameter is null");
			return -2;
		}
		// Replaces the stored callback, so later onReceive and onError calls go to this one.
		this.callback = callback;
		int size = sendData.size();
		int sendCount = 0;
		int perPackSize = 2048;
		int offset = 0;
		if(size > perPackSize){
			int packsize = size/perPackSize;
			for(int i=0;i<packsize;i++){
				byte[] buffer = new byte[perPackSize];
				for(int j = 0; j < perPackSize; j++){
					buffer[j] = sendData.get(j+i*perPackSize).byteValue();
				}
				// Written with type 0x11, the same code onReceive treats as data.
				sendCount = usbManagerApi.writeDevice((byte)0x11, perPackSize, buffer,3000);
				if(sendCount<0){
					Log.e("UsbManager", "exchangeData: fail, ret="+sendCount);
					return sendCount;
				}else{
					Log.d("UsbManager", "exchangeData: success");
					callback.onSendOK();
				}
			}
			offset = packsize*perPackSize;
			size = size%perPackSize;
			// An exact multiple of 2048 leaves no remainder to write.
			if(size == 0){
				return 0;
			}
		}
		// Covers input of 2048 bytes or fewer, sent as one packet, and the remainder after full
		// packets. An empty list writes a zero-length packet.
		byte[] buffer = new byte[size];
		for(int i = 0; i < size; i++){
			buffer[i] = sendData.get(offset+i).byteValue();
		}
		sendCount = usbManagerApi.writeDevice((byte)0x11, size, buffer,3000);
		if(sendCount<0){
			Log.e("UsbManager", "exchangeData: fail, ret="+sendCount);
			return sendCount;
		}else{
			Log.d("UsbManager", "exchangeData: success");
			callback.onSendOK();
		}
		return 0;
	}

	@Override
	public synchronized int cancelExchange() {
		return 0;
	}

	@Override
	public synchronized void closeResource() {
	}

	@Override
	public synchronized void closeDevice() {
		// Does nothing when not open. Otherwise it closes through the API and clears both flags.
		if(opened){
			usbManagerApi.closeDevice();
			opened = false;
			Log.d("UsbManager", "closeDevice: success");
			connected = false;
		}
	}
	

	@Override
	public synchronized boolean calibrateCommParameter(String mode, CalibrateParamCallback cpcb) {
		return true;
	}

	@Override
	public synchronized void stopCalibrate() {
	}

	@Override
	public synchronized boolean isConnected() {
		// Reflects the last open, close or unplug error, not a live probe of the device.
		return connected;
	}

	@Override
	public void downLoad(String mode, DownloadCallback callback) {
	}

	@Override
	public void newDownload(String mode, DownloadCallback callback) {
		
	}

	@Override
	public void cancelDownload() {
		
	}

	@Override
	public void breakOpenProcess() {
	
	}
}
