package com.rallemex.wakelight_fhem;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports contain the listed fields plus the last 500 logcat lines with timestamps. They are
 * sent by mail after the user confirms a dialog.
 */
@ReportsCrashes
(
		customReportContent =
			{
					ReportField.USER_COMMENT,
					ReportField.APP_VERSION_NAME,
					ReportField.APP_VERSION_CODE,
					ReportField.ANDROID_VERSION,
					ReportField.PHONE_MODEL,
					ReportField.BRAND,
					ReportField.PRODUCT,
					ReportField.AVAILABLE_MEM_SIZE,
					ReportField.DEVICE_FEATURES,
					ReportField.CRASH_CONFIGURATION,
					ReportField.DISPLAY,
					ReportField.STACK_TRACE,
					ReportField.LOGCAT,
					ReportField.CUSTOM_DATA,
			},

		logcatArguments = {"-t", "500", "-v", "time"},
		
		mailTo = "feedback@mail.example",
		
          mode = ReportingInteractionMode.DIALOG,
          
          // Dialog configuration
          resDialogText = R.string.crash_dialog_text,
          resDialogTitle = R.string.crash_dialog_title,
          resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
          resDialogOkToast = R.string.crash_dialog_ok_toast,
          
          // This is mandatory when you use DIALOG mode.
          resDialogIcon = android.R.drawable.ic_dialog_info,
          
          // Toast configuration
          resToastText = R.string.crash_toast_text // optional, displayed as soon as the crash occurs, before collecting data which can take a few seconds
)

public class BaseMainApp extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must run in Application.onCreate so crash reporting is active before any activity or
		// service starts. Subclasses must call super.onCreate() to keep it.
		ACRA.init(this);
	}
}
