/*
 * Checks that MainActivity runs under SyvaVoTiendaApp, loads the store URL in a JavaScript-enabled
 * WebView that exposes AndroidPrinterInterface, and requests BLUETOOTH_CONNECT.
 */
package pro.syvavo.tienda

import android.Manifest
import android.webkit.WebView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun arrancaLaTiendaConLaImpresoraRegistrada() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertTrue(activity.application is SyvaVoTiendaApp)
        assertEquals(activity.getString(R.string.app_name), activity.title)
        val webView = shadowOf(activity).contentView as WebView
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals("https://tienda.syvavo.pro/", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidPrinter") is AndroidPrinterInterface)
        // This holds only when Robolectric runs Android 12 or newer, because MainActivity requests
        // the permission only from that version on.
        assertTrue(Manifest.permission.BLUETOOTH_CONNECT in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }
}
