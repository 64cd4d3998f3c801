// Stand-in for the Facebook SDK's HttpMethod: the method of a GraphRequest (only the one the SDK uses).
package com.facebook;

public enum HttpMethod {
    DELETE
}
