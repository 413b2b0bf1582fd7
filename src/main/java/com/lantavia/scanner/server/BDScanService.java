/*
 * Runs scans for bound clients over a Messenger. Each incoming Message is read by one Handler,
 * which builds ScanRequestParams from its Bundle and then starts or cancels a scan by request id.
 * Starting a scan stores the sender's replyTo messenger and wraps it, with the request id, in a
 * GlueCallback. It then runs a ScanningThread, which is kept in a map so a later stop message can
 * cancel it. GlueCallback turns scan events into messages tagged with request_id and sends them
 * back to that client. Final results go to a file, and only the id is sent in the message.
 */
package com.lantavia.scanner.server;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.bd.android.connect.BDUtils;
import com.lantavia.scanner.IResponseScan;
import com.lantavia.scanner.ResultInfo;
import com.lantavia.scanner.Utils;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that runs scan requests received through a Messenger
 */
public class BDScanService extends Service {
	@SuppressWarnings("unused")
	private final String TAG = "BDScanService";
	//
	// Messages
	public static final int MSG_START_SCAN = 1;
	/**
	 * Codes 1 and 2 come in from clients; codes 3 to 6 are only sent back to clients by
	 * GlueCallback.
	 */
	public static final int MSG_STOP_SCAN = 2;
	public static final int MSG_SCAN_PROGRESS = 3;
	public static final int MSG_SCAN_FINISHED = 4;
	public static final int MSG_SCAN_ADD_UPLOAD_RECORD = 5;
	public static final int MSG_SCAN_START_UPLOAD = 6;
	
	// Messenger of the client that started the scan
	Messenger mCaller;
	
	// Message handler
	Messenger mMessenger = new Messenger(new ScanRequestHandler());
	
	
	// hash map for scanning threads
	private ConcurrentHashMap<Integer, ScanningThread> scanningThreads = new ConcurrentHashMap<>();

	public BDScanService() {
	}


	@Override
	public void onCreate() {
		// Runs once per service instance before any binding; it sets up the scan cache folder and
		// deletes every file already in it.
		CacheDir.initScanning(this);
	}


	@Override
	public IBinder onBind(Intent intent) {
		// Every client gets this same binder, so all requests reach one handler and share one
		// mCaller.
		return mMessenger.getBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning false tells the system not to call onRebind when clients bind again later.
		return false;
	}
	
	private void startScan (ScanRequestParams params) {
			
			// start scan asynchronously
			GlueCallback glueCallback = new GlueCallback(BDScanService.this, params.requestId, mCaller);
			// The callback captures the caller as it is now, so a later MSG_START_SCAN that
			// replaces mCaller does not redirect this scan's replies.
			final ScanningThread scanningThread = new ScanningThread (this, params, glueCallback);
			scanningThread.executeInParallelOnExecutor();
			// A repeated request id overwrites the earlier entry, so stopScan can then reach only
			// the newest thread for that id.
			scanningThreads.put(params.requestId, scanningThread);
	}
	
	private void stopScan (int scanRequestId) {
		ScanningThread scanningThread = scanningThreads.get(scanRequestId);
		if (scanningThread != null) {
			// The entry is removed even when no thread was found, so the map keeps no stale ids.
			scanningThread.cancel(true);
		}
		scanningThreads.remove(scanRequestId);
	}
	
	
	/*
	 * Scan Access interface from library
	 * send response further to binder
	 * 
	 * This object can be taken from here and used in other places
	 */
	public static  class GlueCallback implements IScanAccess {
		/**
		 * The context is needed to write the final results file; the request id tags every
		 * outgoing message so that one client can tell several scans apart.
		 */
		protected Context mContext = null;
		protected int scanRequestId;
		protected Messenger caller;

		public GlueCallback(Context context, int scanRequestId, Messenger caller) {
			this.mContext = context;
			this.scanRequestId = scanRequestId;
			this.caller = caller;
		}

