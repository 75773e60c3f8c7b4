package gr.fentano.paymentconnector.entity;

parcelable ControllerSyncRequest;
