package gr.fentano.paymentconnector.payment.model.printer

/**
 * Response for the result after a print request
 */
data class PrintResponse(
    val resultCode : String,
    val resultMessage : String,
    val actionCode: String
)
