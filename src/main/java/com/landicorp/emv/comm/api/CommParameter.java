package com.landicorp.emv.comm.api;

/**
 * Link parameters handed to openDevice; null means the link's defaults.
 */
public class CommParameter {
}
