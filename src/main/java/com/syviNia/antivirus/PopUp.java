/*
 * Helpers shared by the popup activities. setContent builds the common popup frame with the
 * activity's own layout inside it, and closeOn wires a button to finish. Link is the Messenger
 * connection to a bound service. A popup calls setContent first, because closeOn and findViewById
 * need the views it creates, and then passes its Link to bindService.
 */
package com.syviNia.antivirus;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviNia.mainTab.R;

/** What the antivirus popups share: the comon_pupup window and the link to the service they follow. */
class PopUp {
	/** Shows comon_pupup with the layout in its middle and the title. */
	static void setContent(Activity activity, int layout, CharSequence title) {
		// requestWindowFeature has to come before setContentView, or Android throws.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.setContentView(R.layout.comon_pupup);
		activity.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The layout is inflated straight into the middle LinearLayout, so its views can be found
		// afterwards through activity.findViewById.
		LayoutInflater.from(activity).inflate(layout, (LinearLayout) activity.findViewById(R.id.middelCommonLayout));
		((TextView) activity.findViewById(R.id.commonTitleId)).setText(title);
	}

	/** Makes the button close the popup. */
	static void closeOn(final Activity activity, int buttonId) {
		activity.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	/**
	 * The connection to ScanService or UpdateService: on connecting it registers the popup's handler
	 * (message register with replyTo), and it sends the popup's requests.
	 */
	static class Link implements ServiceConnection {
		/**
		 * Wraps the popup's handler and is set as replyTo on every message, so the service can
		 * answer that handler.
		 */
		private final Messenger replyTo;
		private final int register;
		/**
		 * Null until the service connects and again after a disconnect; send checks it before use.
		 */
		private Messenger mService;

		Link(Handler handler, int register) {
			replyTo = new Messenger(handler);
			this.register = register;
		}

		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			// Registration is the first message sent after connecting, so the service learns the
			// replyTo before any other request from the popup.
			send(register);
		}

		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		void send(int what) {
			// While the link is not connected, messages are dropped without notice.
			if (mService != null) {
				Message msg = Message.obtain(null, what);
				msg.replyTo = replyTo;
				try {
					mService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
