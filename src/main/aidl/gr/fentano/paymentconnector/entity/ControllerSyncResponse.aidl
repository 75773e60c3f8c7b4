package gr.fentano.paymentconnector.entity;

parcelable ControllerSyncResponse;
