package gr.fentano.paymentservice

import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import gr.fentano.paymentconnector.controller.IService
import gr.fentano.paymentconnector.controller.IServiceCallback
import gr.fentano.paymentconnector.entity.ControllerASyncResponse
import gr.fentano.paymentconnector.entity.ControllerSyncRequest
import gr.fentano.paymentconnector.entity.ControllerSyncResponse
import gr.fentano.paymentconnector.entity.print.requests.PrintRequest
import org.json.JSONObject
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Stand-in for the payment application's service: that application runs beside the client on the
 * POS terminal, with the printer and the barcode scanner, and is not part of this project. It
 * answers the client's requests in the JSON that PaymentControllerClient reads, from the request
 * and the state it holds. The scanner is a device, so a test or example feeds its scans through
 * [scan]. On the test class path only.
 */
class PaymentService : Service() {

    /** Registered callbacks by clientId. */
    val callbacks = LinkedHashMap<Long, IServiceCallback>()
    private val scannerClients = LinkedHashSet<Long>()
    private val scans = LinkedBlockingQueue<JSONObject>()
    var standingBy = false
        private set

    private val binder = object : IService.Stub() {
        override fun registerCallback(clientId: Long, callback: IServiceCallback) {
            callbacks[clientId] = callback
        }

        override fun unregisterCallback(callback: IServiceCallback) {
            val clientIds = callbacks.filterValues { it.asBinder() == callback.asBinder() }.keys
            scannerClients.removeAll(clientIds)
            callbacks.keys.removeAll(clientIds)
        }

        override fun controllerSyncRequest(clientId: Long, request: ControllerSyncRequest): ControllerSyncResponse {
            val controllerRequest = JSONObject(request.request).getJSONObject("controllerRequest")
            val response = JSONObject()
            standingBy = controllerRequest.has("standBy")
            when {
                controllerRequest.has("posInformationRequest") -> response.put("posInformationResponse", JSONObject()
                    .put("posSerialNumber", Build.SERIAL)
                    .put("posModelName", Build.MODEL)
                    .put("posOSName", "Android " + Build.VERSION.RELEASE))
                controllerRequest.has("registerBarcodeScanner") -> scannerClients.add(clientId)
                controllerRequest.has("removeBarcodeScanner") -> scannerClients.remove(clientId)
                controllerRequest.has("startBarcodeScanner") -> {
                    val timeout = controllerRequest.getJSONObject("startBarcodeScanner").getLong("timeout")
                    scans.poll(timeout, TimeUnit.MILLISECONDS)?.let { response.put("barcodeScannerResponse", it) }
                }
                controllerRequest.has("stopBarcodeScanner") -> scans.clear()
            }
            return ControllerSyncResponse(JSONObject().put("controllerResponse", response).toString())
        }

        override fun printRequest(clientId: Long, request: PrintRequest) {
            val properties = JSONObject(request.printProperties).getJSONObject("printPropertiesRequest")
            val bitmap = request.bitmap
            val printResponse = JSONObject()
                .put("resultCode", if (bitmap.width > 0 && bitmap.height > 0) "0" else "1")
                .put("resultMessage", "Printed ${bitmap.width}x${bitmap.height} at burn ${properties.getInt("burnValue")}")
                .put("actionCode", properties.getString("actionCode"))
            sendAsync(clientId, JSONObject().put("printResponse", printResponse))
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /** The scanner read a barcode: clients that registered the scanner are told, and the next startBarcodeScanner returns it. */
    fun scan(format: String, content: String) {
        val result = JSONObject().put("resultCode", "0").put("format", format).put("content", content)
        scans.put(result)
        scannerClients.forEach {
            sendAsync(it, JSONObject().put("barcodeScannerResponse", JSONObject(result.toString()).put("clientId", it)))
        }
    }

    private fun sendAsync(clientId: Long, response: JSONObject) {
        callbacks[clientId]?.onControllerASyncResponse(
            ControllerASyncResponse(JSONObject().put("controllerASyncResponse", response).toString()))
    }
}
