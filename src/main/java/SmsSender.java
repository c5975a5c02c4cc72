import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Queues form posts for server scripts and sends them one at a time, in order, on its own
 * background thread. The data and target vectors are parallel, and entries are only added or
 * removed in pairs while holding this object's lock.
 */
public class SmsSender implements Runnable {
	private SmsController controller;
	private String baseUrl;
	private volatile boolean stopped;
	private volatile boolean aborted; // will be checked in various places as we process
	private volatile boolean versionSent; // have we send the version yet in our HTTP request?
	private Vector pendingData; // list of HTTP messages to send to the server
	private Vector pendingTargets; // list of target scripts for each message
	
	public SmsSender(SmsController controller) {
		this.stopped = false;
		this.aborted = false;
		this.versionSent = false;
		this.pendingData = new Vector(); 
		this.pendingTargets = new Vector();
		
		this.controller = controller;
		// The gateway address may be set with the smsapi.url system property
		this.baseUrl = System.getProperty("smsapi.url");
		if (this.baseUrl == null)
			this.baseUrl = "https://www.smsgateway.example/SMSAPI/";
		
		// Start a background thread for this object
		new Thread(this).start();
	}
	
	/**
	 * Takes specified request data to send to the specified script and adds it to the queue of data to be send to the server.
	 * Note: This method is synchronized so that if called by multiple other threads, data is enqueued one at a time in order.
	 */
	public synchronized void enqueue(String target, String data) throws IOException {
		// If we haven't yet sent the version in our request, do it now
		if (!versionSent) {
			String authKey = controller.buildAuthKey();
			
			pendingData.addElement(authKey);
			// The version entry is queued once, ahead of the first data. Its target "ver:" becomes
			// the script "ver.php" once the last character is dropped when the URL is built.
			pendingTargets.addElement("ver:");
			versionSent = true;
		}
		
		// Add the requested data to the queue
		pendingData.addElement(data);
		pendingTargets.addElement(target);
		
		// Tell our background thread there is something to process
		this.notify();
	}

	/**
	 * Starts this object in the background and sits in a loop picking up data added to the queue and sending it to the server.
	 * This thread will continue until stop() is called.
	 */
	public void run() {
		String data, target;
		
		while (true) {
			if (stopped)
				break;
			
			// Cleared before taking the next item, so a cancel() made while idle does not abort
			// the request that follows.
			aborted = false; // so that if the queue is empty, this will be false
			synchronized (this) {
				// Wait until there is something to process or we are told to stop
				while (pendingData.size() == 0 && !stopped) {
					try {
						this.wait();
					} catch (InterruptedException e) {
						// no big deal, just continue
					}
				}
				
				if (stopped)
					break;
				
				// Since we have something to process, remove the next queue item.
				// We also need to remove the corresponding target item. We do this
				// immediately so it's not possible for a user to generate more
				// data to be processed, which gets processed first, causing things
				// to get out of sync
				data = (String) pendingData.elementAt(0);
				target = (String) pendingTargets.elementAt(0);
				pendingData.removeElementAt(0);
				pendingTargets.removeElementAt(0);
			}
			
			sendRequest(target, data);
		} // end of loop
	}
	
