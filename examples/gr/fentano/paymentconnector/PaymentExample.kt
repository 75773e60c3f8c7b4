/*
 * Runs the payment connector end to end inside a Robolectric test, with the payment service built
 * in the same process. The service's binder is registered as the answer to binding the component
 * named by two string resources, so a bind made during initialise can be served without a real
 * installed app. The client is initialised first, and the main looper is idled so the connection
 * callback runs before any request. Printing, barcode registration and a simulated scan follow,
 * and destroy ends the session.
 */
package gr.fentano.paymentconnector

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import gr.fentano.paymentconnector.payment.PaymentControllerClient
import gr.fentano.paymentconnector.payment.PaymentPrintListener
import gr.fentano.paymentconnector.payment.PaymentServiceListener
import gr.fentano.paymentconnector.payment.listeners.BarcodeScannerListener
import gr.fentano.paymentconnector.payment.model.BarcodeScannerResponse
import gr.fentano.paymentconnector.payment.model.printer.PrintResponse
import gr.fentano.paymentservice.PaymentService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Example, run under Robolectric as the app's host: binds the payment service stand-in, reads the
 * POS information, prints a small bitmap and scans a barcode through PaymentControllerClient.
 */
@RunWith(RobolectricTestRunner::class)
class PaymentExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName(app.getString(R.string.payment_service_package), app.getString(R.string.component_payment_service))
        val service = Robolectric.buildService(PaymentService::class.java).create().get()
        // This is registered before initialise so that a bindService issued there, for this exact
        // component, is answered with this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(Intent()))

        val client = PaymentControllerClient.instance()
        client.initialise(app, object : PaymentServiceListener {
            override fun onIntegratorServiceConnected() = println("Connected to the payment service")
        })
        // Robolectric posts service connection callbacks to the main looper; idling it delivers
        // them, so the POS request below runs after the connection.
        shadowOf(Looper.getMainLooper()).idle()
        println("POS information: ${client.posInformationRequest()}")

        client.print(Bitmap.createBitmap(384, 40, Bitmap.Config.ARGB_8888), 1, "ACT-1", true, object : PaymentPrintListener {
            override fun onPrintResponse(printResponse: PrintResponse) = println("Print: $printResponse")
        })
        client.registerBarcodeScanner(object : BarcodeScannerListener {
            override fun onBarcodeScannerListener(barcodeScannerResponse: BarcodeScannerResponse) =
                println("Scanned: $barcodeScannerResponse")
        })
        // The scan is injected from the service side; the idle below delivers the resulting
        // callback to the registered listener.
        service.scan("EAN_13", "5201234567893")
        shadowOf(Looper.getMainLooper()).idle()
        println("startBarcodeScanner: ${client.startBarcodeScanner(1000)}")

        client.destroy()
        // Prints the connection flag after destroy, to show the state destroy leaves behind.
        println("Connected after destroy: ${client.isPaymentConnected()}")
    }
}
