/*
 * Exercises each WebAppInterface method against a real MainActivity under Robolectric. Bluetooth
 * state, permissions, toasts, the clipboard and Build fields come from Robolectric shadows, and
 * printed bytes are read back from the shadow RFCOMM socket. The system print service is replaced
 * by RecordingPrintManager, which only records job titles. Each test starts a fresh activity,
 * while the bonded devices and permissions are set by the test that needs them.
 */
package site.tortavel.app

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import site.tortavel.app.print.BluetoothPrinterManager

/** Stands in for Android's print service, which Robolectric does not shadow: it records the job titles. */
@Implements(PrintManager::class)
class RecordingPrintManager {
    companion object {
        /**
         * Static, so titles from earlier tests stay in the list until a test clears it.
         */
        val jobTitles = mutableListOf<String>()
    }

    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
        jobTitles.add(printJobName)
        return null
    }
}

/** Each job of the bridge, called as the page's JavaScript calls it on the MainActivity that exposes it. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val adapter: BluetoothAdapter =
        (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * The same UUID has to be used when opening the socket in sent, so that read-back reaches the
     * shadow socket that holds the printed bytes.
     */
    private val spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * One plain-string line and one object line, so both encoder branches run.
     */
    private val ticket = """["Pedido 1", {"text": "Total", "align": "right", "bold": true}]"""
    private lateinit var main: MainActivity
    private lateinit var webView: WebView
    private lateinit var bridge: WebAppInterface

    @Before
    fun startMain() {
        // Runs before every test, so each one gets a new activity, WebView and bridge instance.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = main.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // Fetches the exact object MainActivity registered, rather than building its own.
        bridge = shadowOf(webView).getJavascriptInterface("Android") as WebAppInterface
    }

    /**
     * Grants both permissions, turns the adapter on and bonds the devices, returning them in
     * argument order so callers can destructure the first.
     */
    private fun printerOn(vararg printers: Pair<String, String>): List<BluetoothDevice> {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
        val devices = printers.map { (name, mac) -> adapter.getRemoteDevice(mac).also { shadowOf(it).setName(name) } }
        shadowOf(adapter).setBondedDevices(devices.toSet())
        return devices
    }

    private fun sent(device: BluetoothDevice): ByteArray {
        // Drains what the device's shadow socket received, which is an empty array when nothing
        // was sent.
        val sink = shadowOf(device.createRfcommSocketToServiceRecord(spp)).outputStreamSink
        return ByteArray(sink.available()).also { sink.read(it) }
    }

    /** The page reaches only @JavascriptInterface methods with exactly as many arguments as it passes. */
    private fun jsCall(name: String, vararg args: String) {
        // Looks up the overload with one String parameter per argument. A NoSuchMethodException or
        // a missing annotation fails the test, so jsCall("copyToClipboard", "PIX-456") proves a
        // one-argument overload is visible to JavaScript.
        val method = WebAppInterface::class.java.getMethod(name, *Array(args.size) { String::class.java })
        assertTrue(method.isAnnotationPresent(JavascriptInterface::class.java))
        method.invoke(bridge, *args)
    }

    /** Prints through the bridge and waits, idling the main looper, for the toast that reports the result. */
    private fun printViaBluetooth(json: String): String? {
        // The result arrives asynchronously as a toast, so the count is taken first and the main
        // looper is idled every 10 ms for up to 5 s until it rises.
        val toasts = ShadowToast.shownToastCount()
        bridge.printViaBluetooth(json)
        val deadline = System.currentTimeMillis() + 5000
        while (ShadowToast.shownToastCount() == toasts && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // After a timeout this still returns the previous toast, and a wrong message then fails
        // the assertion.
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun showToastShowsTheMessage() {
        bridge.showToast("Olá")
        assertEquals("Olá", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun copyToClipboardHoldsTextUnderLabelAndToasts() {
        bridge.copyToClipboard("PIX-123", "Código")
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip!!
        assertEquals("PIX-123", clip.getItemAt(0).text.toString())
        assertEquals("Código", clip.description.label.toString())
        assertEquals("Copiado para a área de transferência", ShadowToast.getTextOfLatestToast())
        jsCall("copyToClipboard", "PIX-456")
        assertEquals("PIX-456", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun shareToWhatsAppOpensSendLinkOrSaysNotFound() {
        // The phone is reduced to digits, so "+55 (11) 99999-0000" becomes 5511999990000, and the
        // text is URI-encoded.
        bridge.shareToWhatsApp("+55 (11) 99999-0000", "Olá & tchau")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://api.whatsapp.com/send?phone=5511999990000&text=" + Uri.encode("Olá & tchau"), intent.dataString)

        // From here, starting an activity nobody resolves throws, which makes the bridge show the
        // not-found toast.
        shadowOf(app).checkActivities(true)
        bridge.shareToWhatsApp("5511999990000", "Oi")
        assertEquals("WhatsApp não encontrado", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deviceDetectionByBrandInAnyFieldOrPrinter() {
        ShadowBuild.setModel("Pixel 8")
        ShadowBuild.setManufacturer("Google")
        // Model and manufacturer are joined with "/" and uppercased.
        assertEquals("PIXEL 8/GOOGLE", bridge.getDeviceModel())
        assertFalse(bridge.isPosTerminal())
        // A brand in the device field alone is enough, with the model still "Pixel 8".
        ShadowBuild.setDevice("gertec_gpos720")
        assertTrue(bridge.isPosTerminal())

        ShadowBuild.setDevice("husky")
        // With no brand match, a configured Bluetooth printer by itself still makes the device
        // count as a POS terminal.
        bridge.selecionarImpressoraBluetooth("AA:BB:CC:DD:EE:01")
        assertTrue(bridge.temImpressoraBluetoothConfigurada())
        assertTrue(bridge.isPosTerminal())
    }

    @Test
    fun listsPairedPrintersSortedByNameOrNoneWhenOffOrNotGranted() {
        // Bonded in Zebra, Bematech order, yet listed sorted by name.
        printerOn("Zebra" to "AA:BB:CC:DD:EE:02", "Bematech" to "AA:BB:CC:DD:EE:01")
        assertEquals(
            """[{"name":"Bematech","address":"AA:BB:CC:DD:EE:01"},{"name":"Zebra","address":"AA:BB:CC:DD:EE:02"}]""",
            bridge.listarImpressorasBluetooth()
        )
        shadowOf(adapter).setEnabled(false)
        assertEquals("[]", bridge.listarImpressorasBluetooth())
        shadowOf(adapter).setEnabled(true)
        // Denying only BLUETOOTH_CONNECT is enough to hide every printer.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals("[]", bridge.listarImpressorasBluetooth())
    }

    @Test
    fun printViaBluetoothSendsEncodedTicketAndTellsThePage() {
        val (printer) = printerOn("Bematech" to "AA:BB:CC:DD:EE:01")
        bridge.selecionarImpressoraBluetooth(printer.address)
        assertEquals("Impresso com sucesso via Bluetooth", printViaBluetooth(ticket))
        // The bytes on the socket equal the encoder's output, so nothing is added or reordered on
        // the way.
        assertArrayEquals(EscPosEncoder.encode(ticket), sent(printer))
        assertEquals(
            "window.onPrintResult && window.onPrintResult(true, \"Impresso com sucesso via Bluetooth\")",
            shadowOf(webView).lastEvaluatedJavascript
        )

        // Clears the shadow device state, so the later sent check sees only what the failing call
        // wrote.
        ShadowBluetoothDevice.reset()
        // "{}" is not a JSON array, so encoding fails and nothing reaches the socket.
        assertEquals("Erro ao codificar conteúdo para ESC/POS", printViaBluetooth("{}"))
        assertEquals(0, sent(printer).size)
    }

    @Test
    fun printViaBluetoothReportsEachRefusal() {
        // Each step removes one refusal: missing permission, then no selection, then a selected
        // address that is not bonded, then the adapter being off. Each message shows which check
        // the bridge hit.
        assertEquals("Permissão BLUETOOTH_CONNECT não concedida", printViaBluetooth(ticket))
        printerOn("Bematech" to "AA:BB:CC:DD:EE:01")
        assertEquals("Nenhuma impressora Bluetooth configurada para este terminal", printViaBluetooth(ticket))
        bridge.selecionarImpressoraBluetooth("AA:BB:CC:DD:EE:09")
        assertEquals("Impressora configurada (AA:BB:CC:DD:EE:09) não está mais pareada", printViaBluetooth(ticket))
        shadowOf(adapter).setEnabled(false)
        assertEquals("Bluetooth desligado neste terminal", printViaBluetooth(ticket))
    }

    @Test
    fun sunmiPrintsOnInnerPrinterAndKeepsTheBluetoothChoice() {
        // Without a bonded device at the fixed address, support is false and printing returns
        // false without sending.
        assertFalse(bridge.isSunmiSupported())
        assertFalse(bridge.printSunmi(ticket))

        val (inner) = printerOn("InnerPrinter" to "00:11:22:33:44:55")
        bridge.selecionarImpressoraBluetooth("AA:BB:CC:DD:EE:01")
        assertTrue(bridge.isSunmiSupported())
        assertTrue(bridge.printSunmi(ticket))
        assertArrayEquals(EscPosEncoder.encode(ticket), sent(inner))
        // A new manager instance still reads the earlier selection, so it is stored outside the
        // instance, and Sunmi printing did not replace it.
        assertEquals("AA:BB:CC:DD:EE:01", BluetoothPrinterManager(app).getSelectedPrinterAddress())
    }

    @Test
    fun escPosEncoderRules() {
        val lines = """["Oi", {"text": "ç", "align": "center", "bold": true, "size": 2}, {"text": "R", "align": "right"}]"""
        // Each line has the same nine-byte header: alignment, bold and size. A string line gets
        // all zeros, size 2 gives 0x11, and the non-ASCII character becomes a single PC850 byte.
        val expected = byteArrayOf(0x1B, 0x40, 0x1B, 0x74, 2) +
            byteArrayOf(0x1B, 0x61, 0, 0x1B, 0x45, 0, 0x1D, 0x21, 0, 'O'.code.toByte(), 'i'.code.toByte(), 0x0A) +
            byteArrayOf(0x1B, 0x61, 1, 0x1B, 0x45, 1, 0x1D, 0x21, 0x11, 0x87.toByte(), 0x0A) +
            byteArrayOf(0x1B, 0x61, 2, 0x1B, 0x45, 0, 0x1D, 0x21, 0, 'R'.code.toByte(), 0x0A) +
            byteArrayOf(0x1B, 0x64, 4)
        assertArrayEquals(expected, EscPosEncoder.encode(lines))
        // In order, these are an object instead of an array, text that is not JSON, an empty
        // array, a line object with no text, and a line that is a number.
        for (bad in listOf("{\"text\": \"x\"}", "não é json", "[]", "[{\"align\": \"center\"}]", "[1]")) {
            assertNull(bad, EscPosEncoder.encode(bad))
        }
    }

    @Test
    @Config(shadows = [RecordingPrintManager::class])
    fun printAndPrintTicketReachThePrintService() {
        // The list is static, so it is cleared to hold only this test's jobs.
        RecordingPrintManager.jobTitles.clear()
        bridge.print()
        bridge.printTicket("Bilhete_1")
        // Calling with no arguments takes the same default title as print().
        jsCall("printTicket")
        assertEquals(listOf("Bilhete_TortaVel", "Bilhete_1", "Bilhete_TortaVel"), RecordingPrintManager.jobTitles)
    }

    @Test
    fun logoutRemovesCookiesAndReloadsTheSite() {
        val site = main.getString(R.string.site_url)
        CookieManager.getInstance().setCookie(site, "sessao=abc")
        // Loading a sub-page first shows that logout reloads the site root, not the current page.
        webView.loadUrl(site + "conta")
        bridge.logout()
        assertNull(CookieManager.getInstance().getCookie(site))
        assertEquals(site, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun appVersionIsTheInstalledPackages() {
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        // Both values come from the installed package, with the code passed through as a string
        // that parses to the long version code.
        assertEquals(info.longVersionCode, bridge.getAppVersion().toLong())
        assertEquals(info.versionName, bridge.getAppVersionName())
    }
}
