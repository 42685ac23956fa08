// Stand-in for the QQ SDK's QQToken: the sign-in token QQAuth.getQQToken gives and QQShare takes.
// No account is ever signed in, so it carries nothing.
package com.tencent.connect.auth;

public class QQToken {
}
