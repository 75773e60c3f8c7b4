package gr.fentano.paymentconnector.controller;

import gr.fentano.paymentconnector.controller.IServiceCallback;
import gr.fentano.paymentconnector.entity.ControllerSyncRequest;
import gr.fentano.paymentconnector.entity.ControllerSyncResponse;
import gr.fentano.paymentconnector.entity.print.requests.PrintRequest;

/** The payment application's service, bound by ServiceConnector. */
interface IService {
    void registerCallback(long clientId, IServiceCallback callback);
    void unregisterCallback(IServiceCallback callback);
    ControllerSyncResponse controllerSyncRequest(long clientId, in ControllerSyncRequest request);
    void printRequest(long clientId, in PrintRequest request);
}
