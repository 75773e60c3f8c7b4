package gr.fentano.paymentconnector.payment

/**
 * Not declared as a fun interface, so Kotlin callers implement it with an object expression.
 */
interface PaymentServiceListener {
    /**
     * Callback when the integrator service is connected
     */
    fun onIntegratorServiceConnected()
}
