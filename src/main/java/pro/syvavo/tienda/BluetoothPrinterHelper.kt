package pro.syvavo.tienda

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import java.io.IOException
import java.io.OutputStream
import java.util.UUID

/**
 * Helper para imprimir bitmaps vía Bluetooth SPP (Serial Port Profile).
 *
 * Prioridad de búsqueda:
 * 1. Nombres conocidos: "InnerPrinter", "Printer", "BlueTooth Printer", "Gprinter"
 * 2. Fallback: cualquier dispositivo con "printer" (case-insensitive) en el nombre
 */
object BluetoothPrinterHelper {

    private const val TAG = "BtPrinter"

    /** UUID para SPP (Serial Port Profile) */
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /** ESC/POS: ancho del papel en píxeles */
    const val PRINTER_WIDTH_PX = 576

    /**
     * Busca una impresora Bluetooth emparejada usando heurística de nombres.
     * Retorna el BluetoothDevice encontrado o null.
     */
    fun findPrinter(context: Context): BluetoothDevice? {
        val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter: BluetoothAdapter = btManager?.adapter ?: return null

        if (!adapter.isEnabled) {
            Log.e(TAG, "Bluetooth está deshabilitado")
            return null
        }

        val bonded = adapter.bondedDevices ?: return null
        Log.d(TAG, "Dispositivos emparejados: ${bonded.map { it.name }}")

        // Prioridad 1: nombres conocidos exactos
        val knownNames = listOf("InnerPrinter", "Printer", "BlueTooth Printer", "Gprinter")
        for (name in knownNames) {
            val device = bonded.firstOrNull { it.name.equals(name, ignoreCase = true) }
            if (device != null) {
                Log.d(TAG, "Impresora encontrada: ${device.name} [${device.address}]")
                return device
            }
        }

        // Fallback: cualquier dispositivo con "printer" en el nombre
        val fallback = bonded.firstOrNull {
            (it.name ?: "").contains("printer", ignoreCase = true)
        }
        if (fallback != null) {
            Log.d(TAG, "Impresora encontrada (fallback): ${fallback.name} [${fallback.address}]")
        } else {
            Log.e(TAG, "No se encontró ninguna impresora emparejada")
        }
        return fallback
    }

