/*
 * Empty model type with no fields or methods of its own.
 */
package com.teltarix.sdk.model;

public class PayInfo {
}
