/*
 * Receives UDP datagrams on a given port with broadcast enabled, skips those sent from
 * myIPAddress, and passes each datagram's text to newhandleUdpMessage. That method parses only
 * !AIVDM lines, using a static pending buffer and a Vdm parser, and updates the CloudService ships
 * list on each completed message. Each received datagram is also resent by sendMessage to a fixed
 * named host on port 5323. Sockets are opened in the constructor, and the receive loop runs while
 * socketOK stays true.
 */
package com.zallalix.boatbeacon;

import android.content.Context;
import android.util.Log;

import com.velleno.Vdm;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class udpClient extends Thread {

	private static final String TAG = "udpAISClient";
    static final boolean D = true;
    /**
     * The constructor always replaces this default with its port argument.
     */
    private int mPort = 2000;
    /**
     * Destination port for every datagram sent by sendMessage.
     */
    private int mSendPort = 5323;
    boolean socketOK = true;
    Context mContext;
    WeakReference<CloudService> mCloudServiceReference;
    InetAddress myBcastIPAddress;
    DatagramSocket clientSocket;
    DatagramSocket serverSocket;
    InetAddress myIPAddress;
    
    /**
     * Static, so all udpClient instances share the buffer and parse state; run resets the buffer
     * whenever a thread starts.
     */
    static String vdmStringBuffer="";
    private static Vdm vdm_message;
    private static int aisparse_result;
        
    public static long lastAISMessageTime = 0;
    
    /**
     * Binds the receive port at construction. If either socket fails, socketOK is false and run's
     * loop never starts.
     */
    public udpClient(Context currentContext, CloudService cloudService, int port) {
    	mContext = currentContext;
    	mCloudServiceReference = new WeakReference<CloudService>(cloudService);
    	mPort = port;
        try {
            serverSocket = new DatagramSocket(mPort);
            serverSocket.setBroadcast(true);
            clientSocket = new DatagramSocket();
 
        } catch (Exception e) {
            Log.e(TAG,"Cannot open socket" + e.getMessage());
            socketOK = false;
        }
    }
    
    /**
     * Closing serverSocket makes a blocked receive throw, which run catches before it clears its
     * own flag and stops.
     */
    public void closeSocket() {
    	socketOK = false;
    	if (serverSocket != null) serverSocket.close();
    	if (clientSocket != null) clientSocket.close();
    }
    
    boolean socketIsOK() {
    	return socketOK;
    }
    
    
    public void run() {
        
        // One 1024-byte array is reused for every packet, and getLength limits each decode to the
        // current datagram; bytes past 1024 in a longer datagram are lost.
        byte[] receiveData = new byte[1024];
        vdmStringBuffer="";
        while (socketOK) {

            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
            try {
                serverSocket.receive(receivePacket);
                Log.i(TAG,"Received a packet");
                InetAddress sourceIPAddress = receivePacket.getAddress();
                Log.d(TAG,"Source IP Address: " + sourceIPAddress);
                if (!sourceIPAddress.equals(myIPAddress))
                {
                    // Decoded with the platform default charset.
                    String sentence = new String( receivePacket.getData(), 0, receivePacket.getLength() );
                    Log.i("udpClient", "Received sentence: " + sentence);
                    
                    newhandleUdpMessage(sentence);
                    		
                    try 
                    {
                        sendMessage(sentence);
                    } 
                    catch (Exception e) 
                    {
                        Log.e("udpClient","Send packet failed: "+e);
                    }

                }

            } catch(Exception e) {
                Log.e(TAG,"Problems receiving packet: " + e.getMessage());
                // Any failure, including a socket closed by closeSocket, ends the loop; the
                // sockets are not closed here.
                socketOK = false;
            }
        }
    }
    

    /**
     * Feeds the whole string to one Vdm as a single sentence without splitting lines. On an
     * exception, the previous result value stays in aisparse_result.
     */
    private void xxxhandleUdpMessage(String s) {

        Log.d(TAG, "In the Udp Handler");
        
    	CloudService cs = mCloudServiceReference.get();
        if (cs != null) 
        {
	        if (aisparse_result != Vdm.INCOMPLETE) vdm_message = new Vdm();

	        try { 
	        	 aisparse_result = vdm_message.add(s);
	            } catch (Exception e) {
	            	e.printStackTrace();
	        } 
	        
	        if (aisparse_result == Vdm.COMPLETE) {
	            CloudService.mLocalShips.updateShipsFromAISMessage(vdm_message, cs);
	    		CloudService.lastAISMessageTime = System.currentTimeMillis();
	        	CloudService.lastAISMessage = s;
	        }
        }
    }
    
    // Appends the received text to the pending buffer and feeds each single !AIVDM line to the AIS parser.
    public void newhandleUdpMessage(String s) {
    	EPLog.d("udp serial data ", s);
    	
    	CloudService cs = mCloudServiceReference.get();
        if (cs != null) 
        {
            vdmStringBuffer = vdmStringBuffer + s;
            String[] xsentences = vdmStringBuffer.split("\\r?\\n");
            String[] sentences = vdmStringBuffer.split("[\r\n]+");
            
            // The two splits differ only when empty lines occur between breaks; the mismatch is
            // just logged.
            if (sentences.length != xsentences.length) EPLog.i("udpClientErr","Found "+sentences.length+" sentences "+"- x"+xsentences.length);
            
            if (sentences.length > 0) {
                EPLog.i("udpClient","Found "+sentences.length+" sentences");
                
                for (int i=0;i < sentences.length; i++) {
                	String sentence=sentences[i];
                	// Only !AIVDM lines are parsed. A cut or garbled sentence kept from the last datagram
                	// runs into the next one on the same line; Vdm reads a line from its last "!".
                	if (sentence.startsWith("!AIVDM")) {
                			EPLog.i("udpClient","Parsing "+i+" : " + sentence);
		                    	              
                			// A fresh Vdm is made unless the last parsed !AIVDM line, possibly
                			// from an earlier datagram, left a message awaiting parts.
                			if (aisparse_result != Vdm.INCOMPLETE) {
            		        	vdm_message = new Vdm();
            		        	aisparse_result = Vdm.COMPLETE;
                			}

                			try { 
                				aisparse_result = vdm_message.add(sentence);
        		                    
	                			if (aisparse_result == Vdm.COMPLETE) {
	            		                cs.mLocalShips.updateShipsFromAISMessage(vdm_message, cs);
	            		        		CloudService.lastAISMessageTime = System.currentTimeMillis();
	            		        		
	            		        		EPLog.i("udpClient","complete " + i + " : " + lastAISMessageTime);
	            		        		// Clearing the buffer only at the last index means a
	            		        		// completion on an earlier line leaves the decision to the
	            		        		// final line.
	            		        		if (i == sentences.length-1) vdmStringBuffer = "";
	                			} else if (aisparse_result == Vdm.INCOMPLETE) {
	                        		EPLog.i("udpClient","partial " + i + " : " + sentence);
	                        		if (i == sentences.length-1) vdmStringBuffer = "";
	                			} else if (aisparse_result > Vdm.INCOMPLETE) {
	                            	// Keeping a non-empty last line lets the next datagram's text
	                            	// join it, for a sentence split across two datagrams.
	                            	if (i == sentences.length-1 && 
	                            			!Utils.isEmpty(sentences[i])) {
	                            		EPLog.i("udpClient","prs reassigning" + i + " = " + aisparse_result + " : "+sentence);
	                            		vdmStringBuffer = sentences[i];
	                            	} else {
	                            		vdmStringBuffer = "";
	                            	}
	                            // A message whose later parts are awaited is kept.
	                            aisparse_result = vdm_message.awaitingParts() ? Vdm.INCOMPLETE : Vdm.COMPLETE;
	                			}
                			}  catch(Exception e) {
                				
                				e.printStackTrace();
                				// On an exception a non-empty last line is also kept, so a cut
                				// sentence can still be completed by the next datagram.
                				if (i == sentences.length-1 && 
                						!Utils.isEmpty(sentences[i])) {
                					EPLog.i("udpClient","exc reassigning" + i 
                							+ " : "+ Utils.bytesToHex(sentence.getBytes()));
                					
                					vdmStringBuffer = sentences[sentences.length-1];
                				} else {
                					vdmStringBuffer = "";
                				}
                				aisparse_result = Vdm.COMPLETE;
                			} 
                	} else if (i == sentences.length-1) {
                		// any other last line ends the pending text too
                		vdmStringBuffer = "";
                	}
                }
            }
        }
	}
	
	    /**
	     * Resolves the host name on every call and sends the whole string as one datagram in
	     * default-charset bytes. Callers catch and log anything it throws.
	     */
	    public void sendMessage(String msg) throws IOException {

	        byte[] sendData = msg.getBytes();
	        DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length,
	                InetAddress.getByName("aisrelay.example"), mSendPort);
	        clientSocket.send(sendPacket);
            Log.i(TAG,"Sent packet: " + msg);
            
	    }
	    
    /**
     * Stores the resolved named host in myBcastIPAddress, and throws UnknownHostException if the
     * name cannot be resolved.
     */
    private void getMyWiFiBcastAndIPAddress() throws UnknownHostException 
    {

        myBcastIPAddress = InetAddress.getByName("aisrelay.example");
    } 

}
