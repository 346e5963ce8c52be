package pro.syvavo.tienda

import android.Manifest
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/** Dirección de la tienda web */
private const val URL_TIENDA = "https://tienda.syvavo.pro/"

/** Muestra la tienda web en un WebView que le expone [AndroidPrinterInterface] como `AndroidPrinter` */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // La navegación se queda dentro de la app
        webView.webViewClient = WebViewClient()
        webView.addJavascriptInterface(AndroidPrinterInterface(this), "AndroidPrinter")
        setContentView(webView)

        // Desde Android 12, BluetoothPrinterHelper necesita BLUETOOTH_CONNECT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 1)
        }
        webView.loadUrl(URL_TIENDA)
    }
}
