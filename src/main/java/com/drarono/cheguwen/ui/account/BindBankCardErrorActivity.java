/*
 * Static error screen for card binding: it shows the bind title, hides the tv_yes action and
 * closes when the header is tapped.
 */
package com.drarono.cheguwen.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.view.annotation.ViewId;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.SimpleBaseActivity;

/**
 * 绑定银行卡的错误界面
 * 
 */
public class BindBankCardErrorActivity extends SimpleBaseActivity
{
	@ViewId(id = R.id.tv_title)
	private TextView tvTitle;
	@ViewId(id = R.id.lyt_header)
	private RelativeLayout lytHeader;
	@ViewId(id = R.id.tv_yes)
	private TextView tvYes;
	
	/**
	 * Builds the intent that callers use to open this screen.
	 */
	public static Intent newIntent(Context context)
	{
		return new Intent(context, BindBankCardErrorActivity.class);
	}
	
	@Override
	public int getLayoutId()
	{
		return R.layout.activity_bind_card_error;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initViews();
	}
	
	private void initViews()
	{
		tvTitle.setText(getString(R.string.bank_card_bind));
		// INVISIBLE keeps the button's space in the header layout while hiding it.
		tvYes.setVisibility(View.INVISIBLE);
		lytHeader.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				BindBankCardErrorActivity.this.finish();

			}
		});
	}
}
