/*
 * Decodes, downsamples, rotates, crops, encodes and saves Android bitmaps through static helpers.
 * Both compress overloads follow one pattern. A bounds-only decode fills outWidth and outHeight.
 * An integer sample size is derived from the longer side against a requested box. A second decode
 * then reuses the same Options with inJustDecodeBounds turned off. The byte-budget path encodes to
 * bytes and halves the image recursively until the encoded length fits. Crop and rotate recycle
 * their input when they return a new bitmap, so callers must drop the source afterwards.
 */
package com.talralia.commodule.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {
    
    /**
     * 根据比例缩放bitmap
     *
     * @param imgByte
     * @param size 字节数
     * @return
     */
    public static Bitmap compressBmpBySamplingRate(byte[] imgByte, int size) {
        // Null or empty input yields null without any decode attempt.
        if (imgByte == null || imgByte.length == 0) {
            return null;
        }
        Bitmap bitmap = null;
        // Each pass decodes at inSampleSize 2, halving both sides. It re-encodes as JPEG quality
        // 100 and recurses on the new bytes, stopping once the byte count is at most size. For
        // example, 900 KB with size 300 KB is halved pass by pass until a pass produces 300 KB or
        // less.
        if (imgByte.length > size) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = false;
            opt.inSampleSize = 2;//每次缩小一半
            Bitmap orgBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(imgByte), null, opt);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            orgBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            bitmap = compressBmpBySamplingRate(byteArrayOutputStream.toByteArray(), size);
        } else {
            Log.i("compressBmp", "size = " + imgByte.length);
            // Only the final within-budget bytes are decoded at full resolution and returned.
            bitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
        }
        return bitmap;
    }
    
    /**
     * Reads only the header of the file at path. It returns Options holding outWidth, outHeight
     * and outMimeType, with config and dithering already set so compress can reuse them for the
     * pixel decode. It throws when the mime type is absent or either dimension is zero.
     */
    public static BitmapFactory.Options validateImage(String path, Bitmap.Config config)
            throws Exception
    {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;//这里只是获取size
        bitmapOptions.inPreferredConfig = config;
        bitmapOptions.inDither = true;// optional
        BitmapFactory.decodeFile(path, bitmapOptions);
        if (bitmapOptions.outMimeType == null ||
                bitmapOptions.outWidth == 0 ||
                bitmapOptions.outHeight == 0) {
            throw new Exception("Invalid image selected");
        }
        return bitmapOptions;
    }

    /**
     * Opens the uri through the context's ContentResolver and decodes with the given options. A
     * null uri or any exception yields null, and the exception is printed. With inJustDecodeBounds
     * set, BitmapFactory returns null and only fills the options' out fields.
     */
    public static Bitmap decodeBitmap(Context context, Uri uri, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        if (uri != null) {
            ContentResolver resolver = context.getContentResolver();
            try {
                InputStream stream = resolver.openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(stream, null, options);
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public static Bitmap compress(Context context, Uri uri, int reqWidth, int reqHeight, Bitmap.Config config) throws Exception {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        bitmapOptions.inPreferredConfig = config;
        bitmapOptions.inDither = true;// optional
        // This first pass only fills outWidth and outHeight, and its returned bitmap is discarded.
        decodeBitmap(context, uri, bitmapOptions);
        int inSampleSize;
        int width = bitmapOptions.outWidth;
        int height = bitmapOptions.outHeight;
        // Non-positive request sizes fall back to a 480 by 640 box.
        if (reqHeight <= 0) {
            reqHeight = 640;
        }
        if (reqWidth <= 0) {
            reqWidth = 480;
        }
        //需要缩放
        if (width >= height && width > reqWidth) {
            inSampleSize = (int) (bitmapOptions.outWidth / (float) reqWidth);
        } else if (width < height && height > reqHeight) { //宽度或者高度需要缩放
            inSampleSize = (int) (bitmapOptions.outHeight / (float) reqHeight);
        } else {
            inSampleSize = 1;
        }
        // Clamps ratios below 1. BitmapFactory rounds other values down to a power of two, so 8
        // stays 8 but 6 decodes as 4.
        bitmapOptions.inSampleSize = inSampleSize > 0 ? inSampleSize : 1;
        bitmapOptions.inJustDecodeBounds = false;
        bitmapOptions.inPreferredConfig = config;
        // The second pass reopens the uri because decodeBitmap closed the first stream.
        Bitmap bmp = decodeBitmap(context, uri, bitmapOptions);
        MLog.i("BitmapUtil", "size = " + bmp.getWidth() + " * " + bmp.getHeight());
        return bmp;
    }

    public static Bitmap compress(String imgPath, int reqWidth, int reqHeight, Bitmap.Config config) throws Exception {
        // validateImage supplies the header sizes and throws for unreadable images before any
        // pixels are decoded.
        BitmapFactory.Options bitmapOptions = validateImage(imgPath, config);
        int width = bitmapOptions.outWidth;
        int height = bitmapOptions.outHeight;
        int inSampleSize;
        if (reqHeight <= 0) {
            reqHeight = 640;
        }
        if (reqWidth <= 0) {
            reqWidth = 480;
        }
        //需要缩放
        if (width >= height && width > reqWidth) {
            inSampleSize = (int) (bitmapOptions.outWidth / (float) reqWidth);
        } else if (width < height && height > reqHeight) { //宽度或者高度需要缩放
            inSampleSize = (int) (bitmapOptions.outHeight / (float) reqHeight);
        } else {
            inSampleSize = 1;
        }
        bitmapOptions.inSampleSize = inSampleSize > 0 ? inSampleSize : 1;
        bitmapOptions.inJustDecodeBounds = false;
        bitmapOptions.inPreferredConfig = config;

        Bitmap bmp = BitmapFactory.decodeFile(imgPath, bitmapOptions);
        MLog.i("BitmapUtil", "size = " + bmp.getWidth() + " * " + bmp.getHeight());
        return bmp;
    }
    
    /**
     * 根据比例缩放bitmap
     *
     * @param bitmap
     * @param size   字节数
     * @return
     */
    public static Bitmap compressBmpBySamplingRate(Bitmap bitmap, int size) {
        // Quality 100 makes bitmap2Byte encode PNG, and the byte-budget loop then starts from that
        // encoding.
        byte[] imgByte = bitmap2Byte(bitmap, 100);
        return compressBmpBySamplingRate(imgByte, size);
    }

    /**
     * Re-encodes the bitmap so BitmapFactory can sample it. The sample size is the smaller
     * truncated ratio of the sides to their limits, so the side nearest its limit governs. For
     * example, 2000 by 1000 with limits 500 by 500 gives min(4, 2) = 2. A negative maxHeight
     * returns the input unchanged.
     */
    public static Bitmap compressBitmapBySamplingRate(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null)
            return null;
        if (maxHeight < 0) {
            return bitmap;
        }
        float widthRatio = bitmap.getWidth() / (maxWidth * 1.0F);
        float heightRatio = bitmap.getHeight() / (maxHeight * 1.0F);

        // A ratio of 0 is allowed because the decoder treats any value of 1 or less as 1.
        int ratio = Math.min((int) widthRatio, (int) heightRatio);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = ratio; // 设置缩放比例
        options.inJustDecodeBounds = false;
        // 建立缩减图
        byte[] bytes = bitmap2Byte(bitmap, 100);
        return byte2Bitmap(bytes, options);
    }

    /**
     * bitmap转byte[]
     *
     * @param bitmap
     * @param quality
     * @return
     */
    public static byte[] bitmap2Byte(Bitmap bitmap, int quality) {
        // A null bitmap gives null, and quality 0 or below throws.
        if (bitmap == null) {
            return null;
        }

        if (quality <= 0) {
            throw new IllegalArgumentException("quality = " + quality);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 selects lossless PNG, which ignores the quality argument. Other values go to
        // JPEG.
        if (quality == 100) { //不做压缩处理
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, baos);
        } else {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        return baos.toByteArray();
    }

    /**
     * 字节转bitmap
     *
     * @param imgByte
     * @return
     */
    public static Bitmap byte2Bitmap(byte[] imgByte) {
        return byte2Bitmap(imgByte, null);
    }

    public static Bitmap byte2Bitmap(byte[] imgByte, BitmapFactory.Options options) {
        // imgByte must not be null because its length is read here. options may be null.
        return BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length, options);
    }
    
    // 将Bitmap旋转degress
    public static Bitmap rotateBitmap(Bitmap bm, int degrees) {
        // Returns a filtered rotated copy and recycles bm. If createBitmap runs out of memory or
        // returns null, bm itself comes back unrecycled. The identity check keeps bm alive when
        // createBitmap hands back the same object, as it can for a zero-degree rotation.
        Matrix m = new Matrix();
        m.postRotate(degrees);
        Bitmap b = null;
        try {
            b = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        if (b == null) {
            b = bm;
        }
        if (bm != b) {
            bm.recycle();
        }
        return b;
    }
    
    public static void recycleBitmap(Bitmap bitmap) {
        // Ignores null and already recycled bitmaps.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
    
    /**
     * 从左上角裁剪,宽度取短边,高度取短边的1.3倍,并回收原图
     *
     * @param bitmap
     * @return
     */
    public static Bitmap cropBitmap(Bitmap bitmap) {
        // The crop is wh by wh plus 30 percent, taken from the top-left, where wh is the shorter
        // side. For example, 1000 by 2000 gives 1000 by 1300. Callers must pass a bitmap whose
        // height is at least that tall, since createBitmap needs the region inside the source.
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Log.d("cropBitmap:", "w:" + w + ",h:" + h);
        int wh = Math.min(w, h);
        int offsetH = (int) (wh * 0.3);
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, wh, wh + offsetH);
        // The source is recycled after cropping, so callers must not reuse it.
        recycleBitmap(bitmap);
        return croppedBitmap;
    }
    
    
    /**
     * 保存bitmap
     *
     * @param bitmap
     * @param filePath
     * @param fileName
     */
    
    public static String saveBitmap(Bitmap bitmap, String filePath, String fileName) throws IOException {
        // filePath is appended straight to the external storage root, so it needs a leading
        // separator. A null or empty value uses the default folder.
        File imgFileDir = new File(Environment.getExternalStorageDirectory() + (TextUtils.isEmpty(filePath) ? "/sampleco/img/" : filePath));
        if (!imgFileDir.exists()) {
            boolean isCreateOk = imgFileDir.mkdirs();
            Log.i("createFile", "isCreateOk = " + isCreateOk + ",filepath = " + imgFileDir.getAbsolutePath());
            if (!isCreateOk) {
                throw new IllegalStateException("创建文件失败");
            }
        }
        // When the folder holds 2 * 1024 * 1024 bytes or more, it goes to
        // FileUtils.deleteFolderFile before the new file is written.
        long folderSize = FileUtils.getFolderSize(imgFileDir);
        if (folderSize >= 2 * 1024 * 1024) {
            FileUtils.deleteFolderFile(imgFileDir.getPath(), false);
        }
        File jpegFile = new File(imgFileDir, fileName);
        // A same-named file is removed first so the write starts from an empty file.
        if (jpegFile.exists()) {
            jpegFile.delete();
        }
        try (FileOutputStream outp = new FileOutputStream(jpegFile)) {
            
            // PNG ignores the quality value, so the 90 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, outp);
            
            outp.flush();
            MLog.i("saveBitmap", jpegFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            if (jpegFile.exists()) {
                jpegFile.delete();
            }
            throw new IOException("图片保存保存失败");
        }
        return jpegFile.getAbsolutePath();
    }
}
