/*
 * Runs one order JSON through the same path the page uses, against a local report server on port
 * 8089, and saves the bytes the printer received to target/impresion.bin. The order file must
 * contain the token the server will accept.
 */
package pro.syvavo.tienda

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import pro.syvavo.tienda.stubs.ServidorReporteStub
import java.io.File

/** Arranque de ejemplo, fuera de la suite: `mvn test -Dtest=Ejemplo -Dpedido=stubs/pedido.json` (ver README) */
@RunWith(RobolectricTestRunner::class)
class Ejemplo {

    @Test
    fun imprimirPedido() {
        ShadowLog.stream = System.out
        val pedido = File(System.getProperty("pedido", "stubs/pedido.json")).readText()
        ServidorReporteStub(JSONObject(pedido).getString("token"), 8089).use { servidor ->
            val impresora = System.getProperty("impresora", "InnerPrinter")
            // An empty impresora property pairs no device at all, so the run shows the behaviour
            // without a printer.
            val bytes = imprimirDesdeLaPagina(pedido, *listOfNotNull(impresora.ifEmpty { null }).toTypedArray())
            File("target/impresion.bin").writeBytes(bytes)
            println("Bytes recibidos por la impresora: ${bytes.size} (target/impresion.bin)")
            println("Detalles de comanda marcados como impresos: ${servidor.detallesImpresos}")
        }
    }
}
