/*
 * Holds two process-wide strings that any code may read or overwrite at any time.
 */
package gr.fentano.paymentconnector.base

object PosInformation {

    var posSerialNumber = ""
    var posDeviceModel = ""
}
