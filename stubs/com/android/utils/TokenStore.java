// Stand-in for the QQ weibo sample's token store (com.android.utils.TokenStore):
// keeps the OAuth token and secret in SharedPreferences "token_store".
package com.android.utils;

import android.app.Activity;
import android.content.Context;

import com.tencent.weibo.beans.OAuth;

public class TokenStore {

	public static void store(Activity activity, OAuth oauth) {
		activity.getSharedPreferences("token_store", Context.MODE_PRIVATE).edit()
				.putString("oauth_token", oauth.getOauth_token())
				.putString("oauth_token_secret", oauth.getOauth_token_secret())
				.commit();
	}
}
