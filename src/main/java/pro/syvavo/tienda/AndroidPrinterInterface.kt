/*
 * Takes a JSON print request from a web page, checks that the fields needed to fetch the report
 * are present, then, in a coroutine, downloads the PDF, prints it and, when a status URL is given,
 * notifies the server.
 */
package pro.syvavo.tienda

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AndroidPrinterInterface(private val context: Context) {

    /**
     * SupervisorJob keeps one failed print job from cancelling the scope, so later requests can
     * still be launched.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @JavascriptInterface
    fun imprimir(jsonData: String) {
        // The token is masked so it does not end up in the log
        Log.v("TAG", jsonData.replace(Regex("\"token\"\\s*:\\s*\"[^\"]*\""), "\"token\":\"***\""))
        try {
            val json = JSONObject(jsonData)
            // A missing copy count defaults to 1; a present but non-numeric value throws
            // JSONException, which the catch below handles.
            val numeroCopias = if (json.has("numeroCopias")) json.getInt("numeroCopias") else 1
            val urlServidorReporte = if (json.has("urlServidorReporte")) json.getString("urlServidorReporte") else null
            val urlServidorActualizarDetalleComanda = if (json.has("urlServidorActualizarDetalleComanda")) json.getString("urlServidorActualizarDetalleComanda") else null
            val token = if (json.has("token")) json.getString("token") else null
            val archivoImprimir = if (json.has("archivoImprimir")) json.getJSONObject("archivoImprimir") else null
            val impresora = if (json.has("impresora")) json.getJSONObject("impresora") else null
            val parametros = archivoImprimir?.optJSONObject("parametros")
            val nombreArchivo = archivoImprimir?.optString("nombreArchivo")
            impresora?.takeIf { it.has("nombre") }?.getString("nombre")

            // If any of these four values is missing, the request stops before any download; the
            // status URL is optional.
            if (urlServidorReporte.isNullOrBlank() || token.isNullOrBlank() || parametros == null || nombreArchivo.isNullOrBlank()) {
                Log.e("AndroidPrinter", "Faltan datos para descargar el PDF a imprimir")
                return
            }

            // launch returns at once, so the JavaScript call does not wait; errors thrown inside
            // the coroutine are not caught by the surrounding try.
            scope.launch {
                val pdfFile = downloadPdfForPrinting(
                    context,
                    urlServidorReporte,
                    token,
                    parametros,
                    nombreArchivo
                )
                if (pdfFile != null) {
                    val success = printPdfWithImin(context, pdfFile, numeroCopias)
                    if (!success) {
                        Log.e("AndroidPrinter", "No se pudo imprimir el PDF usando PrinterLibrary")
                    }
                    // The status update runs after any print attempt, even a failed one, as long
                    // as a PDF was downloaded.
                    if (!urlServidorActualizarDetalleComanda.isNullOrBlank()) {
                        withContext(Dispatchers.IO) {
                            updatePrintStatus(urlServidorActualizarDetalleComanda, token)
                        }
                    }
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
