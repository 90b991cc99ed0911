/* Stand-in for the BBPOS EmvSwipe SDK's CAPK: a certification authority key of the reader. */
package com.bbpos.emvswipe;

public class CAPK {
    public String rid;
    public String index;
}
