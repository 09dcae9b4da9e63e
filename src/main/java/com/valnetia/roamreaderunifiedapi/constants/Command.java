/*
 * Names the reader commands, and a response handler can read Parameter.Command in the answer map
 * to tell which command the answer belongs to.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * The reader commands, under Parameter.Command in requests and responses.
 */
public enum Command {
    BatteryInfo,
    ClearAIDsList,
    ClearPublicKeys,
    ConfigureAmountDOLData,
    ConfigureContactlessTransaction,
    ConfigureOnlineDOLData,
    ConfigureResponseDOLData,
    ConfigureUserInterfaceOptions,
    GenerateBeep,
    LoadSessionKey,
    ReadCapabilities,
    ResetDevice,
    RevokePulicKey,
    SubmitAIDsList,
    SubmitPublicKey,
    WaitForCardRemoval,
    WaitForMagneticCardSwipe
}
