package com.drarono.cheguwen.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.utils.http.MultipartRequest;
import com.drarono.cheguwen.utils.http.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片选取、裁剪、压缩与上传
 */
public class ImageUtils {

    /** 压缩后图片的最长边 */
    private static final int MAX_SIDE = 1280;

    /**
     * 系统裁剪：裁剪 source，结果写入 output
     */
    public static Intent getCropIntent(Uri source, Uri output) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        return intent;
    }

    /**
     * 图片 Uri 对应的文件路径；非文件 Uri（相册内容）的数据先复制到临时目录
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        File file = new File(AppConfig.StoragePaths.tempDir + System.currentTimeMillis() + "_pick.jpg");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(in);
            StreamUtils.closeQuietly(out);
        }
        return file.getAbsolutePath();
    }

    /**
     * 把图片缩到最长边不超过 MAX_SIDE 并存为 JPEG 临时文件；无法解码时返回原文件
     */
    public static File compressFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return new File(path);
        }
        File file = new File(AppConfig.StoragePaths.tempDir + System.currentTimeMillis() + "_compress.jpg");
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (Exception e) {
            e.printStackTrace();
            return new File(path);
        } finally {
            StreamUtils.closeQuietly(out);
            bitmap.recycle();
        }
        return file;
    }

    /**
     * 上传图片到文件服务器（multipart：文件字段 file，类型字段 type，签名头 clientInfo）。
     * 应答正文（"文件名|…"）作为 onResponse 的两个参数返回；失败时 showHttpError。
     */
    public static void uploadImage(final String path, final String url, final int type,
                                   final HttpErrorCallback<String> callback) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    MultipartRequest request = new MultipartRequest(url);
                    request.addFileParam("file", new File(path));
                    request.addTextParam("type", String.valueOf(type));
                    return request.send(url.startsWith("https"), "clientInfo", Md5Utils.generateSign());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String reply) {
                if (reply == null) {
                    callback.showHttpError(new HttpErrorBean("网络连接失败，请稍后再试！"));
                } else {
                    callback.onResponse(reply, reply);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
