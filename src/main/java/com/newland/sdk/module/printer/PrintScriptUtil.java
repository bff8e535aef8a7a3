package com.newland.sdk.module.printer;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 打印脚本构造工具
 *
 */
public interface PrintScriptUtil {
    /**
     * 添加指定内容与格式的二维码
     *
     * @param format
     *            二维码格式
     * @param content
     *            二维码内容
     */
    void addTwoDimensionCode(TwoDimensionCodeFormat format, String content);

    /**
     * 添加等虚线
     */
    void addDottedLine();

    /**
     * 设置行间隙
     *
     * @param lineSpace
     *            行间隙
     */
    void setLineSpacing(int lineSpace);

    /**
     * 添加指定内容与条码格式的条形码
     *
     * @param barcodeFormat
     *            条形码格式
     * @param content
     *            条形码内容
     */
    void addBarcode(BarcodeFormat barcodeFormat, String content);

    /**
     * 添加指定格式与内容的文字
     *
     * @param format
     *            文字格式
     * @param content
     *            文字内容
     */
    void addText(TextFormat format, String content);

    /**
     * 添加指定格式的图片
     *
     * @param format
     *            格式
     * @param image
     *            图片
     */
    void addImage(ImageFormat format, Bitmap image);

    /**
     * 设置黑度
     *
     * @param gray
     *            黑度
     */
    void setGray(int gray);

    /**
     * 走纸
     *
     * @param lines
     *            走纸距离
     */
    void addPaperFeed(int lines);

    /**
     * 切纸
     */
    void addPaperCut();

    /**
     * 反显开关
     */
    void reverseDisplay(boolean isReverse);

    /**
     * 添加自定义字体
     *
     * @param context
     *            上下文环境
     * @param sourceFile
     *            字体文件
     */
    void addFont(Context context, String sourceFile);

    /**
     * 执行打印脚本
     *
     * @param listener
     *            打印监听
     */
    void print(PrintListener listener);

    /**
     * 重置打印脚本
     */
    void reset();

}
