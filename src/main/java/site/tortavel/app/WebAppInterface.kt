/*
 * Exposes native Android features to the page's JavaScript: toasts, clipboard copy, WhatsApp
 * links, device detection and printing. Sunmi printing, page printing and logout are handed to
 * MainActivity, so they do nothing or return false when the context is any other type. Bluetooth
 * printing encodes the JSON with EscPosEncoder, sends the bytes through BluetoothPrinterManager on
 * a new thread, and reports the outcome through MainActivity.notifyPrintResult. The chosen printer
 * address is stored by the manager, and isPosTerminal reuses both the Sunmi check and that stored
 * selection.
 */
package site.tortavel.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.JavascriptInterface
import android.widget.Toast

import org.json.JSONArray
import org.json.JSONObject

import site.tortavel.app.print.BluetoothPrinterManager

/**
 * Ponte entre o JavaScript do site e
 * o código nativo Kotlin do app TopPrêmios.
 *
 * Capacidades expostas:
 * - showToast / share / copiar
 * - Detecção de dispositivo (getDeviceModel)
 * - Impressão Sunmi embutida
 * - Impressão Bluetooth ESC-POS (Stone/Vero/PAX/Ingenico/etc.)
 * - Impressão genérica da página atual
 */
class WebAppInterface(private val context: Context) {

    /**
     * Built from the application context, so the manager keeps no reference to the activity that
     * was passed in.
     */
    private val bluetoothPrinter = BluetoothPrinterManager(context.applicationContext)

    // ---------------- Notificações / Utilidades ----------------
    @JavascriptInterface
    fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * JvmOverloads adds a Java overload that takes only the text and uses the default label.
     */
    @JavascriptInterface
    @JvmOverloads
    fun copyToClipboard(text: String, label: String = "TopPrêmios") {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
        Toast.makeText(context, context.getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show()
    }

    @JavascriptInterface
    fun shareToWhatsApp(phone: String, message: String) {
        try {
            // Keeps digits only, so "+55 (11) 2345-6789" becomes "551123456789" before it is
            // placed in the link.
            val num = phone.replace(Regex("[^0-9]"), "")
            val encoded = Uri.encode(message)
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=$num&text=$encoded"))
            // A context that is not an activity needs this flag to start an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(context, "WhatsApp não encontrado", Toast.LENGTH_SHORT).show()
        }
    }

    // ---------------- Detecção do Dispositivo ----------------
    @JavascriptInterface
    fun getDeviceModel(): String = "${Build.MODEL}/${Build.MANUFACTURER}".uppercase()

    /**
     * Detecta se este dispositivo é um terminal POS (não é celular).
     * Aceita marcas comuns de terminais POS + dispositivos com Sunmi embutida/BT configurada.
     */
    @JavascriptInterface
    fun isPosTerminal(): Boolean {
        // Joins five build fields and uppercases them, so a manufacturer "Sunmi" matches the
        // signal "SUNMI" as a substring.
        val raw = "${Build.MODEL} ${Build.MANUFACTURER} ${Build.BRAND} ${Build.PRODUCT} ${Build.DEVICE}".uppercase()
        val posSignals = listOf(
            "STONE", "VERO", "PAX", "SUNMI", "INGENICO", "GERTEC",
            "VERIFONE", "IMIN", "NEWLAND", "WIZARPOS", "CENTERM", "TELPO"
        )
        // A name match returns true without asking the Sunmi service or the stored printer
        // address.
        if (posSignals.any { raw.contains(it) }) return true
        // Dispositivo com impressora Sunmi disponível OU impressora BT já configurada
        return isSunmiSupported() || temImpressoraBluetoothConfigurada()
    }

    // ---------------- Impressão via Sunmi ----------------
    @JavascriptInterface
    fun isSunmiSupported(): Boolean {
        // Gives false when the bridge was created with any context other than MainActivity.
        val activity = context as? MainActivity ?: return false
        return activity.isSunmiPrinterAvailable()
    }

    @JavascriptInterface
    fun printSunmi(printableContentJson: String): Boolean {
        val activity = context as? MainActivity ?: return false
        return activity.printViaSunmi(printableContentJson)
    }

    // ---------------- Impressão via Bluetooth ESC-POS ----------------
    @JavascriptInterface
    fun listarImpressorasBluetooth(): String {
        val arr = JSONArray()
        // Each paired printer becomes {"name", "address"}; with no printers the result is "[]".
        for ((name, address) in bluetoothPrinter.listPairedPrinters()) {
            val o = JSONObject()
            o.put("name", name)
            o.put("address", address)
            arr.put(o)
        }
        return arr.toString()
    }

    @JavascriptInterface
    fun selecionarImpressoraBluetooth(macAddress: String) {
        bluetoothPrinter.setSelectedPrinterAddress(macAddress)
    }

    /**
     * A null, empty or whitespace-only address counts as no printer configured.
     */
    @JavascriptInterface
    fun temImpressoraBluetoothConfigurada(): Boolean =
        !bluetoothPrinter.getSelectedPrinterAddress().isNullOrBlank()

    @JavascriptInterface
    fun printViaBluetooth(printableContentJson: String) {
        // Encoding and Bluetooth I/O run on a separate thread, so the JavaScript call returns at
        // once and the outcome arrives later through notifyPrintResult, called from this thread.
        Thread {
            val data = EscPosEncoder.encode(printableContentJson)
            val activity = context as? MainActivity
            // An encoding failure is reported before any connection to the printer is tried.
            if (data == null) {
                activity?.notifyPrintResult(false, "Erro ao codificar conteúdo para ESC/POS")
                return@Thread
            }
            val r = bluetoothPrinter.printBytes(data)
            // The when covers both PrintResult subtypes, and the failure text comes from the
            // manager.
            when (r) {
                is BluetoothPrinterManager.PrintResult.Success ->
                    activity?.notifyPrintResult(true, "Impresso com sucesso via Bluetooth")
                is BluetoothPrinterManager.PrintResult.Failure ->
                    activity?.notifyPrintResult(false, r.reason)
            }
        }.start()
    }

    // ---------------- Impressão genérica ----------------
    @JavascriptInterface
    fun print() {
        // Uses a fixed job title, while printTicket lets the page pass its own title.
        val activity = context as? MainActivity ?: return
        activity.printCurrentPage("Bilhete_TortaVel")
    }

    @JavascriptInterface
    @JvmOverloads
    fun printTicket(jobTitle: String = "Bilhete_TortaVel") {
        val activity = context as? MainActivity ?: return
        activity.printCurrentPage(jobTitle)
    }

    // ---------------- Sessão / versão ----------------
    @JavascriptInterface
    fun logout() {
        val activity = context as? MainActivity ?: return
        activity.performLogout()
    }

    /**
     * Fixed values returned as written, not read from the installed package.
     */
    @JavascriptInterface
    fun getAppVersion(): Int = 11

    @JavascriptInterface
    fun getAppVersionName(): String = "1.4.1"

    @JavascriptInterface
    fun isNativeApp(): Boolean = true

    @JavascriptInterface
    fun isPrinterSupported(): Boolean = true
}
