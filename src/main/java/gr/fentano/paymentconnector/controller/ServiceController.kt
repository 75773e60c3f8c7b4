/*
 * Shares one ServiceConnector among many listeners and ties the binding to how many there are:
 * adding a listener asks to connect, and removing the last one disconnects. The controller is
 * itself the connector's single Callback and fans each event out to every registered listener.
 * Requests are built from a plain string, or from a bitmap and a properties string, before being
 * passed to the connector.
 */
package gr.fentano.paymentconnector.controller

import android.content.Context
import android.graphics.Bitmap

import gr.fentano.paymentconnector.base.CallbackProvider
import gr.fentano.paymentconnector.entity.ControllerASyncResponse
import gr.fentano.paymentconnector.entity.ControllerSyncRequest
import gr.fentano.paymentconnector.entity.ControllerSyncResponse
import gr.fentano.paymentconnector.entity.print.requests.PrintRequest

import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ServiceController(context: Context) : ServiceConnector.Callback,
    CallbackProvider<ServiceConnector.Callback> {

    // Callbacks are forwarded to the registered listeners on the main thread, over a copy of the
    // list, so a listener may remove itself while it is told
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    private val serviceProvider: ServiceConnector =
        ServiceConnector.Builder(context).setCallback(this).build()
    override val callbacks: ArrayList<ServiceConnector.Callback> = arrayListOf()

    override fun addCallback(cb: ServiceConnector.Callback) {
        callbacks.add(cb)
        // The size is always above zero after an add, so every add calls connect; connectService
        // returns early if already connected.
        if (callbacks.size > 0)
            connect()
    }

    override fun removeCallback(cb: ServiceConnector.Callback) {
        callbacks.remove(cb)
        // Unbinds only when the last listener leaves; disconnectService ignores the call if not
        // bound.
        if (callbacks.size == 0)
            disconnect()

    }

    private fun connect() {
        serviceProvider.connectService()
    }

    /**
     * Reflects the live connection, which turns false when the service's process dies even though
     * listeners remain.
     */
    fun isServiceConnected(): Boolean = serviceProvider.serviceConnected
    private fun disconnect() {
        serviceProvider.disconnectService()
    }


    /**
     * Runs on the caller's thread; an empty response also means the service was not connected or
     * the call failed.
     */
    fun controllerSyncRequest(request: String): ControllerSyncResponse {
        val syncRequest = ControllerSyncRequest(request)
        return serviceProvider.controllerSyncRequest(syncRequest)
    }

    /**
     * Does nothing when not connected, and no result or error reaches the caller.
     */
    fun print(bitmap: Bitmap, printProperties: String) {
        val request = PrintRequest(bitmap,printProperties)
        serviceProvider.printRequest(request)
    }

    override fun onServiceConnected(clientId: Long) {
        coroutineScope.launch {
            callbacks.toList().forEach {
                it.onServiceConnected(clientId)
            }
        }
    }

    override fun onServiceDisconnected() {
        coroutineScope.launch {
            callbacks.toList().forEach {
                it.onServiceDisconnected()
            }
        }
    }

    override fun onControllerASyncResponse(controllerASyncResponse: ControllerASyncResponse) {
        coroutineScope.launch {
            callbacks.toList().forEach {
                it.onControllerASyncResponse(controllerASyncResponse)
            }
        }
    }

}
