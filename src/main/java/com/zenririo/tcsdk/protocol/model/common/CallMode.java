/*
 * Pairs a code with a description; CallRequest nests it, and Gson writes it as an object with both
 * fields.
 */
package com.zenririo.tcsdk.protocol.model.common;

public final class CallMode {
    public int enumcode = 0;
    public String enumdesc = null;
    
    public CallMode(int enumcode, String enumdesc){
      this.enumcode = enumcode;
      this.enumdesc = enumdesc;
    }
    
}
