package game;

import com.appsflyer.AppsFlyerLib;

import game.base.MyApplication;

import java.util.HashMap;
import java.util.Map;

/** In-app events from Lua to AppsFlyer: the value goes under the event's own name. */
public class AppsFlyerHelper {

    public static void logEvent(String eventName, String value) {
        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put(eventName, value);
        AppsFlyerLib.getInstance().logEvent(MyApplication.getAppContext(), eventName, eventValues);
    }
}
