package com.obdeno.emanuel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URI over HTTP(S) into a file, reporting progress in chunks.
 */
final class DownloadUtils
{
	interface ProgressListener
	{
		int getChunkSize();

		/**
		 * @return <code>true</code> to stop the download.
		 */
		boolean reportProgress(long bytesReceived);

		void setTotalBytes(long totalBytes);
	}


	private DownloadUtils()
	{
	}


	/**
	 * Writes the body of the response to the file. A response that is not a success, or whose
	 * content type is unacceptable, throws. After a failure or a stop, no partial file is left.
	 */
	static void downloadFile(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		boolean complete = false;
		try
		{
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			int responseCode = connection.getResponseCode();
			if (responseCode < 200 || responseCode > 299)
				throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
			String contentType = connection.getContentType();
			String mimeType = contentType == null ? "" : contentType.split(";")[0].trim();
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
				throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);

			listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
			int chunkSize = listener.getChunkSize();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[8192];
				long received = 0, nextReport = chunkSize;
				for (int n; (n = in.read(buffer)) != -1; )
				{
					out.write(buffer, 0, n);
					received += n;
					if (received >= nextReport)
					{
						nextReport += chunkSize;
						if (listener.reportProgress(received))
							return;
					}
				}
				complete = true;
				listener.reportProgress(received);
			}
		}
		finally
		{
			connection.disconnect();
			if (!complete)
				file.delete();
		}
	}
}
