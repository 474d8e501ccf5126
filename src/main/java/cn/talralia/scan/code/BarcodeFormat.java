package cn.talralia.scan.code;

/**
 * Code formats a scan can report. UNKNOW is a decoded type with no format here.
 */
public enum BarcodeFormat {
    UNKNOW, QR_CODE, DATA_MATRIX, CODABAR, CODE_39, CODE_93, CODE_128, EAN_8, ITF, PDF_417, AZTEC, UPC_A, UPC_E, EAN_13
}
