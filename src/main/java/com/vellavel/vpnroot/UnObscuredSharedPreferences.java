package com.vellavel.vpnroot;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * ObscuredSharedPreferences with the obscuring left out: values pass as they are stored, so the
 * backup file holds the stored text and a restore puts back exactly that.
 */
public class UnObscuredSharedPreferences extends ObscuredSharedPreferences {

	public UnObscuredSharedPreferences(Context context, SharedPreferences delegate) {
		super(context, delegate);
	}

	@Override
	protected String encrypt(String value) {
		return value;
	}

	@Override
	protected String decrypt(String value) {
		return value;
	}
}
