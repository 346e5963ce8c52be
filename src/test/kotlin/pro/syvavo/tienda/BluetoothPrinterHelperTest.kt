/*
 * Robolectric tests for BluetoothPrinterHelper: which paired device findPrinter picks, and the
 * exact ESC/POS bytes printBitmaps writes to the printer socket. emparejarImpresora pairs shadow
 * devices and returns a pipe that receives whatever the socket gets.
 */
package pro.syvavo.tienda

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothPrinterHelperTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun findPrinterPrefiereNombresConocidosYLuegoCualquierPrinter() {
        emparejarImpresora("POS-80 printer", "Gprinter")
        // Gprinter wins even though "POS-80 printer" is paired first, so list order alone does not
        // decide.
        assertEquals("Gprinter", BluetoothPrinterHelper.findPrinter(context)?.name)

        emparejarImpresora("Auriculares", "POS-80 printer")
        assertEquals("POS-80 printer", BluetoothPrinterHelper.findPrinter(context)?.name)

        // Once the adapter is disabled, no printer is returned even though the devices stay
        // paired.
        shadowOf(adaptadorBluetooth()).setEnabled(false)
        assertNull(BluetoothPrinterHelper.findPrinter(context))
    }

    @Test
    fun printBitmapsEnviaCadaCopiaComoRasterRecortado() {
        val recibido = emparejarImpresora("InnerPrinter")
        val pagina = Bitmap.createBitmap(576, 100, Bitmap.Config.ARGB_8888)
        pagina.eraseColor(Color.WHITE)
        // Draws an 8-by-20 black block at x 8–15, y 40–59.
        for (y in 40 until 60) for (x in 8 until 16) pagina.setPixel(x, y, Color.BLACK)

        assertTrue(BluetoothPrinterHelper.printBitmaps(context, listOf(pagina), 2))

        // Recortada a las filas 32-67 (margen de 8 px): el bloque, en el byte 1 de las filas 8-27
        val raster = ByteArray(72 * 36) { i -> if (i % 72 == 1 && i / 72 in 8 until 28) -1 else 0 }
        // Each copy is ESC @ (init), ESC a 1 (centre), GS v 0 with 72 bytes per row (576/8) and 36
        // rows as little-endian words, the raster, ESC d 3 (feed) and GS V 1 (partial cut).
        val copia = byteArrayOf(0x1B, 0x40, 0x1B, 0x61, 1, 0x1D, 0x76, 0x30, 0, 72, 0, 36, 0) + raster +
            byteArrayOf(0x1B, 0x64, 3, 0x1D, 0x56, 1)
        assertArrayEquals(copia + copia, recibido.bytesRecibidos())

        shadowOf(adaptadorBluetooth()).setBondedDevices(emptySet())
        // With no bonded devices, printBitmaps reports failure.
        assertFalse(BluetoothPrinterHelper.printBitmaps(context, listOf(pagina), 1))
    }
}
