/*
 * Immutable holder for a scan's result code, format and content, all strings.
 */
package gr.fentano.paymentconnector.payment.model

data class BarcodeScannerResponse(
    val resultCode : String,
    val format : String,
    val content:String
)
