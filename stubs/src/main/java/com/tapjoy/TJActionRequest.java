// Stand-in for the Tapjoy SDK's TJActionRequest (Tapjoy's ad service is not rebuilt): a purchase
// or reward a placement's content asks for. The stand-in has no content, so none is ever made.
package com.tapjoy;

public interface TJActionRequest {
}
