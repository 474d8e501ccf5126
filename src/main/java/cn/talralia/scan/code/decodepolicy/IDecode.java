package cn.talralia.scan.code.decodepolicy;

import android.graphics.Bitmap;

import cn.talralia.scan.code.BarcodeFormat;
import cn.talralia.scan.code.BarcodeReader;
import cn.talralia.scan.code.CodeResult;

/**
 * Decode core contract used by BarcodeReader. Read methods may return null, and results are
 * delivered through ReadCodeListener.
 */
public interface IDecode {
    /**
     * 识别二维码
     */
    CodeResult read(Bitmap bitmap);

    /**
     * 设置码类型
     */
    void setBarcodeFormat(BarcodeFormat... formats);

    /**
     * 设置识别结果回调监听
     */
    void setReadCodeListener(BarcodeReader.ReadCodeListener readCodeListener);

    /**
     * 识别camera返回的数据
     *
     * @param data 相机数据
     * @param cropLeft 取景框左上角X
     * @param cropTop 取景框左上角Y
     * @param cropWidth 取景框真实宽度
     * @param cropHeight 取景框真实高度
     * @param previewWidth Camera预览宽度
     * @param previewHeight Camera预览高度
     */
    CodeResult read(byte[] data, int cropLeft, int cropTop, int cropWidth, int cropHeight, int previewWidth, int previewHeight);

    /**
     * 扫描初始化操作等，子类重写
     */
    void prepareRead();

    /**
     * 停止解码绑定的内部操作，子类重写
     */
    void stopRead();
}
