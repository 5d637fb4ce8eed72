// Stand-in for the Umeng feedback service (com.feedback.UMFeedbackService).
// Only the call the app makes; it does nothing (the app's feedback screen is FeedbackActivity).
package com.feedback;

import android.content.Context;

public class UMFeedbackService {

	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}
}
