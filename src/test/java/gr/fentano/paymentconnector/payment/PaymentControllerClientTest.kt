/*
 * Robolectric tests drive PaymentControllerClient against PaymentService's binder, which the
 * shadow application hands out for the component named in the string resources, so binding happens
 * in-process. Most tests call connect, which registers the binder, initialises the client and
 * idles the main looper so the connection callback has run before any assertion. The same service
 * instance is inspected afterwards, since it keeps each registered callback by clientId and sends
 * async replies (print answers, scans) through it. Any step that posts to the main looper must be
 * followed by idle before its effect is checked.
 */
package gr.fentano.paymentconnector.payment

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import gr.fentano.paymentconnector.R
import gr.fentano.paymentconnector.base.PosInformation
import gr.fentano.paymentconnector.controller.IService
import gr.fentano.paymentconnector.controller.IServiceCallback
import gr.fentano.paymentconnector.controller.ServiceConnector
import gr.fentano.paymentconnector.controller.ServiceController
import gr.fentano.paymentconnector.entity.ControllerASyncResponse
import gr.fentano.paymentconnector.entity.ControllerSyncRequest
import gr.fentano.paymentconnector.entity.ControllerSyncResponse
import gr.fentano.paymentconnector.entity.print.requests.PrintRequest
import gr.fentano.paymentconnector.payment.listeners.BarcodeScannerListener
import gr.fentano.paymentconnector.payment.model.BarcodeScannerResponse
import gr.fentano.paymentconnector.payment.model.PosInformationResponse
import gr.fentano.paymentconnector.payment.model.printer.PrintResponse
import gr.fentano.paymentservice.PaymentService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentControllerClientTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Created but never bound by the system: its onBind binder goes to the shadow application,
     * while this instance is read directly for callbacks and standingBy.
     */
    private val service = Robolectric.buildService(PaymentService::class.java).create().get()
    private val client = PaymentControllerClient()
    /**
     * Counts onIntegratorServiceConnected calls; tests expect 1 after connect and 0 when the
     * connection never completes.
     */
    private var connections = 0
    private val listener = object : PaymentServiceListener {
        override fun onIntegratorServiceConnected() {
            connections++
        }
    }
    /**
     * Every scan forwarded to scanListener, in arrival order.
     */
    private val scans = ArrayList<BarcodeScannerResponse>()
    private val scanListener = object : BarcodeScannerListener {
        override fun onBarcodeScannerListener(barcodeScannerResponse: BarcodeScannerResponse) {
            scans.add(barcodeScannerResponse)
        }
    }

    /**
     * Runs whatever is queued on the main looper; the service connection callback arrives this
     * way, so checks made before idle would see no connection.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Registers the binder for the component that ServiceConnector binds, as the app's host does. */
    private fun register(binder: IBinder = service.onBind(Intent())) {
        val component = ComponentName(app.getString(R.string.payment_service_package), app.getString(R.string.component_payment_service))
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder)
    }

    /**
     * Takes a binder so a test can connect the client to a service other than PaymentService.
     */
    private fun connect(binder: IBinder = service.onBind(Intent())) {
        register(binder)
        client.initialise(app, listener)
        idle()
    }

    @Test
    fun initialiseConnectsAndDestroyDisconnects() {
        connect()
        assertEquals(1, connections)
        assertTrue(client.isPaymentConnected())
        // One callback registered means the client passed its IServiceCallback to the service on
        // connecting.
        assertEquals(1, service.callbacks.size)

        client.destroy()
        assertFalse(client.isPaymentConnected())
        // The service unregisters by matching asBinder, so an empty map shows destroy handed back
        // the same callback it registered.
        assertTrue(service.callbacks.isEmpty())
    }

    @Test
    fun destroyBeforeTheConnectionCompletesReleasesTheBinding() {
        register()
        client.initialise(app, listener)
        // destroy runs while the connection callback is still queued; the asserts need the
        // listener never told and no bound connection left after the queue drains.
        client.destroy()
        idle()
        assertEquals(0, connections)
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }

    @Test
    fun aListenerMayRemoveItselfWhileItIsTold() {
        register()
        val controller = ServiceController(app)
        val told = ArrayList<String>()
        class Listener(val name: String) : ServiceConnector.Callback {
            override fun onServiceConnected(clientId: Long) {}
            override fun onServiceDisconnected() {}
            override fun onControllerASyncResponse(controllerASyncResponse: ControllerASyncResponse) {
                told.add(name)
                // Removing itself during delivery must neither throw nor skip "b"; the expected
                // list holds all three names once each, in order.
                if (name == "once") controller.removeCallback(this)
            }
        }
        listOf("a", "once", "b").forEach { controller.addCallback(Listener(it)) }
        idle()
        // PaymentService reads burnValue with getInt and actionCode with getString, which throw
        // when a key is missing, so both are present.
        val properties = JSONObject().put("printPropertiesRequest", JSONObject().put("burnValue", 1).put("actionCode", "A"))
        controller.print(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), properties.toString())
        idle()
        assertEquals(listOf("a", "once", "b"), told)
    }

    @Test
    fun initialiseSuspendResumesOnceConnected() {
        // The same registration that register performs, written out.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app.getString(R.string.payment_service_package), app.getString(R.string.component_payment_service)),
            service.onBind(Intent()))
        var resumed = false
        // On Dispatchers.Main the coroutine only runs when the looper is idled, and
        // initialiseSuspend returns only after connecting, so resumed becomes true only if the
        // connection completed during idle.
        CoroutineScope(Dispatchers.Main).launch {
            client.initialiseSuspend(app, listener)
            resumed = true
        }
        idle()
        assertTrue(resumed)
        assertEquals(1, connections)
    }

    @Test
    fun printAnswerReachesThePrintListener() {
        connect()
        val responses = ArrayList<PrintResponse>()
        client.print(Bitmap.createBitmap(48, 10, Bitmap.Config.ARGB_8888), 3, "A-17", false, object : PaymentPrintListener {
            override fun onPrintResponse(printResponse: PrintResponse) {
                responses.add(printResponse)
            }
        })
        idle()
        // The service reports "0" because width and height are both above zero, builds the message
        // from 48, 10 and burn 3, and echoes "A-17" as actionCode.
        assertEquals(listOf(PrintResponse("0", "Printed 48x10 at burn 3", "A-17")), responses)
    }

    @Test
    fun posInformationIsReadAndKept() {
        connect()
        // The service answers with Build.SERIAL, Build.MODEL and "Android " plus the release;
        // serial and model must also land in the shared PosInformation object checked next.
        val expected = PosInformationResponse(Build.SERIAL, Build.MODEL, "Android " + Build.VERSION.RELEASE)
        assertEquals(expected, client.posInformationRequest())
        assertEquals(Build.SERIAL, PosInformation.posSerialNumber)
        assertEquals(Build.MODEL, PosInformation.posDeviceModel)
    }

    @Test
    fun barcodeScannerDeliversScansUntilRemoved() {
        connect()
        // Adds this client's id to the service's scanner clients, so each later scan is both
        // queued and pushed to the client.
        client.registerBarcodeScanner(scanListener)
        service.scan("QR_CODE", "order-42")
        idle()
        assertEquals(listOf(BarcodeScannerResponse("0", "QR_CODE", "order-42")), scans)
        // The first scan is still queued, so a 100 ms poll returns it at once; the 10 ms poll then
        // finds the queue empty, the reply has no barcodeScannerResponse and the client falls back
        // to "-1" with empty format and content.
        assertEquals(BarcodeScannerResponse("0", "QR_CODE", "order-42"), client.startBarcodeScanner(100))
        assertEquals(BarcodeScannerResponse("-1", "", ""), client.startBarcodeScanner(10))

        service.scan("EAN_13", "5201234567893")
        idle()
        // stopBarcodeScanner clears the queued EAN_13 scan, so the next start times out with "-1"
        // even though the listener already received it.
        client.stopBarcodeScanner()
        assertEquals("-1", client.startBarcodeScanner(10).resultCode)
        client.removeBarcodeScanner()
        // After removeBarcodeScanner the client id is gone from the service's scanner clients, so
        // this scan is only queued and the listener keeps exactly two contents.
        service.scan("EAN_8", "96385074")
        idle()
        assertEquals(listOf("order-42", "5201234567893"), scans.map { it.content })
    }

    @Test
    fun standByReachesTheService() {
        connect()
        client.standBy()
        // The service sets standingBy from each sync request, true only when it carries standBy,
        // so any later request would reset it.
        assertTrue(service.standingBy)
    }

    @Test
    fun scanResultForAnotherClientIsDropped() {
        connect()
        client.registerBarcodeScanner(scanListener)
        val clientId = service.callbacks.keys.single()
        val scan = JSONObject().put("resultCode", "0").put("format", "QR_CODE").put("content", "x")
        // Called directly, with no looper step; the clientId is one more than the only registered
        // id, so the client must compare ids and drop the scan.
        client.onControllerASyncResponse(ControllerASyncResponse(JSONObject()
            .put("controllerASyncResponse", JSONObject().put("barcodeScannerResponse", scan.put("clientId", clientId + 1))).toString()))
        assertTrue(scans.isEmpty())
    }

    @Test
    fun unparseableRepliesGiveTheDefaults() {
        connect(object : IService.Stub() {
            override fun registerCallback(clientId: Long, callback: IServiceCallback) {}
            override fun unregisterCallback(callback: IServiceCallback) {}
            // "<busy>" is not JSON, so every sync reply fails to parse while the connection itself
            // succeeds.
            override fun controllerSyncRequest(clientId: Long, request: ControllerSyncRequest) = ControllerSyncResponse("<busy>")
            override fun printRequest(clientId: Long, request: PrintRequest) {}
        })
        assertTrue(client.isPaymentConnected())
        assertEquals(PosInformationResponse(), client.posInformationRequest())
        assertEquals(BarcodeScannerResponse("-1", "", ""), client.startBarcodeScanner(10))
    }

    @Test
    fun requestsBeforeConnectingGiveEmptyReplies() {
        // Before initialise, and after initialise with no registered binder and no idle, the
        // client is unconnected: queries return empty defaults, the print listener throws if it is
        // ever called, and standBy and destroy must complete quietly.
        assertEquals(PosInformationResponse(), client.posInformationRequest())
        client.initialise(app, listener)
        assertFalse(client.isPaymentConnected())
        assertEquals(PosInformationResponse(), client.posInformationRequest())
        assertEquals("-1", client.startBarcodeScanner(10).resultCode)
        client.print(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 1, "A", true, object : PaymentPrintListener {
            override fun onPrintResponse(printResponse: PrintResponse) = throw AssertionError(printResponse)
        })
        client.standBy()
        client.destroy()
        assertEquals(0, connections)
    }

    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        // Writing leaves the position at the end of the data, so it is reset to 0 before reading;
        // the parcel is recycled once the copy is built.
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun entitiesComeBackEqualFromAParcel() {
        assertEquals(ControllerSyncRequest("{\"a\":1}"), roundTrip(ControllerSyncRequest("{\"a\":1}"), ControllerSyncRequest.CREATOR))
        assertEquals(ControllerSyncResponse("{}"), roundTrip(ControllerSyncResponse("{}"), ControllerSyncResponse.CREATOR))
        assertEquals(ControllerASyncResponse("r"), roundTrip(ControllerASyncResponse("r"), ControllerASyncResponse.CREATOR))
        // One coloured pixel at (1, 1) means a blank bitmap of the same size fails sameAs.
        val bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).apply { setPixel(1, 1, 0xFF112233.toInt()) }
        val printRequest = roundTrip(PrintRequest(bitmap, "{\"p\":2}"), PrintRequest.CREATOR)
        // PrintRequest is checked field by field, its bitmap by pixel content with sameAs.
        assertEquals("{\"p\":2}", printRequest.printProperties)
        assertTrue(bitmap.sameAs(printRequest.bitmap))
    }
}
