// Stand-in for the QQ SDK's UiError (the SDK is not served).
package com.tencent.tauth;

/**
 * Holds no error code, message or detail, unlike the QQ SDK's UiError, which carries all three.
 */
public class UiError {
}
