/*
 * Binds to a payment service over AIDL, relays requests to it and passes its asynchronous replies
 * back. connectService starts the binding, and Android later calls onServiceConnected. At that
 * point the connector registers its Binder callback under a fresh client id. Only after that do
 * controllerSyncRequest and printRequest reach the service, each carrying that id. Replies pushed
 * by the service arrive through paymentServiceCallback and go to the single Callback set by the
 * Builder. disconnectService unregisters the callback, unbinds and stops the service, and
 * connectService may be called again afterwards.
 */
package gr.fentano.paymentconnector.controller

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import android.util.Log

import gr.fentano.paymentconnector.R
import gr.fentano.paymentconnector.entity.ControllerASyncResponse
import gr.fentano.paymentconnector.entity.ControllerSyncRequest
import gr.fentano.paymentconnector.entity.ControllerSyncResponse
import gr.fentano.paymentconnector.entity.print.requests.PrintRequest

class ServiceConnector private constructor(private val context: Context) {

    /**
     * Null until onServiceConnected and again after the service's process dies; every call on it
     * uses ?. so a null service is skipped silently.
     */
    private var service: IService? = null
    /**
     * Set to the current time in milliseconds on each connection, so it changes whenever the
     * service reconnects.
     */
    private var clientId: Long = 0
    private val TAG = ServiceConnector::class.java.simpleName

    /**
     * When true the component is resolved in this app's own package, otherwise in the package
     * named by a string resource.
     */
    private var paymentIntegratedInsideTheProject: Boolean = false
    var callback: Callback? = null

    /**
     * True only between onServiceConnected and either onServiceDisconnected or disconnectService;
     * it gates connectService and both request methods.
     */
    var serviceConnected = false
    // Held from bindService until unbindService, across the service's process dying and coming back.
    private var serviceBound = false

    private val serviceConnection = object : ServiceConnection {
        // Android calls this again after the service's process restarts while still bound, so a
        // new clientId is taken and the callback registered anew; a failed registration is only
        // printed and listeners are still told they are connected.
        override fun onServiceConnected(name: ComponentName?, inService: IBinder?) {
            Log.d(TAG, "onServiceConnected")
            serviceConnected = true
            this@ServiceConnector.service = IService.Stub.asInterface(inService)
            try {
                clientId = System.currentTimeMillis()
                service?.registerCallback(clientId, paymentServiceCallback)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }

            callback?.onServiceConnected(clientId)
        }

        // Called when the service's process dies, not on unbindService; the binding stays, so
        // Android may reconnect later.
        override fun onServiceDisconnected(name: ComponentName?) {
            Log.d(TAG, "onServiceDisconnected")
            serviceConnected = false
            service = null

            callback?.onServiceDisconnected()
        }
    }

    fun connectService() {
        // Returns early once connected; the outcome of binding arrives later through
        // serviceConnection, not from this call.
        if (serviceConnected) {
            Log.w(TAG, "connectService: service was already connected. Ignoring...")
            return
        }
        try {
            val intent = Intent()


            if (paymentIntegratedInsideTheProject) {
                Log.d(TAG, "Inter. Pkg=[" + context.packageName + "]")
                intent.component =
                    ComponentName(
                        context.packageName,
                        context.getString(R.string.component_payment_service)
                    )
                intent.action = context.getString(R.string.action_payment_service)
            } else {
                Log.d(TAG, "No Inter.")
                intent.component =
                    ComponentName(
                        context.getString(R.string.payment_service_package),
                        context.getString(R.string.component_payment_service)
                    )
                intent.action = context.getString(R.string.action_payment_service)
            }

            // serviceBound is set right after this call whatever bindService returns, which lets
            // disconnectService unbind later; a SecurityException lands in the catch below.
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            serviceBound = true
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d(TAG, "Cannot load the bind service. Please check your permissions!")
        }
    }

    fun controllerSyncRequest(controllerSyncRequest: ControllerSyncRequest): ControllerSyncResponse {
        // An empty response stands for "not connected", a null reply and a RemoteException alike,
        // so callers cannot tell these from an empty answer.
        if (!serviceConnected) {
            Log.w(TAG, "controllerSyncRequest: service was not connected. Ignoring...")
            return ControllerSyncResponse("")
        }
        try {
            val response = service?.controllerSyncRequest(clientId, controllerSyncRequest)
            return response ?: ControllerSyncResponse("")
        } catch (e: RemoteException) {
            e.printStackTrace()
            return ControllerSyncResponse("")
        }
    }

    /**
     * Fire-and-forget: nothing is returned and a failed remote call is only printed.
     */
    fun printRequest(printRequest: PrintRequest) {
        if (!serviceConnected) {
            Log.w(TAG, "printRequest: service was not connected. Ignoring...")
            return
        }
        try {
            service?.printRequest(clientId, printRequest)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * The service calls this stub across processes, so calls arrive on a binder thread rather than
     * the main thread and are handed straight to callback.
     */
    private val paymentServiceCallback: IServiceCallback = object : IServiceCallback.Stub() {
        override fun onControllerASyncResponse(controllerASyncResponse: ControllerASyncResponse) {
            callback?.onControllerASyncResponse(controllerASyncResponse)
        }
    }

    /**
     * The callback is unregistered while service is still set, then the binding is dropped and the
     * service stopped through an explicit component, which needs no action.
     */
    fun disconnectService() {
        if (!serviceBound) {
            Log.w(TAG, "disconnectService: service was not bound. Ignoring...")
            return
        }
        try {
            service?.unregisterCallback(paymentServiceCallback)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        val intent = Intent()


        Log.d(
            TAG,
            "disconnectService. Pkg=[" + context.packageName + "] integrated=[" + paymentIntegratedInsideTheProject + "]"
        )
        if (paymentIntegratedInsideTheProject) {
            intent.component =
                ComponentName(
                    context.packageName,
                    context.getString(R.string.component_payment_service)
                )
        } else {
            intent.component =
                ComponentName(
                    context.getString(R.string.payment_service_package),
                    context.getString(R.string.component_payment_service)
                )
        }
        // unbindService does not trigger onServiceDisconnected, so both flags are cleared here and
        // callback is not told.
        context.unbindService(serviceConnection)
        context.stopService(intent)
        serviceConnected = false
        serviceBound = false

    }


    /**
     * onControllerASyncResponse has an empty default, so implementers need only handle connect and
     * disconnect.
     */
    interface Callback {
        fun onServiceConnected(clientId: Long)
        fun onServiceDisconnected()
        fun onControllerASyncResponse(controllerASyncResponse: ControllerASyncResponse) {
        }
    }


    /**
     * The connector is created along with the Builder, and build returns that same instance on
     * every call.
     */
    class Builder(context: Context) {
        private val connectorClient: ServiceConnector = ServiceConnector(context)

        fun setCallback(cb: Callback): Builder {
            connectorClient.callback = cb
            return this
        }

        fun build(): ServiceConnector {
            return connectorClient
        }
    }
}
