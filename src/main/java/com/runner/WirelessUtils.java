package com.runner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WirelessUtils {

	public WirelessUtils() {
	}
	
	//entry point to execute.
	public String execute(String action, JSONArray args) {
		try {
			if (action.equals("btSetup")) {
				btSetup();
			} 
			else if(action.equals("btPairedDevices")) {
				return btGetPairedDevices().toString();
			} 
			else if(action.equals("btExists")) {
				return String.valueOf(hasBluetooth());
			} 
			else if(action.equals("btActivate")) {
				activate(args.getBoolean(0));
			} 
			else if(action.equals("btDeactivate")) {
				deactivate(args.getBoolean(0));
			} 
			else if(action.equals("btIsActive")) {
				return String.valueOf(isActive());
			}
			else if(action.equals("sendFile")) {
				return sendFile(args.getString(0), args.getString(1));
			}
			else if(action.equals("sendText")) {
				sendText(args.getString(0), args.getString(1));
			}
			else if(action.equals("btDiscoverable")) {
				makeDiscoverable();
			}
			return null;
		}
		catch(Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}
	
	//define se o bluetooth is active.
	private boolean isActive() {
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		return bluetooth != null && bluetooth.isEnabled();
	}

	//activate the bluetooth.
	private void activate(boolean silently) {	
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		if(bluetooth == null) return; // no Bluetooth on this device
		// Silent mode toggles the adapter directly. Otherwise the system dialog is shown, and only
		// when the state would change.
		if(silently) {
			bluetooth.enable();
		}
		else {
			if(!bluetooth.isEnabled()) {
				Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				app.contexto.startActivity(intent);				
			}			
		}
	}

	//torna um dispositivo bluetooth descobrivel
	private void makeDiscoverable() { 
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();			
		if(bluetooth != null) {
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			app.contexto.startActivity(intent);
		}					
	}	
	
	//	deactivate the bluetooth.
	private void deactivate(boolean silently) { 
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		if(bluetooth == null) return; // no Bluetooth on this device
		if(silently) {
			bluetooth.disable();
		}
		else {
			if(bluetooth.isEnabled()) {
				// The disable request uses a literal action string rather than a BluetoothAdapter
				// constant.
				Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_DISABLE");
				app.contexto.startActivity(intent);				
			}
		}
	}
	
	//retorna os devices pareados.
	private JSONObject btGetPairedDevices() throws JSONException {
		JSONObject obj = new JSONObject();
		
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		if(bluetooth != null) {
			// Devices are keyed by address, so two devices with the same name stay separate. No
			// adapter or no paired devices gives "{}".
			Set<BluetoothDevice> pairedDevices = bluetooth.getBondedDevices();
			
			if (pairedDevices.size() > 0) {
			    for (BluetoothDevice device : pairedDevices) {
			    	// org.json drops the key when the value is null, so a device without a name is
			    	// left out.
			    	obj.put(device.getAddress(), device.getName());
			    }
			}
		}
		
		return obj;
	}
	
	public boolean isSynch(String action) {
		return true;
	}
	
	//Envia um arquivo.
	private String sendFile(String pathToFile, String mime)	throws IOException {
		File  file = new File(pathToFile);
		
		//direcionando o arquivo para uma intent de envio.
		Intent intent = new Intent();	
		// The receiving app alone is given read rights, to this file only, through the app's FileProvider.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setAction(Intent.ACTION_SEND);
		intent.setType(mime);			
		// The provider authority must equal the package name. A file outside the provider's
		// configured paths throws, and execute returns that message.
		intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(app.contexto, app.contexto.getPackageName(), file));
		app.contexto.startActivity(intent);		
		
		return "";
	}

	//envia um texto simples.
	private void sendText(String subject, String text) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		
		//enviar um texto simples.
		intent.setType("text/plain");		
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		
		app.contexto.startActivity(intent);		
	}
	
	//abre uma janela para configurar o bluetooth. 
	private void btSetup() { 
		// Launched every time, even when Bluetooth is already on.
		Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		app.contexto.startActivity(intent);
	}
	
	
	//define se o celular tem bluetooth ou não.
	private boolean hasBluetooth() { 
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		return bluetooth != null;
	}
}
