package com.norsazo.mixit;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;

import android.app.Activity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cordova as the app runs it: an activity, CordovaInterfaceImpl, the plugins of res/xml/config.xml
 * and PluginManager. The web view records each reply by callback id.
 */
public class CordovaHost {
    public final Activity activity;
    public final CordovaInterfaceImpl cordova;
    private final PluginManager pluginManager;
    private final Map<String, PluginResult> replies = new ConcurrentHashMap<>();
    private int nextCallbackId;

    public CordovaHost() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cordova = new CordovaInterfaceImpl(activity);
        CordovaWebView webView = mock(CordovaWebView.class);
        // sendPluginResult takes the result first and the callback id second. A later reply for
        // the same id replaces the earlier one.
        doAnswer(call -> replies.put(call.getArgument(1), call.getArgument(0)))
                .when(webView).sendPluginResult(any(), anyString());
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        pluginManager = new PluginManager(webView, cordova, parser.getPluginEntries());
    }

    /** Calls a plugin as the JavaScript bridge does; returns the callback id. */
    public String exec(String service, String action, String rawArgs) {
        // Ids are the service name plus a counter, e.g. AmxPlugin0 then AmxPlugin1, so each call's
        // reply is kept apart.
        String callbackId = service + nextCallbackId++;
        pluginManager.exec(service, action, callbackId, rawArgs);
        return callbackId;
    }

    /** Runs the main looper until the reply for callbackId arrives or the time is up. */
    public PluginResult await(String callbackId, long millis) throws InterruptedException {
        BluetoothHost.runMainLooperUntil(() -> replies.containsKey(callbackId), millis);
        // Null when no reply arrived in time, which tests use to assert that a call is still
        // pending.
        return replies.get(callbackId);
    }
}
