package cn.talralia.scan.code;

/**
 * One decode result: the text, the zoom the decoder suggests (1 means no zoom) and the format.
 */
public class CodeResult {
    private final String text;
    private final double zoomValue;
    private final BarcodeFormat format;

    public CodeResult(String text, double zoomValue, BarcodeFormat format) {
        this.text = text;
        this.zoomValue = zoomValue;
        this.format = format;
    }

    public String getText() {
        return text;
    }

    public double getZoomValue() {
        return zoomValue;
    }

    public BarcodeFormat getFormat() {
        return format;
    }

    @Override
    public String toString() {
        return "CodeResult{text='" + text + "', zoomValue=" + zoomValue + ", format=" + format + "}";
    }
}
