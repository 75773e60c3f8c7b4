package com.fenvilia.services.msr;

/**
 * The card reader service that the JavaPOS loader creates for an MSR entry.
 */
public class MSRService extends MSRBaseService {
}
