// Stand-in for the Facebook SDK's com.facebook.FacebookException (Facebook Login is not available here).
package com.facebook;

public class FacebookException extends RuntimeException {
}
