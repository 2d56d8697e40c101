package com.obdeno.emanuel;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Requests are handled one at a time on a worker thread, while cancels arrive in onStartCommand on
 * the main thread. That is why the shared fields are volatile.
 */
public class FileDownloader extends IntentService
{
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	ProgressReporter progressReporter;
	LocalBroadcastManager localBroadcastManager;


	public FileDownloader()
	{
		super("FileDownloader");
	}


	/**
	 * Downloads a file and returns the local {@link File}
	 *
	 * @param fromUri               Uri of the file to download.
	 * @param toPath                Local path to save the file to. If it is a directory, a filename guessed from the uri is appended to it.
	 * @param acceptHeader          Accept header passed along to the download.
	 * @param unacceptableMimeTypes Mime types passed along to the download as not acceptable.
	 * @param overwrite             If <code>false</code> and the file already exists, the existing {@link File} is returned without downloading.
	 * @param originalIntent        The original {@link Intent} whose extras are passed along to any broadcasts.
	 * @return The local file, or <code>null</code> if a parameter is missing or the download failed.
	 * @throws IllegalArgumentException If no filename can be determined for a directory.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) throws IllegalArgumentException
	{
		if (fromUri == null || toPath == null)
			return null;

		File file, folder, result = null;
		file = new File(toPath);
		folder = file.isDirectory() ? file : null;

		if (folder != null)
		{
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			file = new File(folder, filename);
		}

		// An existing file is returned without a DOWNLOADING broadcast. The caller still
		// broadcasts DOWNLOADED for it.
		if (!overwrite && file.exists())
			return file;

		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

		try
		{
			if (wifiLock != null)
			{
				// Not reference-counted, so the single release in finally frees it however often
				// it was acquired.
				wifiLock.setReferenceCounted(false);
				try
				{
					// If acquiring fails as unsupported, the download still proceeds without the
					// lock.
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException e)
				{
					e.printStackTrace();
				}
			}

			broadcastDownloading(fromUri, file.getAbsolutePath(), originalIntent);
			progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
			DownloadUtils.downloadFile(fromUri, file, acceptHeader, unacceptableMimeTypes, progressReporter);
			result = file;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), originalIntent);
		}
		finally
		{
			// Only releases a lock that was actually acquired.
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}

		return result;
	}


	private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obdeno.emanuel.FileDownloader.broadcast.DOWNLOADING");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The original extras go in first so the keys set below override any with the same name.
		if (originalIntent != null)
			broadcastIntent.putExtras(originalIntent.getExtras());
		broadcastIntent.putExtra("com.obdeno.emanuel.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.obdeno.emanuel.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}


	private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obdeno.emanuel.FileDownloader.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			broadcastIntent.putExtras(originalIntent.getExtras());
		broadcastIntent.putExtra("com.obdeno.emanuel.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.obdeno.emanuel.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}


	private void broadcastCancelled(String fromUri, Intent originalIntent)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obdeno.emanuel.FileDownloader.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			broadcastIntent.putExtras(originalIntent.getExtras());
		broadcastIntent.putExtra("com.obdeno.emanuel.extra.FROM_URI", fromUri);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}


	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obdeno.emanuel.FileDownloader.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			broadcastIntent.putExtras(originalIntent.getExtras());
		broadcastIntent.putExtra("com.obdeno.emanuel.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.obdeno.emanuel.extra.ERROR_MESSAGE", errorMessage);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// Flags cancellation so a running download stops reporting progress when the service is
		// destroyed.
		cancelled = true;
		if(progressReporter != null)
			progressReporter.cancelled = true;
		super.onDestroy();
	}


	/**
	 * Downloads the file described by the intent's extras and broadcasts the result.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A cancel was acted on in onStartCommand. Its queued intent is not a download request.
		if ("com.obdeno.emanuel.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		fromUri = intent.getStringExtra("com.obdeno.emanuel.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.obdeno.emanuel.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.obdeno.emanuel.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.obdeno.emanuel.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.obdeno.emanuel.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwriting is the default when the extra is absent.
		boolean overwrite = intent.getBooleanExtra("com.obdeno.emanuel.extra.OVERWRITE", true);
		File file;

		if (fromUri == null || toPath == null)
		{
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

		// Cancellation is reported even if the file finished. A failed download has already sent
		// ERROR from downloadFile, so nothing more is sent here.
		if (cancelled)
			broadcastCancelled(fromUri, intent);
		else if (file != null)
			broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (action != null)
			{
				if (action.equals("com.obdeno.emanuel.FileDownloader.action.CANCEL"))
				{
					String fromUri = intent.getStringExtra("com.obdeno.emanuel.extra.FROM_URI");
					long timestamp = intent.getLongExtra("com.obdeno.emanuel.extra.TIMESTAMP", 0L);
					// A zero timestamp on either side matches anything. Otherwise a cancel older
					// than the running request is ignored. For example, with a running request at
					// 1000, a cancel at 900 is ignored and one at 1000 applies.
					boolean isTimestampValid = timestamp == 0 || this.timestamp == 0 || !(timestamp < this.timestamp);

					// a cancel without a uri cancels whatever is currently downloading
					if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && isTimestampValid))
					{
						cancelled = true;
						if(progressReporter != null)
							progressReporter.cancelled = true;
						// Reports the running download's uri, since the cancel intent's uri may be
						// null.
						broadcastCancelled(this.fromUri, intent);
						stopSelf();
					}
				}
			}
		}
		// Cancel intents are still passed on, so they are queued like download requests, and
		// onHandleIntent skips them.
		return super.onStartCommand(intent, flags, startId);
	}


	final class ProgressReporter implements DownloadUtils.ProgressListener
	{
		private String fromUri;
		private Intent originalIntent;
		private long totalBytes;
		boolean cancelled;


		ProgressReporter(String fromUri, Intent originalIntent)
		{
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}


		@Override
		public final int getChunkSize()
		{
			// The chunk is 5% of the total, but never less than 2 MiB. For example, 100 MB gives 5
			// MB, while 10 MB or an unknown total of 0 gives 2 MiB.
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}


		@Override
		public final boolean reportProgress(long bytesReceived)
		{
			if (!cancelled)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.obdeno.emanuel.FileDownloader.broadcast.PROGRESS");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null)
					broadcastIntent.putExtras(originalIntent.getExtras());
				broadcastIntent.putExtra("com.obdeno.emanuel.extra.FROM_URI", fromUri);
				broadcastIntent.putExtra("com.obdeno.emanuel.extra.PROGRESS_BYTES", bytesReceived);
				broadcastIntent.putExtra("com.obdeno.emanuel.extra.TOTAL_BYTES", totalBytes);
				localBroadcastManager.sendBroadcast(broadcastIntent);
			}
			// Returns the current cancel flag. No progress broadcast is sent once it is set.
			return cancelled;
		}


		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}
	}
}
