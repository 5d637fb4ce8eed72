// Stand-in for the Umeng feedback service (com.feedback.UMFeedbackService).
// Only the calls the app makes; they do nothing (the app has its own FeedbackActivity).
package com.feedback;

import android.content.Context;

public class UMFeedbackService {

	public static void openUmengFeedbackSDK(Context context) {
	}

	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}
}
