// Stand-in for the QQ SDK's UiError: the error a QQ share reports to IUiListener.onError. The app
// reads nothing from it, and the stand-in shares never fail with one.
package com.tencent.tauth;

public class UiError {
}
