/*
 * Callback for each Message; MessageLogger keeps them and may forward them.
 */
package com.torrazo.entityinterfaces.message;

import com.torrazo.sopcmodel.util.Message;

/**
 * Receives messages.
 */
public interface IMessageLogger
{
	public void receiveMessage(Message message);
}
