package com.torrazo.sopcmodel.util;

import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessageLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A message logger that keeps every message it receives and, when made with a
 * java.util.logging.Logger, passes each one on to it.
 */
public class MessageLogger implements IMessageLogger {

	private final List<Message> messages = new ArrayList<Message>();
	private final Logger logger;
	private final boolean passProgressAndDebug;

	private MessageLogger(Logger logger, boolean passProgressAndDebug) {
		this.logger = logger;
		this.passProgressAndDebug = passProgressAndDebug;
	}

	/**
	 * @return a logger that only keeps its messages and prints nothing
	 */
	public static MessageLogger create() {
		return new MessageLogger(null, false);
	}

	public static MessageLogger create(Logger logger) {
		return create(logger, true);
	}

	/**
	 * Messages go on to the logger as Error: SEVERE, Warning: WARNING, Info: INFO, and Progress and
	 * Debug: FINE, the last two only when passProgressAndDebug is set. The logger's own level still
	 * applies, so FINE records are dropped unless it lets them through.
	 */
	public static MessageLogger create(Logger logger, boolean passProgressAndDebug) {
		return new MessageLogger(logger, passProgressAndDebug);
	}

	@Override
	public void receiveMessage(Message message) {
		messages.add(message);
		if (logger == null) {
			return;
		}
		EMessageLevel level = message.getLevel();
		Level logLevel;
		if (level == EMessageLevel.Error) {
			logLevel = Level.SEVERE;
		} else if (level == EMessageLevel.Warning) {
			logLevel = Level.WARNING;
		} else if (level == EMessageLevel.Progress || level == EMessageLevel.Debug) {
			if (!passProgressAndDebug) {
				return;
			}
			logLevel = Level.FINE;
		} else {
			logLevel = Level.INFO;
		}
		logger.log(new LogRecord(logLevel, message.getProblemDescription()));
	}

	/**
	 * @return a copy of the messages received so far, in order
	 */
	public List<Message> getMessages() {
		return new ArrayList<Message>(messages);
	}

	/**
	 * @return a handler that sends each record to the logger as a message: SEVERE as Error, WARNING
	 *         as Warning, INFO as Info and any other level as Debug
	 */
	public static Handler getHandler(final IMessageLogger logger) {
		return new Handler() {
			@Override
			public void publish(LogRecord record) {
				if (logger == null) {
					return;
				}
				Level level = record.getLevel();
				EMessageLevel messageLevel;
				if (Level.SEVERE.equals(level)) {
					messageLevel = EMessageLevel.Error;
				} else if (Level.WARNING.equals(level)) {
					messageLevel = EMessageLevel.Warning;
				} else if (Level.INFO.equals(level)) {
					messageLevel = EMessageLevel.Info;
				} else {
					messageLevel = EMessageLevel.Debug;
				}
				Message message = Message.create(EMessageID.Other);
				message.setLevel(messageLevel);
				message.setProblemDescription(record.getMessage());
				logger.receiveMessage(message);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
	}
}
