/*
 * Grants every page's geolocation request without asking and sends JavaScript console output to
 * Logcat: errors go under JS_ERROR and all other levels under JS_CONSOLE.
 */
package com.example.testjs;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

public class GeoWebChromeClient extends WebChromeClient {

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Автоматически разрешаем доступ к геолокации для любого источника.
        callback.invoke(origin, true, false); // true - разрешить доступ, false - не запоминать решение
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String msg = consoleMessage.message();
        int lineNumber = consoleMessage.lineNumber();
        String sourceId = consoleMessage.sourceId();

        if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            // Логируем ошибки JavaScript
            Log.e("JS_ERROR", String.format("JS Error: %s at line %d in %s", msg, lineNumber, sourceId));
        } else {
            // Логируем другие сообщения консоли
            Log.d("JS_CONSOLE", String.format("Line %d of %s: %s", lineNumber, sourceId, msg));
        }

        return true; // Возвращаем true: сообщение считается обработанным
    }
}