		/* (non-Javadoc)
		 * @see com.lantavia.scanner.IResponseScan#ResponseScanInProgress(int, java.lang.String, int)
		 */
		@Override
		public void ResponseScanInProgress(int actionType, String packageAnalyzed, int progress) {

			// Progress replies carry the request_id, action_type, package_analyzed and progress
			// keys; arg1 and arg2 stay 0.
			Message msg = Message.obtain(null, MSG_SCAN_PROGRESS, 0, 0);
			Bundle data = new Bundle();
			data.putInt("request_id", scanRequestId);
			data.putInt("action_type", actionType);
			data.putString("package_analyzed", packageAnalyzed);
			data.putInt("progress", progress);
			msg.setData(data);
			
			try {
				// With a null caller, from a start message that had no replyTo, the update is
				// dropped; a RemoteException, thrown when the client's process has gone, is
				// printed only in debug builds.
				if (caller != null) {
					caller.send(msg);
				}
			} catch (RemoteException e) {
				if (BDUtils.DEBUG) e.printStackTrace();
			}
			
			
		}

		/* (non-Javadoc)
		 * @see com.lantavia.scanner.IResponseScan#ResponseScanFinished(java.util.ArrayList)
		 */
		@Override
		public void ResponseScanFinished(ArrayList<ResultInfo> scanResults) {

			Message msg = Message.obtain(null, MSG_SCAN_FINISHED, 0, 0);
			Bundle data = new Bundle();
			data.putInt("request_id", scanRequestId);
			// Results are written to a file keyed by the request id before the message is sent,
			// and only the id goes into the Bundle.
			Utils.writeResultsToFile(mContext, scanRequestId, scanResults);
			msg.setData(data);

			try {
				if (caller != null) {
					caller.send(msg);
				}
			} catch (RemoteException e) {
				if (BDUtils.DEBUG) e.printStackTrace();
			}
		}

		/* (non-Javadoc)
		 * @see com.lantavia.scanner.server.BDScanService.IScanAccess#addUploadRecord(com.lantavia.scanner.ResultInfo)
		 */
		@Override
		public void addUploadRecord(ResultInfo resultInfo) {
			Message msg = Message.obtain(null, MSG_SCAN_ADD_UPLOAD_RECORD, 0, 0);

			Bundle data = new Bundle();
			data.putInt("request_id", scanRequestId);
			// ResultInfo is stored as a Serializable, so it must stay serializable for the client
			// to read it back.
			data.putSerializable("result", resultInfo);
			msg.setData(data);

			try {
				if (caller != null) {
					caller.send(msg);
				}
			} catch (RemoteException e) {
				if (BDUtils.DEBUG) e.printStackTrace();
			}
		}

		/* (non-Javadoc)
		 * @see com.lantavia.scanner.server.BDScanService.IScanAccess#startUpload()
		 */
		@Override
		public void startUpload() {
			Message msg = Message.obtain(null, MSG_SCAN_START_UPLOAD, 0, 0);

			Bundle data = new Bundle();
			data.putInt("request_id", scanRequestId);
			msg.setData(data);

			try {
				if (caller != null) {
					caller.send(msg);
				}
			} catch (RemoteException e) {
				if (BDUtils.DEBUG) e.printStackTrace();
			}
		}

	}
	
	
	/**
	 * Handler for service
	 * @see android.os.Handler
	 */
	class ScanRequestHandler extends Handler {

		/**
		 * The no-argument Handler constructor binds to the Looper of the thread that creates the
		 * service, so messages are handled on that thread one at a time.
		 */
		ScanRequestHandler() {
			super();
		}
		@Override
		public void handleMessage(Message msg) {
			
			Bundle data = msg.getData();
			// Parameters are parsed from every message before the switch, including messages with
			// unknown codes.
			ScanRequestParams params = new ScanRequestParams(data);
			
			switch (msg.what) {
				
				case MSG_START_SCAN:
					
					// This replaces the reply target for the whole service; only scans started
					// after this point report to this client.
					mCaller = msg.replyTo;
					startScan(params);
					break;
					
				case MSG_STOP_SCAN:
					stopScan(params.requestId);
					break;
					
				default:
					// Unknown codes are passed on to the base Handler.
					super.handleMessage(msg);
					break;
		
			}
		}
	}
	/**
	 * Scan Interface with access to callbacks for:
	 * 'add to upload list' & 'start upload'
	 */
	public interface IScanAccess extends IResponseScan {
		/**
		 * Extends IResponseScan with two more callbacks, which GlueCallback also forwards to the
		 * client as messages.
		 */
		public void addUploadRecord(ResultInfo resultInfo);

		public void startUpload();
	}
	
}
