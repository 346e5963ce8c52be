/*
 * End-to-end tests of a print request made as the page makes it. ServidorReporteStub checks the
 * token and serves a PDF, the app prints to a paired InnerPrinter, and the server's request log
 * shows which HTTP calls were made.
 */
package pro.syvavo.tienda

import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.syvavo.tienda.stubs.ServidorReporteStub

@RunWith(RobolectricTestRunner::class)
class PrintJobTest {

    private val servidor = ServidorReporteStub("token-valido")
    /**
     * The server was created on port 0, so the port the OS picked is read back here.
     */
    private val url = "http://127.0.0.1:${servidor.puerto}"

    @After
    fun cerrarServidor() = servidor.close()

    private fun imprimir(token: String) = imprimirDesdeLaPagina(
        """{"numeroCopias": 2, "token": "$token", "urlServidorReporte": "$url/reportes",
        "urlServidorActualizarDetalleComanda": "$url/comandas/7/detalles/3",
        "archivoImprimir": {"nombreArchivo": "ticket", "parametros": {"mesa": "Terraza 2"}}}""",
        "InnerPrinter"
    )

    @Test
    fun imprimeLasCopiasYMarcaElDetalleImpreso() {
        val bytes = imprimir("token-valido")

        // Dos copias iguales: init, raster de 72 bytes por fila con puntos, avance y corte parcial
        val copia = bytes.copyOf(bytes.size / 2)
        // Two copies are requested, so both halves of the output must match byte for byte.
        assertArrayEquals(copia, bytes.copyOfRange(bytes.size / 2, bytes.size))
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1B, 0x61, 1, 0x1D, 0x76, 0x30, 0, 72, 0), copia.copyOf(11))
        // Skipping the 13-byte header and the 6-byte trailer, at least one raster byte must be
        // non-zero, meaning something was drawn.
        assertTrue(copia.copyOfRange(13, copia.size - 6).any { it != 0.toByte() })
        assertArrayEquals(byteArrayOf(0x1D, 0x56, 1), copia.copyOfRange(copia.size - 3, copia.size))
        assertEquals(listOf("/comandas/7/detalles/3"), servidor.detallesImpresos)
    }

    @Test
    fun unCampoEnBlancoNoPideNiImprime() {
        assertEquals(0, imprimir(" ").size)
        // The test expects a blank field to stop the job before any HTTP request.
        assertTrue(servidor.peticiones.isEmpty())
    }

    @Test
    fun tokenRechazadoNoImprimeNiActualiza() {
        assertEquals(0, imprimir("token-caducado").size)
        // The POST gets a 401, so no PDF, no printing and no PUT follow.
        assertEquals(listOf("POST /reportes"), servidor.peticiones)
    }
}
