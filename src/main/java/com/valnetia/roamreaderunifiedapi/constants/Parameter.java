package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Keys of the maps exchanged with the reader layer.
 */
public enum Parameter {
    /**
     * Command, ResponseCode and ErrorCode share names with their value enums, and each value has
     * that enum's type.
     */
    Command,
    ResponseCode,
    ErrorCode,
    CardType,
    CardHolderName,
    /** Expiry date as the card's track holds it, YYMM. */
    CardExpDate,
    /** Masked card number, first and last four digits. */
    PAN,
    Track1Status,
    Track2Status,
    Track3Status,
    FormatID,
    /** Key serial number of the encrypted block, hex. */
    KSN,
    /** Encrypted track 2 data, hex. */
    EncryptedTrack,
    /** Battery level in percent. */
    BatteryLevel,
    /** List of CommunicationType the reader supports. */
    InterfaceType,
    NFCSupported,
    RKISupported
}
