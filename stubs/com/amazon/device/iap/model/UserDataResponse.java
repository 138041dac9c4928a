package com.amazon.device.iap.model;

/**
 * Stand-in for the Amazon Appstore IAP SDK: the answer to a user data request. The store ignores
 * it, so it carries nothing; the stand-in sends it only as a successful answer.
 */
public final class UserDataResponse {
}
