// Stand-in for the Facebook SDK's LoginResult: what a successful login gave (nothing here reads it).
package com.facebook.login;

public class LoginResult {
}
