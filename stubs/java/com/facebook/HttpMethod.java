// Stand-in for the Facebook SDK (core): the HTTP method of a Graph request; the callers pass null and the stand-in sends nothing.
package com.facebook;

public enum HttpMethod {
}