    /**
     * Imprime una lista de bitmaps en la impresora Bluetooth emparejada.
     * Cada bitmap se recorta y se imprime como una imagen ESC/POS (1 página = 1 imagen).
     */
    fun printBitmaps(context: Context, bitmaps: List<Bitmap>, copies: Int = 1): Boolean {
        val device = findPrinter(context)
        if (device == null) {
            Log.e(TAG, "No se encontró impresora Bluetooth emparejada")
            return false
        }

        var socket: BluetoothSocket? = null
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            Log.d(TAG, "Conectando a ${device.name}...")
            socket.connect()
            Log.d(TAG, "Conectado exitosamente a ${device.name}")

            val out = socket.outputStream

            repeat(copies.coerceAtLeast(1)) { copyIndex ->
                Log.d(TAG, "Imprimiendo copia ${copyIndex + 1}/$copies")
                sendEscPosInit(out)

                bitmaps.forEachIndexed { pageIndex, bmp ->
                    Log.d(TAG, "Enviando página ${pageIndex + 1}/${bitmaps.size}")
                    val trimmed = trimWhiteSpace(bmp)
                    printBitmapEscPos(out, trimmed)
                    if (trimmed !== bmp) trimmed.recycle()
                    sendFeedLines(out, 3)
                }

                sendPartialCut(out)
            }

            out.flush()
            Log.d(TAG, "Impresión completada exitosamente")
            return true

        } catch (e: IOException) {
            Log.e(TAG, "Error de comunicación Bluetooth con la impresora", e)
            return false
        } catch (e: Exception) {
            Log.e(TAG, "Error inesperado al imprimir", e)
            return false
        } finally {
            try { socket?.close() } catch (ignored: IOException) {}
        }
    }

    // ========== ESC/POS helpers ==========

    /** Inicializar impresora */
    private fun sendEscPosInit(out: OutputStream) {
        out.write(byteArrayOf(0x1B, 0x40))
    }

    /** Alinear al centro */
    private fun sendAlignCenter(out: OutputStream) {
        out.write(byteArrayOf(0x1B, 0x61, 0x01))
    }

    /**
     * Convierte un Bitmap a datos raster ESC/POS imprimibles, por bloques de filas.
     */
    private fun printBitmapEscPos(out: OutputStream, sourceBitmap: Bitmap) {
        // Escalar al ancho del papel si es necesario
        val bitmap = scaleBitmapToWidth(sourceBitmap, PRINTER_WIDTH_PX)

        val width = bitmap.width
        val height = bitmap.height

        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        val bytesPerRow = (width + 7) / 8

        // Centrar
        sendAlignCenter(out)

        // Enviar en bloques de hasta 200 líneas
        val maxLines = 200
        var yOffset = 0

        while (yOffset < height) {
            val blockHeight = minOf(maxLines, height - yOffset)

            val header = byteArrayOf(
                0x1D, 0x76, 0x30, 0x00,
                (bytesPerRow and 0xFF).toByte(), (bytesPerRow shr 8).toByte(),
                (blockHeight and 0xFF).toByte(), (blockHeight shr 8).toByte()
            )
            out.write(header)

            val buffer = ByteArray(bytesPerRow * blockHeight)
            for (y in 0 until blockHeight) {
                val srcY = yOffset + y
                for (x in 0 until width) {
                    val pixel = pixels[srcY * width + x]
                    val r = (pixel shr 16) and 0xFF
                    val g = (pixel shr 8) and 0xFF
                    val b = pixel and 0xFF
                    val lum = (0.299 * r + 0.587 * g + 0.114 * b).toInt()
                    if (lum < 128) {  // negro/gris oscuro = imprimir punto
                        val byteIdx = y * bytesPerRow + (x / 8)
                        val bitIdx = 7 - (x % 8)
                        buffer[byteIdx] = (buffer[byteIdx].toInt() or (1 shl bitIdx)).toByte()
                    }
                }
            }
            out.write(buffer)
            yOffset += blockHeight
        }

        // Liberar bitmap escalado si se creó uno nuevo
        if (bitmap !== sourceBitmap) bitmap.recycle()
    }

    /** Escala el bitmap al ancho solicitado manteniendo la relación de aspecto */
    private fun scaleBitmapToWidth(bitmap: Bitmap, targetWidth: Int): Bitmap {
        if (bitmap.width == targetWidth) return bitmap
        val ratio = targetWidth.toFloat() / bitmap.width
        val targetHeight = (bitmap.height * ratio).toInt()
        return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
    }

    /** ESC d n = Feed n líneas */
    private fun sendFeedLines(out: OutputStream, lines: Int) {
        out.write(byteArrayOf(0x1B, 0x64, lines.coerceIn(0, 255).toByte()))
    }

    /** Corte parcial */
    private fun sendPartialCut(out: OutputStream) {
        out.write(byteArrayOf(0x1D, 0x56, 0x01))
    }

    /**
     * Recorta espacios en blanco arriba y abajo del bitmap.
     * Elimina filas donde TODOS los píxeles son casi-blancos (brillo >= 250).
     * Mantiene un margen de 8px para evitar cortar contenido.
     */
    private fun trimWhiteSpace(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        val threshold = 250  // Umbral de blanco (0-255)
        var top = 0
        var bottom = height - 1

        // Encontrar la primera fila con contenido (no-blanco)
        for (y in 0 until height) {
            if (!isRowWhite(pixels, y, width, threshold)) {
                top = y
                break
            }
            if (y == height - 1) return bitmap  // todo blanco, devolver original
        }

        // Encontrar la última fila con contenido
        for (y in height - 1 downTo top) {
            if (!isRowWhite(pixels, y, width, threshold)) {
                bottom = y
                break
            }
        }

        // Añadir pequeño margen (8px arriba y abajo para evitar cortar bordes)
        val margin = 8
        top = (top - margin).coerceAtLeast(0)
        bottom = (bottom + margin).coerceAtMost(height - 1)

        val trimmedHeight = bottom - top + 1
        if (trimmedHeight >= height) return bitmap  // sin cambios

        Log.d(TAG, "Recortando: original=${height}px → recortado=${trimmedHeight}px (top=$top, bottom=$bottom)")
        return Bitmap.createBitmap(bitmap, 0, top, width, trimmedHeight)
    }

    /** Verifica si una fila completa es casi-blanca */
    private fun isRowWhite(pixels: IntArray, row: Int, width: Int, threshold: Int): Boolean {
        val rowOffset = row * width
        for (x in 0 until width) {
            val pixel = pixels[rowOffset + x]
            val r = (pixel shr 16) and 0xFF
            val g = (pixel shr 8) and 0xFF
            val b = pixel and 0xFF
            val brightness = (r + g + b) / 3
            if (brightness < threshold) return false
        }
        return true
    }
}
