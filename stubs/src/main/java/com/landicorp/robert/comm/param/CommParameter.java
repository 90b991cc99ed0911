/*
 * Stand-in for the Landi SDK's com.landicorp.robert.comm.param.CommParameter: link parameters.
 */
package com.landicorp.robert.comm.param;

public class CommParameter {
}
