/*
 * Robolectric unit tests that drive the ModusEcho Cordova plugin through a real PluginManager
 * built from plugin.xml, without a browser. setUp runs before every test and wires a web view
 * whose overridden sendPluginResult stores each reply in the shared result field. exec then issues
 * one action and checks the status and message stored there. install adds fake packages to the
 * shadow package manager, so checkWebView can find them.
 */
package com.brivitro.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Xml;

import java.io.FileReader;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class ModusEchoTest {

    private Activity activity;
    private CordovaWebViewImpl webView;
    private PluginManager pluginManager;
    private PluginResult result;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader("plugin.xml"));
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(xml);
        // Replies are captured here instead of reaching JavaScript, so exec can only read them if
        // the plugin answers before pluginManager.exec returns.
        webView = new CordovaWebViewImpl(new SystemWebViewEngine(activity, parser.getPreferences())) {
            @Override
            public void sendPluginResult(PluginResult cr, String callbackId) {
                result = cr;
            }
        };
        webView.init(new CordovaInterfaceImpl(activity), parser.getPluginEntries(), parser.getPreferences());
        pluginManager = webView.getPluginManager();
    }

    private void exec(String action, String args, PluginResult.Status status, String message) {
        // Clearing first keeps a reply from an earlier call from passing this check; if the plugin
        // sends nothing, result stays null and getStatus throws, which fails the test.
        result = null;
        pluginManager.exec("ModusEcho", action, "ModusEcho1", args);
        // getStatus returns an int, so the expected enum is compared by its ordinal.
        assertEquals(status.ordinal(), result.getStatus());
        // A null message skips the text check, for replies whose wording varies and is checked by
        // the caller.
        if (message != null) {
            assertEquals(message, result.getStrMessage());
        }
    }

    private void install(String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        Shadows.shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void echo() {
        exec("echo", "[\"hello\"]", PluginResult.Status.OK, "hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        exec("echo", "[\"\"]", PluginResult.Status.ERROR, "Empty message!");
    }

    @Test
    public void encryptPassword() {
        exec("encryptPassword", "[\"user\",\"secret\"]", PluginResult.Status.OK, "nNmolAGEHy0iVVaLazzd8X==");
        exec("encryptPassword", "[\"\",\"secret\"]", PluginResult.Status.ERROR, "Empty message!");
        // Each empty argument gets its own error text: an empty user gives "Empty message!", an
        // empty password gives "Empty Password!".
        exec("encryptPassword", "[\"user\",\"\"]", PluginResult.Status.ERROR, "Empty Password!");
    }

    @Test
    public void base64Encode() {
        // The expected reply is the second argument, then "||", then the encoded first argument.
        exec("base64Encode", "[\"hello world\",\"k\"]", PluginResult.Status.OK, "k||aGVsbG8gd29ybGQ=");
    }

    @Test
    public void checkWebView() throws Exception {
        install("com.android.chrome", "120.0.6099.43");
        // From versionName "120.0.6099.43" the test expects only "120", the part before the first
        // dot, after the "1||" prefix.
        exec("checkWebView", "[]", PluginResult.Status.OK, "1||120");
        // Calling execute directly, bypassing PluginManager, must still report the action as
        // handled.
        assertTrue(pluginManager.getPlugin("ModusEcho").execute("checkWebView", "[]", new CallbackContext("ModusEcho2", webView)));
    }

    @Test
    public void checkWebViewBeforeNougat() {
        install("com.google.android.webview", "61.0.3163.98");
        int sdk = Build.VERSION.SDK_INT;
        // SDK 23 sends the plugin down its pre-Nougat path, which reads
        // com.google.android.webview; the finally block restores the static field, which is shared
        // by all later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            exec("checkWebView", "[]", PluginResult.Status.OK, "0||61");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void checkWebViewNotFound() {
        // With no package installed the lookup fails, so only the status is checked here and the
        // message is matched loosely below.
        exec("checkWebView", "[]", PluginResult.Status.ERROR, null);
        assertTrue(result.getStrMessage().startsWith("Exception in checkWebView ::::"));
        assertTrue(result.getStrMessage().contains("NameNotFoundException"));
    }

    @Test
    public void unknownAction() {
        // An action the plugin does not handle must end as INVALID_ACTION.
        exec("nothing", "[]", PluginResult.Status.INVALID_ACTION, null);
    }
}
