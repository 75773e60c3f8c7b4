package gr.fentano.paymentconnector.entity.print.requests;

parcelable PrintRequest;
