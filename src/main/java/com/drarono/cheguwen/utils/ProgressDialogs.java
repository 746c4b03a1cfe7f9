/*
 * Builds a horizontal progress dialog for a software upgrade, running from 0 to 100.
 */
package com.drarono.cheguwen.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogs {
	/**
	 * Already shown and non-cancelable when returned, so the caller must update its progress and
	 * dismiss it.
	 */
	public static ProgressDialog createProgressDialog(Context ctx){
        ProgressDialog progressDialog = new ProgressDialog(ctx);
        progressDialog.setIndeterminate(false);
        progressDialog.setTitle("软件升级");
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.show();
        return progressDialog;
	}
}
