/*
 * Keeps the live reassembly sessions and routes each received datagram to the one matching its
 * session number and sender address, opening a new session only for a packet flagged START. A
 * session leaves the list once it completes or its timeout handling ends it.
 */
package com.pelvarix.snapshare;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Iterator;

public class SessionManager {
	ArrayList<Session> sessionList = null;

	public SessionManager () {
		sessionList = new ArrayList<Session>();
	}
	
	/**
	 * Returns true if any session sent a resend request and is still waiting.
	 */
	public boolean handleTimeout() {
		boolean hasTimeout = false;
		
		Iterator<Session>it = sessionList.iterator();
		while (it.hasNext ()) {
			Session sess2 = it.next ();
			if (sess2 != null) {
				if (sess2.handleTimeout()) { // means still have timeout. wait for next retry loop
					hasTimeout = true;
				}
				else {
					it.remove();
				}
			}
		}
		
		return hasTimeout;
	}
		
	public boolean handleReceivedPacket (DatagramPacket dp) {
		Session session = null;
		byte[] data = dp.getData();
		ProtocolHeader pheader = new ProtocolHeader(data);
		
		Iterator<Session> it = sessionList.iterator();
		while (it.hasNext()) {
			Session sess2 = it.next ();
			if (sess2 != null && sess2.session == pheader.session && dp.getAddress().equals (sess2.savedSenderIA)) { // found in the list
				session = sess2;
				break;
			}
		}
		// A packet for an unknown session without the START flag is dropped.
		if ((pheader.sessionFlag & Sender.SESSION_START) == Sender.SESSION_START && session == null) {
			session = new Session (pheader, dp.getAddress());
			sessionList.add(session);
		}
		
		if (session != null) {
			boolean ok = session.handlePacket(pheader, data);
			
			if (!session.sessionAvailable) {
				sessionList.remove(session);		
			}
			return ok;
		}
		
		return false;
	}

}
