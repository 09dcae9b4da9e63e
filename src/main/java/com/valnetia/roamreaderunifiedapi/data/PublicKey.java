package com.valnetia.roamreaderunifiedapi.data;

/**
 * A certification authority public key loaded into an EMV reader.
 */
public class PublicKey {
}
