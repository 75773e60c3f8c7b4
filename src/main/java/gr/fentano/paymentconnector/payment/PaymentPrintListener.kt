/*
 * Callback that receives the asynchronous print result for a PaymentControllerClient.print call.
 */
package gr.fentano.paymentconnector.payment

import gr.fentano.paymentconnector.payment.model.printer.PrintResponse

interface PaymentPrintListener {
    fun onPrintResponse(printResponse: PrintResponse)
}