	/**
	 * Sends the specified data via HTTP to the specified server side script.
	 */
	private void sendRequest(String target, String data) {
		HttpConnection hconn = null;
		OutputStream os = null;
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		ByteArrayOutputStream rawResponse = null;
		DataInputStream dis = null;
		String serverResponse = "";
		boolean errored;
		String errorResponse = "";
		long rawLength;
		byte[] rawData = null;
		
		// Form a URL encoded string to post.
		data =   "data=" + data + "&type=utf-8&uni=";
		
		if (controller.isUnicodeEnabled()) {
			data += "1";
		} else {
			data += "0";
		}
		
		// Allow up to 10 attempts, with delays in between
		for (int i = 0; i < 10; i++) {
			errored = false;
			errorResponse = null;
			serverResponse = null;
			
			is = null; os = null; hconn = null;
			
			// If this is not the first time through the loop, wait for a bit and then try again
			if (i > 0) {
				// Waiting on this object releases the lock, so enqueue() or stop() can end the 250
				// ms delay early with a notify.
				synchronized(this) {
					try {
						this.wait(250);
					} catch (InterruptedException e1) {
						// nor big deal
					}
				}
			}
			
			try {
				// Open an HTTP connection to the server
				hconn = (HttpConnection) Connector.open(baseUrl + target.substring(0, target.length() - 1) + ".php");
				
				hconn.setRequestMethod("POST");
				
				// Prepare a UTF-8 encoded stream for posting.
				// If the data cannot be UTF-8 encoded, post it as is.
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				try {
					dos.writeUTF(data);
					rawLength = baos.size();
					rawData = baos.toByteArray();
					// writeUTF writes a two-byte length before the encoded bytes, so the body is
					// the buffer size minus 2. For example, 40 encoded bytes give a size of 42 and
					// a Content-Length of 40.
					hconn.setRequestProperty("Content-Length", Integer.toString((int) rawLength - 2)); // reduce by 2 as we want the bytes after the UTF length bytes
					
				} catch (IOException e) {
					// writeUTF throws when the encoded form exceeds 65535 bytes. In that case each
					// char is written as its low byte, and the length is the char count.
					rawLength = data.length();
					dos = null;
					hconn.setRequestProperty("Content-Length", Integer.toString(data.length()));
				}

				hconn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				hconn.setRequestProperty("Connection", "close");
				
				// stream data to server
				os = hconn.openOutputStream();
				for (int j = 0; j < rawLength; j++) {
					if (dos != null && rawData != null) {
						// Skips the two length-prefix bytes, matching the reduced Content-Length.
						if (j > 1)
							os.write(rawData[j]);
					} else {
						os.write(data.charAt(j));
					}
				}
				
				if (aborted)
					break;
				
				// Stream response
				is = hconn.openInputStream();
				long actualLength, headerLength;
				byte[] headerBytes = new byte[2];

				if (aborted)
					break;
				
				// get response
				actualLength = hconn.getLength();
				// A fresh buffer is needed because the previous one still holds the request body.
				baos = new ByteArrayOutputStream(); // used below for a second stream
				
				if (actualLength == -1) {
					// length not known
					actualLength = 0;
					int ch;
					
					// get raw input as text
					while ((ch = is.read()) != -1) {
						if (aborted)
							break;
						
						baos.write(ch);
						actualLength++;
					}
				} else {
					// length known
					// get raw input and convert to string
		        	byte[] content = new byte[(int)actualLength];

		        	// A single read may return fewer bytes than the announced length, so reading
		        	// goes on until all of them are in. A stream that ends before that has lost
		        	// its connection.
		        	for (int read = 0, n; read < actualLength; read += n) {
		        		if ((n = is.read(content, read, (int) actualLength - read)) == -1)
		        			throw new IOException();
		        	}
		        	
		        	baos.write(content, 0, (int) actualLength);
				}
				
				
				// Prefix the response with its two-byte length so it can be decoded with readUTF
				headerLength = actualLength >> 8;
				// Builds a big-endian two-byte length so readUTF can decode the body. For example,
				// 300 bytes gives 1 and 44. Only the low 16 bits are kept, so the prefix matches
				// the body only when it is 65535 bytes or fewer.
				headerBytes[0] = (byte) headerLength;
				headerBytes[1] = (byte) (actualLength - (headerLength << 8));
				
				// build the final stream that will be used to interpret the server's response
				rawResponse = new ByteArrayOutputStream();
				rawResponse.write(headerBytes[0]);
				rawResponse.write(headerBytes[1]);
				rawResponse.write(baos.toByteArray(), 0, baos.size());
				
				dis = new DataInputStream(new ByteArrayInputStream(rawResponse.toByteArray()));
				// readUTF decodes modified UTF-8 and throws on invalid sequences, which ends up in
				// the IOException handler below.
				serverResponse = dis.readUTF();
			} // end of normal try block
			
			catch (IOException e) {
				// The exception message doubles as the response text, which is what the retry check
				// below compares against.
				errorResponse = e.getMessage();
				if (errorResponse == null || errorResponse.equals(""))
					errorResponse = "GPRS/IO Error. Connection lost while processing data.";
				
				errored = true;
			} // end of IO exception catch block
			
			catch (OutOfMemoryError e) {
				errorResponse = "Excessive amounts of data received.  Please inform support@smsgateway.example.";
				errored = true;
			} // end of out of memory catch block
			
			finally {
				if (is != null) {
					try {
						
						is.close(); 
						is = null; 
					} catch (IOException e) { }
				}
				
				if (os != null) {
					try {
						os.close(); 
						os = null; 
					} catch (IOException e) { }
				}
				
				if (hconn != null) {
					try {
						hconn.close();
						hconn = null;
					} catch (IOException e) { }
				}
			} // end of finally catch block
			
			// If we're aborted, stop now
			if (aborted) {
				// Reset so the next queued request starts unaborted. No response is reported for
				// an aborted request.
				aborted = false;
				break;
			}
			
			// A malformed response is retried until the last attempt; any other error is reported at once
			if (errored && 
					(
							( !errorResponse.equals("malformed response message") && i < 9 ) ||
							( i >= 9 )
					)
					
			) {
				// we either got a malformed response message and have already retried it a lot
				// or we got some other error, so report it to our controller object
				controller.onServerResponse(target, errorResponse, true);
				// At most 10 attempts are made. Only the "malformed response message" error leads
				// to another attempt, and the error is always reported on the tenth.
				break;
			} else if (!errored) {
				// we processed the server response normally, so report it back up to our controller object
				controller.onServerResponse(target, serverResponse, false);
				break;
			}
		} // end of retry loop
	}
	
	/**
	 * Stops the current task that is trying to talk to the server
	 */
	public void cancel() {
		// Only sets the flag. The current request stops at the next check, and any bytes already
		// streamed stay sent.
		aborted = true;
	}

	/**
	 * Tells the sender to stop working forever, and exit
	 */
	public void stop() {
		stopped = true;
		// Also aborts any request in progress, so the thread exits after its current attempt
		// instead of retrying.
		aborted = true;
		
		// we stop by waking the thread, which then sees the stop flag and exits
		synchronized (this) {
			// Wakes run() if it is waiting on an empty queue, so it sees the stop flag and exits.
			this.notify();
		}
	}
}
