// Stand-in for the U8 SDK's init result (see U8SDK); this stand-in reports init through onResult only.
package com.u8.sdk;

public class InitResult {
}
