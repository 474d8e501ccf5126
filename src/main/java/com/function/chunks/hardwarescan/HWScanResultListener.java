package com.function.chunks.hardwarescan;

/**
 * Receives each complete code read from a hardware scanner.
 */
public interface HWScanResultListener {
    void result(String value);
}
