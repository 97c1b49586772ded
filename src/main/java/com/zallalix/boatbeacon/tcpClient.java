/*
 * Connects over TCP to a given server and port on its own thread, reads text in chunks and hands
 * each chunk to newhandleUdpMessage. That method joins the chunk to a static pending buffer,
 * splits it into lines and feeds them to a Vdm parser. Each completed AIS message updates the
 * ships list of the CloudService held by a weak reference, and is recorded with its time as that
 * service's last message. Parse state is static, so a message or sentence cut between reads
 * carries over to the next call. The loop runs while socketOK is true; closeSocket or end of
 * stream clears it.
 */
package com.zallalix.boatbeacon;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.velleno.Vdm;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

public class tcpClient extends Thread {

	private static final String TAG = "tcpClient";
    static final boolean D = true;
    private int mSendPort = 5323;
    /**
     * Loop flag for run: closeSocket and end of stream clear it, and run checks it after
     * connecting and before each read.
     */
    boolean socketOK = true;
    Context mContext;
    /**
     * A weak reference does not keep the service reachable, so each user calls get() and skips its
     * work when the result is null.
     */
    WeakReference<CloudService> mCloudServiceReference;
    InetAddress mClientHost;
    DatagramSocket clientSocket;
    Socket serverSocket;
    InetAddress myIPAddress;
    String mLogin, mPassword;
    String mServer;
    int mPort=0;
    /**
     * These three fields are static, so every tcpClient instance shares them and they outlive a
     * single connection; a multi-part message or a cut line started in one read is finished in a
     * later one.
     */
    static String vdmStringBuffer="";
    private static Vdm vdm_message;
    private static int aisparse_result;
    Location mLocation;
    InetAddress mServerIPAddress;
    
    public static long lastAISMessageTime = 0;
    
    /**
     * Only stores the arguments; nothing connects until the thread is started and run executes.
     */
    public tcpClient(Context currentContext, CloudService cloudService, final String server, final int port, Location ownShip, final String user, final String pass) {
    	mContext = currentContext;
    	mCloudServiceReference = new WeakReference<CloudService>(cloudService);
    	mPort = port;
    	mLocation = ownShip;
    	mLogin = user;
    	mPassword = pass;
    	mServer = server;
    }
    
    /**
     * Clears the flag before closing, so a read that fails because the socket was closed ends the
     * loop instead of retrying. A second call finds both sockets null and only clears the flag
     * again.
     */
    public void closeSocket() {
    	EPLog.d(TAG,"Closing socket");
    	socketOK = false;
    	try {
			if (serverSocket != null) serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	if (clientSocket != null) clientSocket.close();
    	clientSocket=null;
    	serverSocket=null;
    }
    
    boolean socketIsOK() {
    	return socketOK;
    }
    
    /**
     * Returns a new array with a's bytes followed by b's; for example, lengths 2 and 3 give 5
     * bytes, with b starting at index 2.
     */
    byte[] concatenateByteArrays(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length]; 
        System.arraycopy(a, 0, result, 0, a.length); 
        System.arraycopy(b, 0, result, a.length, b.length); 
        return result;
    }    
    
