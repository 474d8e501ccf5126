/*
 * Holds the int ids that setDecodePolicy accepts; HWS_DECODE is the only one.
 */
package cn.talralia.scan.code.decodepolicy;

public class DecodeCoreType {
    public final static int HWS_DECODE = 1;
}
