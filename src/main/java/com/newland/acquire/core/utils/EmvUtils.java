/*
 * Loads EMV application (AID) and public key (CAPK) lines from asset files into two static lists
 * and serves them by index. Each getter first calls init when either list is empty, so the first
 * call reads the files and later calls reuse the lists. If either list stays empty after loading,
 * every getter call reads both files again.
 */
package com.newland.acquire.core.utils;

import com.newland.acquire.core.BaseApplication;
import com.newland.acquire.core.FileConst;
import com.ixmeria.util.LoggerUtils;
import com.ixmeria.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * EMV通用类，获取文件和参数
 *
 * */
public class EmvUtils {
    /**
     * Shared by every caller for the life of the class and filled only by init.
     */
    private static final List<String> aids = new ArrayList<>();
    private static final List<String> capks = new ArrayList<>();


    private static List<String> readAssetFile(String name) throws IOException {
        InputStream is = BaseApplication.getInstance().getAssets().open(name);
        BufferedReader buffer = new BufferedReader(new InputStreamReader(
                is, StandardCharsets.UTF_8));
        String temp;
        List<String> list = new ArrayList<>();
        while ((temp = buffer.readLine()) != null) {
            // Lines that StringUtils.isEmpty treats as empty are skipped, and so are lines whose
            // trimmed text starts with "#". The other lines are kept untrimmed.
            if (StringUtils.isEmpty(temp) || temp.trim().startsWith("#")) {
                continue;
            }
            LoggerUtils.e(temp);
            list.add(temp);
        }
        buffer.close();
        return list;
    }

    /**
     * Both lists are cleared and read again, so a rerun adds no copies. A missing file is logged
     * and skipped, so that list may stay empty.
     */
    private static void init() {
        aids.clear();
        capks.clear();
        List<String> files = new ArrayList<>();
        files.add(FileConst.AID);
        //初始化AID
        for (String fileName : files) {
            try {
                LoggerUtils.i("EMV参数配置文件:" + fileName);
                List<String> list = readAssetFile(fileName);
                aids.addAll(list);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LoggerUtils.i("EMV参数配置" + aids.size() + "条");

        files.clear();
        files.add(FileConst.CAPK);
        files.add(FileConst.CAPK_TEST);
        //初始化公钥
        for (String fileName : files) {
            try {
                List<String> list = readAssetFile(fileName);
                capks.addAll(list);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LoggerUtils.i("EMV公钥配置" + capks.size() + "条");
    }

    public static String getAid(int index) {

        // Triggers loading when either list is empty, not just the AID list.
        if (aids.size() == 0 || capks.size() == 0) {
            init();
        }

        // An index at or past the end gives null; a negative index reaches ArrayList.get.
        if (index >= aids.size()) {
            return null;
        } else {
            // AID lines are trimmed on the way out, while getCapk returns its lines as read.
            return aids.get(index).trim();
        }
    }

    public static int getAidCount() {

        if (aids.size() == 0 || capks.size() == 0) {
            init();
        }

        return aids.size();
    }

    public static String getCapk(int index) {

        if (aids.size() == 0 || capks.size() == 0) {
            init();
        }

        if (index >= capks.size()) {
            return null;
        } else {
            return capks.get(index);
        }
    }


    public static int getCapkCount() {
        if (aids.size() == 0 || capks.size() == 0) {
            init();
        }
        return capks.size();
    }
}
