/*
 * Stand-in for the SMS gateway client that the runner loads as runner.SMS. The real one talks to
 * an SMS gateway that can't be had here; this one keeps the sender, receiver and server it is
 * given, logs each message it is asked to send, and answers true.
 */
package com.bs.mpsp.common;

import com.bs.utils.SendSMInf;
import com.bs.utils.UtilLog;

public class SendSM272 implements SendSMInf
{
	private static UtilLog log = new UtilLog("SendSM272");

	private String sender = null;
	private String receiver = null;
	private String server = null;

	public void init(String sender, int port)
	{
		this.sender = sender;
	}

	public boolean sendSM(String mobilePhone, int sendNum, String subject) throws Exception
	{
		log.info("sendSM type=" + sendNum + ", sender=" + sender + ", receiver="
			+ (mobilePhone != null ? mobilePhone : receiver) + ", server=" + server + ", text=" + subject);
		return true;
	}

	public void setSender(String sender)
	{
		this.sender = sender;
	}

	public void setReceiver(String receiver)
	{
		this.receiver = receiver;
	}

	public void setServer(String server)
	{
		this.server = server;
	}
}
