/*
 * Declares an Application subclass that adds no behavior beyond the default Application.
 */
package pro.syvavo.tienda

import android.app.Application

class SyvaVoTiendaApp : Application()
