/*
 * Fetches a report PDF from the store's report server, renders its pages to bitmaps, sends them to
 * the Bluetooth printer, and can mark a comanda detail as printed. downloadPdfForPrinting POSTs
 * the file name and parameters with a bearer token and saves the response in the cache.
 * printPdfWithImin takes that file, renders each page with PdfRenderer and hands the bitmaps to
 * BluetoothPrinterHelper.printBitmaps. Both suspend functions switch to Dispatchers.IO, while
 * updatePrintStatus does its network call on the caller's thread.
 */
package pro.syvavo.tienda

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

private const val TAG = "AndroidPrinter"

/** Descarga el PDF del reporte a la caché como `<nombreArchivo>.pdf`; null si el servidor no responde 200 */
suspend fun downloadPdfForPrinting(
    context: Context,
    urlServidorReporte: String,
    token: String,
    parametros: JSONObject,
    nombreArchivo: String
): File? = withContext(Dispatchers.IO) {
    try {
        val connection = URL(urlServidorReporte).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.doOutput = true
        // The request body is {"nombreArchivo": ..., "parametros": {...}}, with the parameters
        // object nested exactly as the caller passed it.
        val body = JSONObject().put("nombreArchivo", nombreArchivo).put("parametros", parametros)
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        // Reading responseCode is what sends the request. Any status other than 200, such as a 401
        // for a rejected token, returns null and writes no file.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            Log.e(TAG, "El servidor de reportes respondió ${connection.responseCode} al pedir el PDF")
            return@withContext null
        }
        // A later download with the same name overwrites the cached file; for example, "ticket"
        // always lands in cacheDir/ticket.pdf.
        val pdfFile = File(context.cacheDir, "$nombreArchivo.pdf")
        connection.inputStream.use { input -> pdfFile.outputStream().use { input.copyTo(it) } }
        pdfFile
    } catch (e: IOException) {
        Log.e(TAG, "Error al descargar el PDF a imprimir", e)
        null
    }
}

/** Imprime las páginas del PDF [numeroCopias] veces en la impresora Bluetooth (en un iMin, "InnerPrinter") */
suspend fun printPdfWithImin(context: Context, pdfFile: File, numeroCopias: Int): Boolean =
    withContext(Dispatchers.IO) {
        val bitmaps = mutableListOf<Bitmap>()
        try {
            PdfRenderer(ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
                for (index in 0 until renderer.pageCount) {
                    renderer.openPage(index).use { page ->
                        val width = maxOf(page.width, BluetoothPrinterHelper.PRINTER_WIDTH_PX)
                        // The height keeps the aspect ratio, multiplying before dividing: a page
                        // 200 wide and 100 tall with a printer width of 400 gives 100*400/200 =
                        // 200 rows.
                        val bitmap = Bitmap.createBitmap(width, page.height * width / page.width, Bitmap.Config.ARGB_8888)
                        // A new ARGB_8888 bitmap starts transparent, so it is painted white before
                        // render draws over it.
                        bitmap.eraseColor(Color.WHITE)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                        bitmaps.add(bitmap)
                    }
                }
            }
            // The result of printBitmaps becomes this function's result, and printing starts only
            // after the renderer has been closed.
            BluetoothPrinterHelper.printBitmaps(context, bitmaps, numeroCopias)
        } catch (e: IOException) {
            Log.e(TAG, "Error al abrir el PDF a imprimir", e)
            false
        } finally {
            // The bitmaps are recycled after success, failure or an exception, so none outlive the
            // call.
            bitmaps.forEach { it.recycle() }
        }
    }

/** Marca el detalle de la comanda como impreso; los errores solo se registran */
fun updatePrintStatus(urlServidorActualizarDetalleComanda: String, token: String) {
    try {
        val connection = URL(urlServidorActualizarDetalleComanda).openConnection() as HttpURLConnection
        connection.requestMethod = "PUT"
        connection.setRequestProperty("Authorization", "Bearer $token")
        // Reading responseCode sends the PUT with no body. The status is only logged and never
        // checked.
        Log.d(TAG, "Actualización del estado de impresión: HTTP ${connection.responseCode}")
    } catch (e: IOException) {
        Log.e(TAG, "Error al actualizar el estado de impresión", e)
    }
}
