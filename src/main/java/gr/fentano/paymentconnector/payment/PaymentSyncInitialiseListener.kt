package gr.fentano.paymentconnector.payment

/**
 * Not declared as a fun interface, so Kotlin lambdas cannot stand in for it.
 */
interface PaymentSyncInitialiseListener {
    /**
     * Callback fires when sync service is connected
     */
    fun serviceConnected()
}
