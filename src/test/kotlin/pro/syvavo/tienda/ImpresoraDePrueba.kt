package pro.syvavo.tienda

import android.Manifest
import android.bluetooth.BluetoothManager
import android.os.Looper
import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.UUID

fun adaptadorBluetooth() =
    RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter

/** Empareja dispositivos con esos nombres; retorna dónde leer lo que recibe el socket de la impresora */
fun emparejarImpresora(vararg nombres: String): PipedInputStream {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    val adaptador = adaptadorBluetooth()
    shadowOf(adaptador).setEnabled(true)
    val dispositivos = nombres.mapIndexed { i, nombre ->
        adaptador.getRemoteDevice("00:11:22:33:44:0$i").also { shadowOf(it).setName(nombre) }
    }
    shadowOf(adaptador).setBondedDevices(dispositivos.toSet())
    // Robolectric da a todo dispositivo el mismo socket
    val recibido = PipedInputStream(1 shl 20)
    dispositivos.firstOrNull()?.let {
        shadowOf(it.createRfcommSocketToServiceRecord(UUID.randomUUID())).setOutputStream(PipedOutputStream(recibido))
    }
    return recibido
}

fun PipedInputStream.bytesRecibidos() = ByteArray(available()).also { if (it.isNotEmpty()) read(it) }

/**
 * Empareja esas impresoras, abre la app y llama a "AndroidPrinter".imprimir(json) como la página;
 * cuando terminan los trabajos que lanzó, retorna lo que recibió la impresora.
 */
fun imprimirDesdeLaPagina(json: String, vararg impresoras: String): ByteArray {
    val recibido = emparejarImpresora(*impresoras)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val interfaz = shadowOf(shadowOf(activity).contentView as WebView).getJavascriptInterface("AndroidPrinter") as AndroidPrinterInterface
    interfaz.imprimir(json)
    val trabajos = ReflectionHelpers.getField<CoroutineScope>(interfaz, "scope").coroutineContext[Job]!!
    val limite = System.currentTimeMillis() + 60_000
    do {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    } while (trabajos.children.any() && System.currentTimeMillis() < limite)
    return recibido.bytesRecibidos()
}
