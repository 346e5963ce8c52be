// Stand-in de android.graphics.pdf.PdfRenderer, cuya biblioteca nativa Robolectric no trae:
// sombras de PdfRenderer y PdfRenderer.Page que abren y dibujan el PDF con Apache PDFBox.
package pro.syvavo.tienda.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.io.FileInputStream

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {

    @RealObject
    private lateinit var renderer: PdfRenderer
    private lateinit var input: ParcelFileDescriptor
    lateinit var documento: PDDocument

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        this.input = input
        documento = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    fun getPageCount() = documento.numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java, from(PdfRenderer::class.java, renderer), from(Int::class.java, index)
    )

    @Implementation
    fun close() {
        documento.close()
        input.close()
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {

    private lateinit var documento: PDDocument
    private var index = 0

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        documento = Shadow.extract<ShadowPdfRenderer>(renderer).documento
        this.index = index
    }

    @Implementation
    fun getWidth() = documento.getPage(index).mediaBox.width.toInt()

    @Implementation
    fun getHeight() = documento.getPage(index).mediaBox.height.toInt()

    /** Dibuja la página escalada al ancho del Bitmap */
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        // Ignores destClip, transform and renderMode, which Android's render uses or checks (it
        // throws on other modes); the page is scaled only by the bitmap's width.
        val imagen = PDFRenderer(documento).renderImage(index, destination.width / getWidth().toFloat(), ImageType.RGB)
        val ancho = minOf(imagen.width, destination.width)
        val alto = minOf(imagen.height, destination.height)
        destination.setPixels(imagen.getRGB(0, 0, ancho, alto, null, 0, ancho), 0, ancho, 0, 0, ancho, alto)
    }

    /**
     * Empty, and openPage never checks for an open page, whereas Android throws
     * IllegalStateException if one is still open.
     */
    @Implementation
    fun close() {}
}