    /**
     * Steps run in order: resolve and connect, fetch the service, recheck the flag, reset the
     * service's last message, open the datagram socket, then read until the flag drops or an
     * exception occurs.
     */
    public void run() {
    	InputStreamReader dataStreamIn;
    	
        try {
        	EPLog.d(TAG, "opening socket on " + mServerIPAddress);
        	mServerIPAddress = InetAddress.getByName(mServer);
        	serverSocket = new Socket(mServerIPAddress,mPort);
        } catch (Exception e) {
            EPLog.e(TAG, "Cannot open tcpsocket" + e.getMessage());
            closeSocket();
            return;
        }

        CloudService cs = mCloudServiceReference.get();
        if (cs == null) {
        	EPLog.e(TAG,"no cloud service");
        	closeSocket();
        	return;
        }
        
        // Catches a closeSocket call made by another thread while the connection was being opened.
        if (!socketOK) {
        	closeSocket();
        	return;
        }
        
		// Clears the service's record before the first read, so it only ever holds a message from
		// this connection.
		cs.lastAISMessageTime = 0;
		cs.lastAISMessage = "";

		try {
			dataStreamIn = new InputStreamReader(serverSocket.getInputStream());
		
	        // If the datagram socket cannot be opened, clientSocket stays null but reading still
	        // goes on.
	        if (socketOK) {
		        try {
		            clientSocket = new DatagramSocket();
		            socketOK = true;
		            mClientHost = InetAddress.getByName("aisrelay.example");
		        } catch (Exception e) {
		            Log.e(TAG,"Cannot open send socket" + e.getMessage());
		            clientSocket = null;
		        }
		    }
	        
	        // Each read returns at most 1024 chars and may stop mid-sentence; the static buffer in
	        // newhandleUdpMessage carries the rest to the next chunk.
	        char[] charbuf = new char [1024];
	
	        while (socketOK) {
	        	int bread;
	            // Blocks until data arrives; it returns -1 at end of stream, and it throws if
	            // closeSocket closes the socket meanwhile.
	            bread = dataStreamIn.read(charbuf);
	            if (bread < 0) {
	            	Log.i(TAG,"end of file from server ");
	            	socketOK = false;
	            	continue;
	            }
	            // A zero-length read is skipped.
	            if (bread == 0) {
	            	continue;
	            }
	            String sentence = new String( charbuf, 0, bread );
	            if (bread < 0) {
	            	Log.i(TAG,"end of file from server ");
	            	socketOK = false;
	            	continue;
	            }else{                
	                // The chunk is parsed first, then the raw text is passed to sendMessage; a
	                // send failure is only logged and reading continues.
	                newhandleUdpMessage(sentence);
	                
	                try 
	                {
	                	sendMessage(sentence);
	                } 
	                catch (Exception e) 
	                {
	                    Log.e(TAG,"Send packet failed: "+e);
	                }
	            }
	        }
		} catch(Exception e) {
			// Any read or setup error ends the loop, and closeSocket below then releases both
			// sockets.
			Log.e(TAG,"Problems receiving packet: " + e.getMessage());
		}
        closeSocket();
    }  	
    
    
    // Appends the received text to the pending buffer and feeds each line to the AIS parser.
    public void newhandleUdpMessage(String s) {
    	
    	// With no service the chunk is dropped without touching the buffer, so text pending from
    	// earlier reads stays for the next call.
    	CloudService cs = mCloudServiceReference.get();
        if (cs != null) 
        {
	        vdmStringBuffer = vdmStringBuffer + s;

	        // The first split keeps empty strings between repeated breaks ("a\n\nb" gives 3),
	        // while the second merges runs of CR/LF ("a\n\nb" gives 2). A difference is only
	        // logged, and the merged form drives parsing.
	        String[] xsentences = vdmStringBuffer.split("\\r?\\n");
	        String[] sentences = vdmStringBuffer.split("[\r\n]+");
	        
	        if (sentences.length != xsentences.length) EPLog.i("USB rcv Err","Found "+sentences.length+
	        				    " sentences "+"- x"+xsentences.length);
	       
	        if (sentences.length > 0) {
	            int first = 0;	// this read's first sentence of the current message
	            for (int i=0;i < sentences.length;i++) {
	                String sentence = sentences[i];
	                
	                // Starts a new Vdm unless the previous line, possibly from an earlier call,
	                // left a message awaiting parts. first then marks where this message's lines
	                // begin.
	                if (aisparse_result != Vdm.INCOMPLETE) {
	                    vdm_message = new Vdm();
	                    aisparse_result = Vdm.COMPLETE;
	                    first = i;
	                }

	                try { 
	                	aisparse_result = vdm_message.add(sentence);

	                    // 0 is a complete message, so ships are updated and the message's own
	                    // sentences are recorded and forwarded.
	                    if (aisparse_result == Vdm.COMPLETE) {
	                        cs.mLocalShips.updateShipsFromAISMessage(vdm_message, cs);
	                    	cs.lastAISMessageTime = System.currentTimeMillis();
	                    	// Joins lines first through i with CRLF and adds a final CRLF. For
	                    	// example, parts at indexes 1 and 2 give "line1\r\nline2\r\n". A
	                    	// message begun in an earlier call keeps first at 0.
	                    	cs.lastAISMessage = TextUtils.join("\r\n", Arrays.copyOfRange(sentences, first, i + 1)) + "\r\n";
	                    	
	                    	try 
	                        {
	                            sendMessage(cs.lastAISMessage);        
	                        } 
	                        catch (Exception e) 
	                        {
	                            Log.e("USB rcv","Send packet failed: "+e);
	                        }
	                        
	                    	// The buffer is reset only when the last line completes a message;
	                    	// earlier lines leave it alone, because the last line's branch decides
	                    	// what is kept.
	                    	if (i == sentences.length-1) vdmStringBuffer = "";
	                    } 
	                    else if (aisparse_result == Vdm.INCOMPLETE)
	                    { 
	                        if (i == sentences.length-1) vdmStringBuffer = "";
	                    } 
	                    else if (aisparse_result > Vdm.INCOMPLETE)
	                    {           
	                        // A result above INCOMPLETE on the last line keeps that line as the
	                        // buffer, so the next chunk's text is appended to it. This rejoins a
	                        // sentence cut between two reads.
	                        if (i == sentences.length-1 &&
	                        		!Utils.isEmpty(sentences[i])) {
	                            vdmStringBuffer = sentences[i];
	                        } else {
		                        vdmStringBuffer = "";
	                        }
	                        // A message whose later parts are awaited is kept.
	                        aisparse_result = vdm_message.awaitingParts() ? Vdm.INCOMPLETE : Vdm.COMPLETE;
	                    }
	                } catch (Exception e) 
	                {		
	                	// On a parser exception the pending text is dropped and the next line
	                	// starts a fresh message.
	                	e.printStackTrace();
		                vdmStringBuffer = "";
		                aisparse_result = Vdm.COMPLETE;
	                }
	            }
	        }           

		}
		
	}
	
