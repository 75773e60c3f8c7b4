/*
 * Callback interface through which an implementer is handed a BarcodeScannerResponse.
 */
package gr.fentano.paymentconnector.payment.listeners

import gr.fentano.paymentconnector.payment.model.BarcodeScannerResponse

interface BarcodeScannerListener{

    fun onBarcodeScannerListener(barcodeScannerResponse:BarcodeScannerResponse)

}
