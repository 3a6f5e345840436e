package site.tortavel.app.print

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.UUID

/**
 * Gerencia conexão Bluetooth Clássico (SPP/serial) e envio de comandos ESC/POS
 * para impressoras pareadas via Bluetooth.
 *
 * O terminal Android já deve estar pareado com a impressora em Configurações
 * do sistema; o app não faz pairing — apenas conecta ao dispositivo pareado.
 *
 * Um ponteiro para a impressora escolhida é armazenado em SharedPreferences.
 */
class BluetoothPrinterManager(private val context: Context) {

    companion object {
        private const val PREFS_NAME = "tortavel_printer_prefs"
        private const val PREF_SELECTED_MAC = "selected_printer_mac"

        // UUID padrão SPP (Serial Port Profile).
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    sealed class PrintResult {
        object Success : PrintResult()
        data class Failure(val reason: String, val exception: Throwable? = null) : PrintResult()
    }

    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        manager?.adapter ?: BluetoothAdapter.getDefaultAdapter()
    }

    fun hasConnectPermission(): Boolean {
        // Before Android 12, connecting needs only install-time permissions, so there is nothing
        // to check at runtime.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    /** Lista nome+MAC das impressoras Bluetooth já pareadas neste terminal. */
    fun listPairedPrinters(): List<Pair<String, String>> {
        if (!hasConnectPermission()) return emptyList()
        val adapter = bluetoothAdapter ?: return emptyList()
        if (!adapter.isEnabled) return emptyList()
        // Devices without a name are shown with an empty name and sorted to the front.
        return adapter.bondedDevices.map { it.name.orEmpty() to it.address }.sortedBy { it.first }
    }

    fun getSelectedPrinterAddress(): String? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(PREF_SELECTED_MAC, null)
    }

    fun setSelectedPrinterAddress(macAddress: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(PREF_SELECTED_MAC, macAddress).apply()
    }

    /**
     * Envia o buffer ESC/POS para a impressora configurada (ou para printerAddress, se dado).
     * Executa I/O bloqueante — chamar a partir de thread de background (ex: Dispatchers.IO).
     */
    fun printBytes(escPosBytes: ByteArray, printerAddress: String? = getSelectedPrinterAddress()): PrintResult {
        if (!hasConnectPermission()) {
            return PrintResult.Failure("Permissão BLUETOOTH_CONNECT não concedida")
        }
        val adapter = bluetoothAdapter
            ?: return PrintResult.Failure("Este terminal não possui adaptador Bluetooth")
        if (!adapter.isEnabled) {
            return PrintResult.Failure("Bluetooth desligado neste terminal")
        }
        val address = printerAddress
            ?: return PrintResult.Failure("Nenhuma impressora Bluetooth configurada para este terminal")

        // The selected MAC is only a saved pointer; if the device was unpaired in the system
        // settings, printing fails instead of trying to connect to an unknown device.
        val device = adapter.bondedDevices.firstOrNull { it.address == address }
            ?: return PrintResult.Failure("Impressora configurada ($address) não está mais pareada")

        // On Android 12 and newer, cancelDiscovery() requires BLUETOOTH_SCAN, so its absence is
        // reported as a failure instead of surfacing as a SecurityException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(
                    context, Manifest.permission.BLUETOOTH_SCAN
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return PrintResult.Failure("Permissão BLUETOOTH_SCAN não concedida")
            }
        }

        // An ongoing discovery scan slows down or breaks RFCOMM connections, so it is cancelled
        // before connecting.
        adapter.cancelDiscovery()

        var socket: BluetoothSocket? = null
        var connected = false
        try {
            socket = try {
                device.createRfcommSocketToServiceRecord(SPP_UUID)
            } catch (e: IOException) {
                null
            }
            if (socket != null) {
                try {
                    socket.connect()
                    connected = true
                } catch (e: IOException) {
                    // The failed secure socket is closed and cleared so that the finally block
                    // never closes it a second time and the insecure attempt starts from a new
                    // socket.
                    try {
                        socket.close()
                    } catch (_: IOException) {
                    }
                    socket = null
                }
            }

            // Se a conexão segura falhar, tenta um socket inseguro.
            if (!connected) {
                // Any IOException from creating or connecting the insecure socket is not caught
                // here; it goes to the outer handler and becomes a Failure.
                socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
                socket.connect()
            }

            // The secure attempt sets connected only after connect() succeeds, and otherwise the
            // insecure branch assigns socket or throws, so socket is never null at this point.
            val output = socket!!.outputStream
            output.write(escPosBytes)
            output.flush()
            // Pequena pausa antes de fechar o socket.
            Thread.sleep(300)
            return PrintResult.Success
        } catch (e: IOException) {
            return PrintResult.Failure(
                "Falha ao conectar/enviar para a impressora: ${e.message}",
                e
            )
        } catch (e: SecurityException) {
            return PrintResult.Failure("Permissão negada pelo sistema ao conectar: ${e.message}", e)
        } finally {
            // This runs on every path, including success, so the connection is always released and
            // a close error never replaces the result.
            try {
                socket?.close()
            } catch (_: IOException) {
            }
        }
    }
}
