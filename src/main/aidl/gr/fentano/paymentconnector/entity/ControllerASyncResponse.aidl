package gr.fentano.paymentconnector.entity;

parcelable ControllerASyncResponse;
