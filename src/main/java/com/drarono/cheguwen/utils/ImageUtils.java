/*
 * Static image helpers around the shared Universal Image Loader singleton, which display
 * initializes on first use with a downloader that adds a clientInfo signature header to every
 * request. The temp-file helpers name files in AppConfig.StoragePaths.tempDir by the current
 * millisecond, which needs that path to end with a separator and the directory to exist.
 * getPathFromUri yields a local path, compressFile takes such a path and returns a new file, and
 * uploadImage sends a path on a background thread and reports on the main thread. Most helpers
 * print and swallow I/O errors instead of throwing.
 */
package com.drarono.cheguwen.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.utils.http.MultipartRequest;
import com.drarono.cheguwen.utils.http.StreamUtils;
import com.drarono.cheguwen.utils.net.ssl.SslUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * 图片加载显示、选取、裁剪、压缩、保存与上传
 */
public class ImageUtils {

	/** 压缩后图片的最长边 */
	private static final int MAX_SIDE = 1280;

	/**
	 * Every set shows its placeholder while loading, for an empty URI and on failure, and caches
	 * both in memory and on disk; RoundedBitmapDisplayer rounds corners with the given radius in
	 * pixels, 20 for ordinary images and 100 for heads.
	 */
	public static DisplayImageOptions transparentImageOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(android.R.color.transparent).showImageForEmptyUri(android.R.color.transparent)
			.showImageOnFail(android.R.color.transparent).cacheInMemory(true).cacheOnDisk(true).build();
	public static DisplayImageOptions defaultImageOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.mipmap.defult).showImageForEmptyUri(R.mipmap.defult)
			.showImageOnFail(R.mipmap.defult).displayer(new RoundedBitmapDisplayer(20)).cacheInMemory(true)
			.cacheOnDisk(true).build();
	public static DisplayImageOptions defaultHeadOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.mipmap.default_head).showImageForEmptyUri(R.mipmap.default_head)
			.showImageOnFail(R.mipmap.default_head).displayer(new RoundedBitmapDisplayer(100)).cacheInMemory(true)
			.cacheOnDisk(true).build();
	public static DisplayImageOptions brandImageOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.mipmap.brand_bit).showImageForEmptyUri(R.mipmap.brand_bit)
			.showImageOnFail(R.mipmap.brand_bit).cacheInMemory(true)
			.cacheOnDisk(true).build();
	public static DisplayImageOptions carStyleOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.mipmap.car_style).showImageForEmptyUri(R.mipmap.car_style)
			.showImageOnFail(R.mipmap.car_style).cacheInMemory(true).cacheOnDisk(true).build();

	public static DisplayImageOptions eventImageOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.mipmap.event_default_bg).showImageForEmptyUri(R.mipmap.event_default_bg)
			.showImageOnFail(R.mipmap.event_default_bg).cacheInMemory(true).cacheOnDisk(true).build();
	public static void display(String url, ImageView imgView, DisplayImageOptions options) {
		// Lazy setup lets any caller display an image without prior initialization; the first
		// call's view context builds the configuration.
		if (!ImageLoader.getInstance().isInited()) {
			initImageLoader(imgView.getContext());
		}
		ImageLoader.getInstance().displayImage(url, imgView, options);
	}

	private static void initImageLoader(Context appCtx) {
		// LIFO processing loads the most recently requested images first; the memory cache keeps
		// one size per URI, disk file names are MD5 hashes of the URI, and the disk cache holds up
		// to 52428800 bytes, which is 50 MiB.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(appCtx)
				.threadPriority(3)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(52428800)
				.imageDownloader(new ImageDownloader(appCtx))
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * 保存图片到图库
	 *
	 * @param file
	 */
	public static void saveImageToGallery(Context ctx, String file) {
		try {
			// The title is the path without its extension, so "/x/a.jpg" gets "/x/a"; a path with
			// no dot makes substring throw StringIndexOutOfBoundsException, which this catch does
			// not handle.
			MediaStore.Images.Media.insertImage(ctx.getContentResolver(), file,
					file.substring(0, file.lastIndexOf('.')), null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 通知图库更新
	 *
	 * @param path
	 */
	public static void scanMediaFile(final Context ctx, String path) {
		try {
			// From API 19 apps may no longer broadcast ACTION_MEDIA_MOUNTED, so the single file is
			// scanned and, once scanning gives its content Uri, two new-picture broadcasts
			// announce it; older versions rescan the whole external storage root. Any exception is
			// printed and ignored.
			if (Build.VERSION.SDK_INT >= 19) {
				String[] paths = new String[]{path};
				MediaScannerConnection.scanFile(ctx, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
							@Override
							public void onScanCompleted(String path, Uri uri) {
								ctx.sendBroadcast(new Intent("android.hardware.action.NEW_PICTURE", uri));
								ctx.sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", uri));
							}
						}
				);
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				File f = new File(path);
				Uri contentUri = Uri.fromFile(f);
				mediaScanIntent.setData(contentUri);
				ctx.sendBroadcast(mediaScanIntent);
			} else {
				ctx.sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_MOUNTED,
						Uri.parse("file://" + Environment.getExternalStorageDirectory())));
				ctx.sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						Uri.parse("file://" + Environment.getExternalStorageDirectory())));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public static File createPhotoFile() {
		// A failed createNewFile is only printed, so the returned file may not exist yet.
		File ret = new File(AppConfig.StoragePaths.tempDir + System.currentTimeMillis() + "_photo.jpg");
		if (!ret.exists()) {
			try {
				ret.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}


	/**
	 * 压缩bitmap
	 *
	 * @param orignal
	 * @param needRecycle
	 * @param needituseKb 需要压缩到大小kb
	 */
	public static byte[] compressBitmap(Bitmap orignal, boolean needRecycle, int needituseKb) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		orignal.compress(Bitmap.CompressFormat.JPEG, 85, bos);
		byte[] orignalImg = bos.toByteArray();
		// JPEG size grows roughly with pixel area, the square of the side scale, hence the square
		// root: a 400 KB first pass against a 100 KB target gives sqrt(0.25) = 0.5, halving each
		// side.
		float scalesize = (float) Math.sqrt((float) (needituseKb * 1024) / orignalImg.length);
		Matrix matrix = new Matrix();
		matrix.setScale(scalesize, scalesize);
		Bitmap bm = Bitmap.createBitmap(orignal, 0, 0, orignal.getWidth(), orignal.getHeight(), matrix, true);
		bos.reset();
		bm.compress(Bitmap.CompressFormat.JPEG, 85, bos);
		byte[] bytes = null;
		byte[] data = bos.toByteArray();
		// If the estimate misses, each pass shrinks the last bitmap to 90 percent per side, about
		// 81 percent of its area, and recompresses until the bytes fit.
		while (data.length > needituseKb * 1024) {
			System.out.println(data.length);
			matrix.setScale(0.9F, 0.9F);
			bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
			bos.reset();
			bm.compress(Bitmap.CompressFormat.JPEG, 85, bos);
			data = bos.toByteArray();
		}
		if (needRecycle) orignal.recycle();
		bytes = bos.toByteArray();
		try {
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}

	public static void saveBitmap(File file, Bitmap originPhoto) {
		// The old file is deleted before writing, and any error is only printed, so the caller
		// cannot tell whether the new file was written.
		if (file.exists()) {
			file.delete();
		}
		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(file);
			originPhoto.compress(Bitmap.CompressFormat.JPEG, 85, stream);
			stream.flush();
			stream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * 系统裁剪：裁剪 source，结果写入 output
	 */
	public static Intent getCropIntent(Uri source, Uri output) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(source, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("scale", true);
		// With return-data false the cropped image is not put in the returned intent; the cropper
		// writes to the output Uri instead, which the caller reads after the activity returns.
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
		// File Uris are used in place; anything else, such as a content Uri from the gallery, is
		// copied in 8 KB chunks. The path is returned even when copying failed, so the file may be
		// empty or missing.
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
		// Sampling goes by powers of two with integer division: a 4000 by 3000 image tests 4000
		// and 2000, stops at 4 with 1000, and decodes to 1000 by 750; a large image ends with its
		// longest side between 640 and 1280.
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		// If bounds can't be read, outWidth and outHeight are -1, the loop is skipped and this
		// full decode also returns null, so the original file comes back.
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
			// Recycled after the write whether it succeeded or failed; the source file is never
			// changed.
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
		// The send runs on AsyncTask's shared thread pool rather than the default serial executor,
		// so an upload does not wait behind other AsyncTasks; onPostExecute then calls back on the
		// main thread, where callers may touch views.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... voids) {
				try {
					MultipartRequest request = new MultipartRequest(url);
					request.addFileParam("file", new File(path));
					request.addTextParam("type", String.valueOf(type));
					// The first argument is true for https URLs; a new clientInfo signature is
					// generated for each upload.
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


	static class ImageDownloader extends BaseImageDownloader {
		public ImageDownloader(Context context) {
			super(context);
		}

		@Override
		protected HttpURLConnection createConnection(String imageUri, Object extra) throws IOException {
			// Characters in the allowed set, including % and the URL separators, are kept, so
			// existing escapes survive while spaces and non-ASCII text are percent-encoded, e.g. a
			// space becomes %20.
			final String url = Uri.encode(imageUri, "@#&=*+-_.,:!?()/~'%");
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			// For https the encoded URL's connection gets its socket factory and hostname verifier
			// from SslUtils; any other scheme discards that connection and uses the base class's
			// instead. Both kinds then carry the clientInfo header.
			if (imageUri.startsWith("https://")) {
				((HttpsURLConnection) con).setSSLSocketFactory(SslUtils.createSslContext().getSocketFactory());
				((HttpsURLConnection) con).setHostnameVerifier(SslUtils.createHostnameVerifier());
			} else {
				con = super.createConnection(imageUri, extra);
			}
			con.setRequestProperty("clientInfo", Md5Utils.generateSign());
			return con;
		}
	}
}
