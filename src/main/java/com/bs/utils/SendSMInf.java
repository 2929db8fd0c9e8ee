/*
 * Contract for a short-message sender: set the sender, receiver and server, then send to a phone
 * number.
 */
package com.bs.utils;

public interface SendSMInf
{
	public void init(String sender, int port);
	public boolean sendSM(String mobilePhone, int sendNum, String subject) throws Exception;
	public void setSender(String sender);
	public void setReceiver(String receiver);
	public void setServer(String server);
}
