package gr.fentano.paymentconnector.payment.model

/**
 * object for pos Information
 */
data class PosInformationResponse(
    val posSerialNumber : String = "",
    val posModelName : String = "",
    val posOSName : String = ""
)
