/*
 * Exposes four actions to the web layer of a Cordova app, dispatched by name in execute, each
 * reading positional arguments from the JSON array and answering through the callback context.
 * encryptPassword hashes the message with SHA-512, hex-encodes the digest, takes its first 16
 * characters as an AES key and returns the Base64 of the encrypted password. base64Encode returns
 * the key and the Base64 message joined by "||". checkWebView chooses a package by API level and
 * returns a flag and that package's major version in the same "||" form.
 */
package com.brivitro.plugin;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ModusEcho extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Each branch returns true once handled; a missing argument index makes getString throw
        // JSONException, and an unknown action returns false so Cordova treats it as not handled.
        if ("echo".equals(action)) {
            String message = args.getString(0);
            this.echo(message, callbackContext);
            return true;
        }else if ("encryptPassword".equals(action)) {
            String message = args.getString(0);
            String password= args.getString(1);
            this.encryptPassword(message,password,callbackContext);
            return true;
        }else if ("base64Encode".equals(action)) {
            String message = args.getString(0);
            String type= args.getString(1);
            this.base64Encode(message,type,callbackContext);
            return true;
        }else if ("checkWebView".equals(action)) {
            this.checkWebView(callbackContext);
            return true;
        }
        return false;
    }

    private void echo(String message, CallbackContext callbackContext) {
        // A null or empty message gets an error and shows no toast.
        if (message != null && message.length() > 0) {
            Toast.makeText(webView.getContext(), message, Toast.LENGTH_LONG).show();
            callbackContext.success(message);
        } else {
            callbackContext.error("Empty message!");
        }
    }

    private void encryptPassword(String message, String password, CallbackContext callbackContext) {
        String returnVal="";

            if (message != null && message.length() > 0) {
                if (password != null && password.length() > 0) {
                    try {

                        // AES key: first 16 hex characters of the SHA-512 digest of the message; IV is all zeros.
                        MessageDigest digest = MessageDigest.getInstance("SHA-512");
                        byte[] keyBytes = digest.digest(message.getBytes());
                        // The 64-byte digest becomes 128 hex characters, and the first 16 are
                        // ASCII, so their UTF-8 bytes form a 16-byte AES-128 key, e.g. digest
                        // bytes 0x0a,0xff,... give key text starting "0aff".
                        keyBytes = byteArrayToHexString(keyBytes).substring(0, 16).getBytes("UTF-8");

                        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
                        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(new byte[16]));
                        // PKCS5 padding rounds up to the next multiple of 16, so a 5-byte password
                        // yields 16 ciphertext bytes and 24 Base64 characters.
                        byte[] encrypted = cipher.doFinal(password.getBytes());

                        returnVal = new String(Base64.encodeBase64(encrypted));

                    } catch (Exception e) {
                        callbackContext.error("Exception in encryptPassword ::::"+e);
                    }
                } else {
                    callbackContext.error("Empty Password!");
                }

            } else {
                callbackContext.error("Empty message!");
            }
        callbackContext.success(returnVal);
    }

    private void base64Encode(String message, String key, CallbackContext callbackContext) {
        // The key prefix is set before encoding, so for key "t" and message "hi" the result is
        // "t||aGk=".
        String returnVal=key+"||";

        try
        {
            byte[] encodedBytes = Base64.encodeBase64(message.getBytes());
            returnVal+=new String(encodedBytes);
        }
        catch(Exception e)
        {
            callbackContext.error("Exception in base64Encode ::::"+e);
        }
        callbackContext.success(returnVal);
    }

    public static String byteArrayToHexString(byte[] b)
    {
        StringBuffer result = new StringBuffer();
        for (byte aB : b) {
            // Masking turns the signed byte into 0 to 255, e.g. -1 becomes 255 and prints "ff";
            // values below 16 get a leading zero so every byte is exactly two characters, e.g. 10
            // gives "0a".
            int intVal = aB & 0xff;
            if (intVal < 0x10)
                result.append("0");
            result.append(Integer.toHexString(intVal));
        }
        return result.toString();
    }

    private void checkWebView(CallbackContext callbackContext) {
        String returnVal="";
        // Flag 1 marks that the branch for API levels above M was taken; 0 marks the other
        // package.
        int flag=0;

        PackageManager pm = cordova.getActivity().getApplicationContext().getPackageManager();
        PackageInfo info;

        try {
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
            {
                info= pm.getPackageInfo("com.android.chrome", 0 );
                flag=1;
            }
            else
            {
                info= pm.getPackageInfo("com.google.android.webview", 0 );
            }
            String versionName = info.versionName;
            // Only the text before the first dot is kept, so version "120.0.1" with flag 1 returns
            // "1||120".
            String majorVersion = versionName.split("\\.")[0];
            returnVal=flag+"||"+majorVersion;
            callbackContext.success(returnVal);
        }
        catch(android.content.pm.PackageManager.NameNotFoundException e) {
            Log.e("WebViewCheck", "Android System WebView is not found");
            callbackContext.error("Exception in checkWebView ::::"+e);
        }
    }
}
