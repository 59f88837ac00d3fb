/*
 * An interface with no methods, so implementing it requires nothing.
 */
package com.zalvovan.tas;

public interface OnMessageListener {
}
