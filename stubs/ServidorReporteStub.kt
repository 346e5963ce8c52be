// Stand-in del servidor de reportes de la tienda: hace con Apache PDFBox un PDF real de cada pedido
// y anota los detalles de comanda marcados como impresos.
package pro.syvavo.tienda.stubs

import com.sun.net.httpserver.HttpServer
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** Servidor HTTP en 127.0.0.1 que solo atiende `Authorization: Bearer <token>`; si no, 401 */
class ServidorReporteStub(private val token: String, puerto: Int = 0) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", puerto), 0)
    val peticiones = CopyOnWriteArrayList<String>()
    val detallesImpresos = CopyOnWriteArrayList<String>()
    val puerto get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            val ruta = exchange.requestURI.path
            peticiones.add("${exchange.requestMethod} $ruta")
            val body = String(exchange.requestBody.readBytes(), Charsets.UTF_8)
            when {
                exchange.requestHeaders.getFirst("Authorization") != "Bearer $token" -> exchange.sendResponseHeaders(401, -1)
                exchange.requestMethod == "POST" -> {
                    val pdf = crearPdf(JSONObject(body))
                    exchange.sendResponseHeaders(200, pdf.size.toLong())
                    exchange.responseBody.write(pdf)
                }
                exchange.requestMethod == "PUT" -> detallesImpresos.add(ruta).also { exchange.sendResponseHeaders(204, -1) }
                else -> exchange.sendResponseHeaders(405, -1)
            }
            exchange.close()
        }
        server.start()
    }

    /** Una página de ancho de ticket con nombreArchivo y cada parámetro como `clave: valor` */
    private fun crearPdf(pedido: JSONObject): ByteArray = PDDocument().use { documento ->
        val parametros = pedido.getJSONObject("parametros")
        val lineas = listOf(pedido.getString("nombreArchivo")) + parametros.keys().asSequence().map { "$it: ${parametros.get(it)}" }
        val pagina = PDPage(PDRectangle(226f, 40f + 16f * lineas.size))
        documento.addPage(pagina)
        PDPageContentStream(documento, pagina).use {
            it.beginText()
            it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 11f)
            it.newLineAtOffset(10f, pagina.mediaBox.height - 10f)
            lineas.forEach { linea -> it.newLineAtOffset(0f, -16f); it.showText(linea) }
            it.endText()
        }
        ByteArrayOutputStream().also { documento.save(it) }.toByteArray()
    }

    override fun close() = server.stop(0)
}
