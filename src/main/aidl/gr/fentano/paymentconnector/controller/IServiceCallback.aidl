package gr.fentano.paymentconnector.controller;

import gr.fentano.paymentconnector.entity.ControllerASyncResponse;

/** What the payment application's service sends back to a registered client. */
interface IServiceCallback {
    void onControllerASyncResponse(in ControllerASyncResponse controllerASyncResponse);
}
