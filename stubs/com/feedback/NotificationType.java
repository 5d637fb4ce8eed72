// Stand-in for the Umeng feedback notification kind (com.feedback.NotificationType).
package com.feedback;

public enum NotificationType {
	AlertDialog
}
