package com.runner;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Relays analytics calls from the page to Firebase, tagging events with the last screen reported.
 */
public class TrackerUtils extends app{

  Activity activity = (Activity)contexto;
  public FirebaseAnalytics mFirebaseAnalytics  = FirebaseAnalytics.getInstance(activity);
  public String screenName = "null";

  /**
   * The last element of sendEvent's args is the event name, and the ones before it are key/value
   * pairs. For example, ["btn","ok","buy"] logs "buy" with btn=ok. Every error is swallowed and
   * the string "null" is always returned.
   */
  public String execute(String action, JSONArray args) throws Exception
  {
    try {
      if(action.equals("sendEvent")){
          String event = "";
          ArrayList<String>  eventParams = new ArrayList<>();
          for(int i = 0; i < args.length();i++){
            if(i == (args.length() -1)){
              event = args.get(i).toString();
            }else{
              eventParams.add(args.get(i).toString());
            }
          }
          sendEvent(event, eventParams);
      }else if(action.equals("setVisitedScreen")){
        // Stored so that every later event and click carries this screen. It starts as the literal
        // "null".
        screenName = args.get(0).toString();
        setVisitedScreen();
      }else if(action.equals("sendComponent")){
        sendComponent(args.get(0).toString());
      }else if(action.equals("sendUserProperty")){
        String name = args.get(0).toString();
        String value = args.get(1).toString();
        sendUserProperty(name, value);
      }

    }
    catch(Exception ex)
    {
    }
    return "null";
  }

  /**
   * Registra eventos e parâmetros do Google Analytics/Firebase. Envie o nome do evento e os parâmetros (chave e valor).
   * O primeiro parâmetro sempre será a tela em que a ação ocorreu.
   * @param event
   */
  public void sendEvent(String event, ArrayList<String> eventParams){
    try{
      Bundle bundle = new Bundle();
      bundle.putString("screen",this.screenName);
      // Reads two entries per step. An odd count throws on get(i+1), which is caught below, and
      // the event is not logged.
      for(int i = 0; i < eventParams.size();i+=2){
        bundle.putString(eventParams.get(i).toString(),eventParams.get(i+1).toString());
      }
      mFirebaseAnalytics.logEvent(event, bundle);
    }catch (Exception ex){
      System.out.print(ex);
    }
  }

  /**
   * Registra cliques em componentes. Envie o componente que foi clicado.
   * @param component
   */
  public void sendComponent(String component){
    try{
      Bundle bundle = new Bundle();
      bundle.putString("screen",this.screenName);
      bundle.putString("component",component);
      mFirebaseAnalytics.logEvent("component_click", bundle);
    }catch (Exception ex){
      System.out.print(ex);
    }
  }

  /**
   * Registra uma propriedade do usuário. Envie o nome e o valor da propriedade.
   * Exemplo de uso: sendUserProperty("propriedade","valor")
   * @param name
   * @param value
   */
  public void sendUserProperty(String name, String value){
    try{
      mFirebaseAnalytics.setUserProperty(name, value);

    }catch (Exception ex){
      System.out.print(ex);
    }
  }

  /**
   * Registra uma visualização da tela atual.
   */
  public void setVisitedScreen(){

    try{
      Bundle bundle = new Bundle();
      bundle.putString("screen_name",this.screenName);
      mFirebaseAnalytics.logEvent("visited_screen", bundle);

    }catch (Exception ex){
      System.out.print(ex);
    }
  }
}
