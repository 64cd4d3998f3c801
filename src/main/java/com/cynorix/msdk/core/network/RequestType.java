/*
 * Names the HTTP method that a Request is built for; each request class sets it in its
 * constructor.
 */
package com.cynorix.msdk.core.network;

public enum RequestType {
    GET,
    POST
}
