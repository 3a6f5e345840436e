/*
 * Hosts the site in a single WebView built in code, registers a WebAppInterface under the name
 * "Android", and offers the methods that bridge relies on. Printing to the fixed address goes
 * JSON, then EscPosEncoder bytes, then BluetoothPrinterManager, and the outcome is reported back
 * to the page. Every method that touches the WebView or shows UI is wrapped in runOnUiThread,
 * because JavaScript interface calls arrive on a background thread.
 */
package site.tortavel.app

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.print.PrintManager
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import org.json.JSONObject

import site.tortavel.app.print.BluetoothPrinterManager

/** Tela principal: o site num WebView, com a ponte WebAppInterface exposta como "Android". */
class MainActivity : AppCompatActivity() {

    companion object {
        // A impressora embutida dos terminais Sunmi aparece como dispositivo Bluetooth pareado.
        private const val SUNMI_PRINTER_ADDRESS = "00:11:22:33:44:55"
    }

    private lateinit var webView: WebView
    /**
     * Lazy, so the manager is built on the first printer call, and it gets the application context
     * rather than the activity.
     */
    private val bluetoothPrinter by lazy { BluetoothPrinterManager(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Os links continuam dentro do app.
        webView.webViewClient = WebViewClient()
        // The page reaches the bridge as window.Android, so this name must match what the site
        // calls.
        webView.addJavascriptInterface(WebAppInterface(this), "Android")
        webView.loadUrl(getString(R.string.site_url))

        // No Android 12+ as permissões que o BluetoothPrinterManager verifica são pedidas aqui.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Before Android 12 these permissions do not exist, so nothing is requested at
            // runtime.
            requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN), 1)
        }
    }

    /**
     * Compares the second element of each paired pair with the fixed address, so a match on name
     * alone does not count.
     */
    fun isSunmiPrinterAvailable(): Boolean =
        bluetoothPrinter.listPairedPrinters().any { it.second == SUNMI_PRINTER_ADDRESS }

    fun printViaSunmi(printableContentJson: String): Boolean {
        // A null from the encoder, such as for a non-array, an empty array or a line without text,
        // returns false before any Bluetooth work starts.
        val data = EscPosEncoder.encode(printableContentJson) ?: return false
        return bluetoothPrinter.printBytes(data, SUNMI_PRINTER_ADDRESS) is BluetoothPrinterManager.PrintResult.Success
    }

    fun notifyPrintResult(success: Boolean, message: String) = runOnUiThread {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        // The boolean becomes a bare true or false, and JSONObject.quote turns the message into an
        // escaped JS string literal, giving for example onPrintResult(true, "Impresso com sucesso
        // via Bluetooth"). The leading guard keeps pages without a handler from throwing.
        webView.evaluateJavascript("window.onPrintResult && window.onPrintResult($success, ${JSONObject.quote(message)})", null)
    }

    fun printCurrentPage(jobTitle: String) = runOnUiThread {
        val printManager = getSystemService(PRINT_SERVICE) as PrintManager
        // Null attributes leave the paper and layout choices to the system print dialog.
        printManager.print(jobTitle, webView.createPrintDocumentAdapter(jobTitle), null)
    }

    fun performLogout() = runOnUiThread {
        // Session data goes first (cookies, then storage, cache and history), and only then is the
        // site URL reloaded, so it starts with no login.
        CookieManager.getInstance().removeAllCookies(null)
        WebStorage.getInstance().deleteAllData()
        webView.clearCache(true)
        webView.clearHistory()
        webView.loadUrl(getString(R.string.site_url))
    }
}
