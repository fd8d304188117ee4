package com.runner;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Messenger;

import com.waze.sdk.WazeSDKManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes action names to the WazeSDKManager singleton. Every call returns a string, which is empty
 * when there is nothing to report.
 */
public class WazeUtils extends app {
	private boolean initiateSDK;
		
	public String execute(String action, JSONArray args) throws JSONException {
		
		if (action.equals("startSDK")) { //iniciando o SDK
			Intent intent = new Intent(contexto, app.class);
			Messenger messenger = new Messenger(new WazeMessageHandler((app) contexto));
			PendingIntent pendingIntent = PendingIntent.getActivity(contexto, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			// The first argument is passed as a string as the last initSDK parameter. The result
			// is kept in a field across calls.
			initiateSDK = WazeSDKManager.getInstance().initSDK(contexto, messenger, pendingIntent, -1, -1, args.get(0).toString());
			
			//aguarda a inicialização do SDK
			try {
				// Blocks the calling thread for two seconds on every startSDK, even when init has
				// already failed.
				Thread.currentThread().sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			if(!initiateSDK) { //se não foi possivel fazer integração com waze
				JSONObject obj = new JSONObject();
				obj.put("mensagem", "Não foi possível inicializar o Waze");
				return obj.toString();
			} 
			
			// A successful start immediately requests a drive, passing args index 2 first and
			// index 1 second.
			WazeSDKManager.getInstance().driveRequest(args.getDouble(2), args.getDouble(1));
				
		} 		
		else if(action.equals("terminateSDK")) { //finaliza o SDK
			WazeSDKManager.getInstance().terminateSDK();
			
		} 
		else if(action.equals("openWaze")) {	//abre o waze
			WazeSDKManager.getInstance().openWaze();
			
		} 
		else if(action.equals("getWazebuildnumber")) { //procura o wazeBuildNumber instalado no smartphone
			return WazeSDKManager.getInstance().getWazebuildnumber(contexto);			
		}
		else if(action.equals("stopNavigationRequest")) { //para a navegação
			WazeSDKManager.getInstance().stopNavigationRequest();		
		}
		//navegação sem parar de seguir o endereço anterior
		else if(action.equals("searchRequestWithNavigation")) {
			WazeSDKManager.getInstance().searchRequestWithNavigation(args.get(0).toString(), args.getDouble(2), args.getDouble(1));
		}
		else if(action.equals("searchRequest")) { //navegação interrompendo a navegação do endereço anterior
			WazeSDKManager.getInstance().searchRequest(args.get(0).toString());
		}
		else if(action.equals("driveRequest")) { //navegação interrompendo a navegação do endereço anterior
			WazeSDKManager.getInstance().driveRequest(args.getDouble(2), args.getDouble(1));
		}
		
		// Unknown actions also end up here.
		return "";
	}
	
	
}
