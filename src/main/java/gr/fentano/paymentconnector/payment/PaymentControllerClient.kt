/*
 * Shared client that sends JSON requests to a payment service through ServiceController, each
 * wrapped under a controllerRequest key, and parses the controllerResponse replies. Callers must
 * run initialise or initialiseSuspend first. Both register this object as a
 * ServiceConnector.Callback, so onServiceConnected records the client id used later to filter
 * asynchronous barcode results. Synchronous calls go through controllerSyncRequest and return
 * parsed models. Print and barcode results can also arrive later in onControllerASyncResponse,
 * which passes them to whichever listener the latest print or registerBarcodeScanner call stored,
 * so each new call replaces the previous listener.
 */
package gr.fentano.paymentconnector.payment

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import gr.fentano.paymentconnector.base.PosInformation
import gr.fentano.paymentconnector.controller.ServiceConnector
import gr.fentano.paymentconnector.controller.ServiceController
import gr.fentano.paymentconnector.entity.ControllerASyncResponse
import gr.fentano.paymentconnector.entity.ControllerSyncResponse
import gr.fentano.paymentconnector.payment.listeners.BarcodeScannerListener
import gr.fentano.paymentconnector.payment.model.BarcodeScannerResponse
import gr.fentano.paymentconnector.payment.model.PosInformationResponse
import gr.fentano.paymentconnector.payment.model.printer.PrintResponse
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class PaymentControllerClient : ServiceConnector.Callback {

    /**
     * Zero until onServiceConnected supplies an id. Asynchronous barcode results carrying a
     * different clientId are dropped.
     */
    private var clientId: Long = 0
    /**
     * Null before initialisation; then print sends nothing and every synchronous request sees an
     * empty response.
     */
    private var serviceController: ServiceController? = null
    /**
     * lateinit, so reading it before initialise or initialiseSuspend throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    private var paymentServiceListener: PaymentServiceListener? = null

    /**
     * Set only while initialiseSuspend is waiting. It nulls itself on the first connection, so a
     * later reconnect does not resume the same continuation again.
     */
    private var paymentSyncInitialiseListener: PaymentSyncInitialiseListener? = null
    private var barcodeScannerListener: BarcodeScannerListener? = null
    private var paymentPrintListener: PaymentPrintListener? = null

    companion object{
        val TAG: String = PaymentControllerClient::class.java.simpleName

        // Singleton instance
        @Volatile
        private var integratorServiceController: PaymentControllerClient? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second null check inside synchronized stops two racing threads from each creating
         * one.
         */
        fun instance(): PaymentControllerClient {
            return integratorServiceController ?: synchronized(this) {
                integratorServiceController
                    ?: PaymentControllerClient().apply { integratorServiceController = this }
            }
        }
    }

    /**
     * Returns without waiting for the connection; onIntegratorServiceConnected on the listener
     * signals when requests can be served.
     */
    fun initialise(context: Context, paymentServiceListener: PaymentServiceListener){
        this.context = context
        this.paymentServiceListener = paymentServiceListener
        serviceController = ServiceController(context)
        serviceController?.addCallback(this)
    }

    suspend fun initialiseSuspend(context: Context, paymentServiceListener: PaymentServiceListener) {
        // Suspends until onServiceConnected fires. If building the controller or adding the
        // callback throws, the coroutine resumes with that exception instead.
        return suspendCancellableCoroutine { cancellableContinuation ->
            this.context = context
            this.paymentServiceListener = paymentServiceListener
            try {
                paymentSyncInitialiseListener = object : PaymentSyncInitialiseListener {
                    override fun serviceConnected() {
                        paymentSyncInitialiseListener = null
                        // Skips resuming when the waiting coroutine was already cancelled or
                        // resumed.
                        if (cancellableContinuation.isActive) cancellableContinuation.resume(Unit)
                    }
                }
                serviceController = ServiceController(context)
                serviceController?.addCallback(this)
            } catch (exception: Throwable) {
                exception.printStackTrace()
                cancellableContinuation.resumeWithException(exception)
            }
        }
    }

    fun isPaymentConnected(): Boolean {
        // False when initialisation has not happened yet.
        return serviceController?.isServiceConnected() ?: false
    }

    fun destroy(){
        // Only unregisters this callback; the controller reference and the listeners stay set.
        serviceController?.removeCallback(this)
    }

    private fun controllerSyncRequest(request: String): ControllerSyncResponse{
        // With no controller this returns an empty string. Parsing that as JSON throws, so callers
        // fall back to their default results.
        return serviceController?.controllerSyncRequest(request) ?: ControllerSyncResponse("")
    }

    /**
     * The outcome arrives asynchronously as a printResponse in onControllerASyncResponse and goes
     * to the listener stored here.
     */
    fun print(bitmap: Bitmap, burnValue: Int, actionCode: String, cutPaperIfSupport: Boolean, paymentPrintListener: PaymentPrintListener) {
        /*
        * {"printPropertiesRequest" :
        *   {"burnValue":1, "actionCode" :"123", "cutPaperIfSupport": true }
        * }
        * */
        this.paymentPrintListener = paymentPrintListener
        val json = JSONObject().apply {
            val printProperties = JSONObject().apply {
                    put("burnValue", burnValue)
                    put("actionCode", actionCode)
                    put("cutPaperIfSupport", cutPaperIfSupport)
            }
            put("printPropertiesRequest", printProperties)
        }.toString()
        serviceController?.print(bitmap, json)
    }

    fun standBy(){
        val controllerRequest = JSONObject().apply {
            put("standBy", JSONObject())
        }
        val json = JSONObject().apply {
                put("controllerRequest", controllerRequest)
        }.toString()
        // The reply is discarded.
        controllerSyncRequest(json)
    }

    fun posInformationRequest(): PosInformationResponse{
        val controllerRequest = JSONObject().apply {
            put("posInformationRequest", JSONObject())
        }
        val request = JSONObject().apply {
            put("controllerRequest", controllerRequest)
        }.toString()
        // Example: {"controllerResponse":{"posInformationResponse":{...}}} with all three strings
        // yields a filled response. Non-JSON text, the empty fallback or a missing field yields
        // the default PosInformationResponse().
        val controllerSyncResponse = controllerSyncRequest(request)
        try{
            val responseJson = JSONObject(controllerSyncResponse.response)
            val controllerResponse = responseJson.getJSONObject("controllerResponse")
            // isNull is true for both an absent key and a JSON null, so either one falls through
            // to the default response.
            if(!controllerResponse.isNull("posInformationResponse")){
                val posInformationResponse = controllerResponse.getJSONObject("posInformationResponse")
                val posSerialNumber = posInformationResponse.getString("posSerialNumber")
                val posModelName = posInformationResponse.getString("posModelName")
                val posOSName = posInformationResponse.getString("posOSName")
                // Side effect: the shared PosInformation object is updated before returning, so
                // later readers see this device's serial and model.
                PosInformation.posSerialNumber = posSerialNumber
                PosInformation.posDeviceModel = posModelName
                return PosInformationResponse(posSerialNumber, posModelName, posOSName)
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
        return PosInformationResponse()
    }

    fun registerBarcodeScanner(barcodeScannerListener: BarcodeScannerListener){
        // The listener is stored before the request is sent, so asynchronous barcode results have
        // somewhere to go.
        this.barcodeScannerListener = barcodeScannerListener
        val controllerRequest = JSONObject().apply {
            put("registerBarcodeScanner", JSONObject())
        }
        val json = JSONObject().apply {
                put("controllerRequest", controllerRequest)
        }.toString()
        controllerSyncRequest(json)
    }

    fun removeBarcodeScanner(){
        Log.i(TAG, "removeBarcodeScanner")
        // The listener is cleared first, so any barcode result that arrives asynchronously after
        // this point is discarded.
        this.barcodeScannerListener = null
        val controllerRequest = JSONObject().apply {
            put("removeBarcodeScanner", JSONObject())
        }
        val json = JSONObject().apply {
                put("controllerRequest", controllerRequest)
        }.toString()
        controllerSyncRequest(json)
    }

    fun startBarcodeScanner(timeout: Int): BarcodeScannerResponse{
        val controllerRequest = JSONObject().apply {
            val barcodeScannerRequest = JSONObject().apply {
                put("timeout", timeout)
            }
            put("startBarcodeScanner", barcodeScannerRequest)
        }
        val json = JSONObject().apply {
            put("controllerRequest", controllerRequest)
        }.toString()
        // This is a synchronous call. Result code "-1" with empty format and content is returned
        // when the reply has no barcodeScannerResponse, is not JSON or lacks a field.
        val controllerSyncResponse = controllerSyncRequest(json)
        Log.i(TAG, "controllerResponse=[${controllerSyncResponse.response}]")
        try{
            val responseJson = JSONObject(controllerSyncResponse.response)
            val controllerResponse = responseJson.getJSONObject("controllerResponse")
            if(!controllerResponse.isNull("barcodeScannerResponse")){
                val barcodeScannerResponse = controllerResponse.getJSONObject("barcodeScannerResponse")
                val resultCode = barcodeScannerResponse.getString("resultCode")
                val format = barcodeScannerResponse.getString("format")
                val content = barcodeScannerResponse.getString("content")
                return BarcodeScannerResponse(resultCode, format, content)
            }
        }catch (e: Exception){
            e.printStackTrace()
            return BarcodeScannerResponse("-1", "", "")
        }
        return BarcodeScannerResponse("-1", "", "")
    }

    fun stopBarcodeScanner(){
        val controllerRequest = JSONObject().apply {
            put("stopBarcodeScanner", JSONObject())
        }
        val json = JSONObject().apply {
            put("controllerRequest", controllerRequest)
        }.toString()
        val controllerSyncResponse = controllerSyncRequest(json)
        // The reply is only logged.
        Log.i(TAG, "controllerResponse=[${controllerSyncResponse.response}]")
    }

    override fun onServiceConnected(clientId: Long) {
        Log.i(TAG, "onServiceConnected")
        this.clientId = clientId

        // A pending initialiseSuspend is resumed before the general listener is notified.
        paymentSyncInitialiseListener?.serviceConnected()

        paymentServiceListener?.onIntegratorServiceConnected()
    }

    override fun onServiceDisconnected() {
        // clientId, the controller and the listeners are left unchanged on disconnect.
        Log.i(TAG, "onServiceDisconnected")
    }

    override fun onControllerASyncResponse(controllerASyncResponse: ControllerASyncResponse) {
        super.onControllerASyncResponse(controllerASyncResponse)
        try{
            val responseJson = JSONObject(controllerASyncResponse.response)
            // Asynchronous replies sit under controllerASyncResponse, unlike the
            // controllerResponse key used in synchronous replies.
            val controllerResponse = responseJson.getJSONObject("controllerASyncResponse")
            // Barcode is checked first, so a reply carrying both keys reaches only the barcode
            // listener.
            if(!controllerResponse.isNull("barcodeScannerResponse")) {
                val barcodeScannerResponse = controllerResponse.getJSONObject("barcodeScannerResponse")
                val responseClientId = barcodeScannerResponse.getLong("clientId")
                val resultCode = barcodeScannerResponse.getString("resultCode")
                val format = barcodeScannerResponse.getString("format")
                val content = barcodeScannerResponse.getString("content")
                // Results for another client are dropped. Before onServiceConnected, clientId is
                // 0, so every nonzero id is ignored.
                if (clientId == responseClientId) {
                    barcodeScannerListener?.onBarcodeScannerListener(
                        BarcodeScannerResponse(
                            resultCode,
                            format,
                            content
                        )
                    )
                }
            }else if(!controllerResponse.isNull("printResponse")){
                val printResponse = controllerResponse.getJSONObject("printResponse")
                val resultCode = printResponse.getString("resultCode")
                val resultMessage = printResponse.getString("resultMessage")
                val actionCode = printResponse.getString("actionCode")

                // There is no client id check here; each print result goes to the most recently
                // stored print listener.
                paymentPrintListener?.onPrintResponse(PrintResponse(resultCode, resultMessage, actionCode))
            }

        }catch (e: Exception){
            // A malformed reply is only logged, and no listener is told.
            e.printStackTrace()
        }
    }

}
