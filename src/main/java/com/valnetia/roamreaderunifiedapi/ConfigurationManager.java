/*
 * Declares the reader configuration commands, and each answers asynchronously through a
 * DeviceResponseHandler rather than a return value. Keys and application identifiers each have
 * their own submit and clear calls, and the three data object lists each have a setter.
 * loadSessionKey passes the key material as strings, together with the two locators and a check
 * value.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;

import java.util.List;
import java.util.Set;

/**
 * EMV configuration of a reader: keys, applications and data object lists.
 */
public interface ConfigurationManager {

    void submitPublicKey(PublicKey publicKey, DeviceResponseHandler responseHandler);

    void revokePublicKey(PublicKey publicKey, DeviceResponseHandler responseHandler);

    void clearPublicKeys(DeviceResponseHandler responseHandler);

    void submitAIDList(Set<ApplicationIdentifier> applicationIdentifiers, DeviceResponseHandler responseHandler);

    void clearAIDSList(DeviceResponseHandler responseHandler);

    /**
     * Each of the three DOL setters takes a list of Parameter keys and its own handler.
     * TransactionManager has matching setExpected methods that take no handler.
     */
    void setAmountDOL(List<Parameter> list, DeviceResponseHandler responseHandler);

    void setOnlineDOL(List<Parameter> list, DeviceResponseHandler responseHandler);

    void setResponseDOL(List<Parameter> list, DeviceResponseHandler responseHandler);

    void setUserInterfaceOptions(DeviceResponseHandler responseHandler);

    void loadSessionKey(Integer keyLength, String sessionKeyLocator, String masterKeyLocator,
                        String encryptedKey, String checkValue, String id,
                        DeviceResponseHandler responseHandler);
}