	/**
	 * Parses the same way but skips empty lines, and sets lastAISMessageTime without recording or
	 * forwarding the sentences. A result above INCOMPLETE always resets to COMPLETE, dropping any
	 * partly built message. On an exception a non-empty last line is kept as the buffer.
	 */
	public void oldnewhandleUdpMessage(String s) {
    	CloudService cs = mCloudServiceReference.get();
        if (cs != null) 
        {
	        vdmStringBuffer = vdmStringBuffer + s;
	        String[] xsentences = vdmStringBuffer.split("\\r?\\n");
	        String[] sentences = vdmStringBuffer.split("[\r\n]+");
	        
	        if (sentences.length != xsentences.length) EPLog.i("tcpClient","Found "+sentences.length+" sentences "+"- x"+xsentences.length);
	            
	        if (sentences.length > 0) {
	            EPLog.i("tcpClient","Found "+sentences.length+" sentences");
	            
	            int i=0;
	            while (i < sentences.length) {
	                
	                String sentence = sentences[i];
	                if (!Utils.isEmpty(sentence)) {
	                    
	                        if (aisparse_result != Vdm.INCOMPLETE) {
	                            vdm_message = new Vdm();
	                            aisparse_result = Vdm.COMPLETE;
	                        }

	                        try { 
	                        	aisparse_result = vdm_message.add(sentence);
	                        
		                        if (aisparse_result == Vdm.COMPLETE) {
		                            cs.mLocalShips.updateShipsFromAISMessage(vdm_message, cs);
		                            cs.lastAISMessageTime = System.currentTimeMillis();
		                            EPLog.i("tcpClient","complete "+i+" : "+lastAISMessageTime);
		                     
			                        if (i == sentences.length-1) vdmStringBuffer = "";
		                        } else if (aisparse_result == Vdm.INCOMPLETE) {
		                        	EPLog.i("tcpClient","partial "+i+" : "+sentence);
		                        	if (i == sentences.length-1) vdmStringBuffer = "";
		                        } else if (aisparse_result > Vdm.INCOMPLETE) {
		                        	if (i == sentences.length-1 &&
		                        		!Utils.isEmpty(sentences[i])) {
		                        		EPLog.i("tcpClient","prs reassigning" + i + " = " + aisparse_result + " : "+sentence);
		                        		vdmStringBuffer = sentences[i];
		                        	} else {
		        	                	vdmStringBuffer = "";
		                        	}
		                        	aisparse_result = Vdm.COMPLETE;
		                        }
	                        } catch(Exception e) {
		                        e.printStackTrace();
		                        if (i == sentences.length-1 && !Utils.isEmpty(sentences[i])) {
		                            EPLog.i("tcpClient","exc reassigning" + i + " : "+ Utils.bytesToHex(sentence.getBytes()));
		                            	
		                            vdmStringBuffer = sentences[sentences.length-1];
		                        } else {
		        	                vdmStringBuffer = "";
		                        }
		                        aisparse_result = Vdm.COMPLETE;
	                        }
	                }
	                i++;
	            }    
	        }
        }
	}
	
	    // Does nothing for TCP sources.
	    public void sendMessage(String msg) throws IOException {
	    }
	
	
}
