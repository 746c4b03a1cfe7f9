/*
 * Reuses the parent activity unchanged except for isModifyMode, which returns true. createIntent
 * targets this subclass so that mode applies.
 */
package com.drarono.cheguwen.ui.account;

import android.content.Context;
import android.content.Intent;

/**
 * 修改银行卡: the bind form of BindBankCardActivity opened over a bound card, sending the new card
 * through the same bindbankcard service.
 */
public class BindBinkModifyActivity extends BindBankCardActivity
{
	public static Intent createIntent(Context context)
	{
		return new Intent(context, BindBinkModifyActivity.class);
	}

	@Override
	protected boolean isModifyMode()
	{
		return true;
	}
}
