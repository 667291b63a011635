package com.torrazo.sopcmodel.util;

import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessageLogger;

/**
 * Builds messages and sends them to a logger. The message is a message enum, whose toString gives
 * its resource text, or a String; with arguments the text is a String.format pattern. A null
 * logger receives nothing.
 */
public final class MessageUtils {

	private MessageUtils() {
	}

	public static void infoF(IMessageLogger logger, Object object, EMessageID id, Object message, Object... args) {
		send(logger, object, id, message, EMessageLevel.Info, args);
	}

	public static void warningF(IMessageLogger logger, Object object, EMessageID id, Object message,
			Object... args) {
		send(logger, object, id, message, EMessageLevel.Warning, args);
	}

	public static void errorF(IMessageLogger logger, Object object, EMessageID id, Object message, Object... args) {
		send(logger, object, id, message, EMessageLevel.Error, args);
	}

	public static void debugF(IMessageLogger logger, Object object, EMessageID id, Object message, Object... args) {
		send(logger, object, id, message, EMessageLevel.Debug, args);
	}

	public static void progressF(IMessageLogger logger, Object message, Object... args) {
		send(logger, null, null, message, EMessageLevel.Progress, args);
	}

	public static void progressRange(IMessageLogger logger, int min, int max) {
		send(logger, null, null, "Progress range: %d to %d", EMessageLevel.Progress, min, max);
	}

	public static void progressValue(IMessageLogger logger, int value) {
		send(logger, null, null, "Progress value: %d", EMessageLevel.Progress, value);
	}

	/**
	 * @param id null stands for EMessageID.Other
	 * @return the message, not sent anywhere
	 */
	public static Message messageF(Object object, EMessageID id, Object message, EMessageLevel level,
			Object... args) {
		String text = String.valueOf(message);
		if (args != null && args.length > 0) {
			text = String.format(text, args);
		}
		Message result = Message.create((id != null) ? id : EMessageID.Other);
		result.setLevel(level);
		result.setProblemDescription(text);
		result.setObject(object);
		return result;
	}

	private static void send(IMessageLogger logger, Object object, EMessageID id, Object message,
			EMessageLevel level, Object... args) {
		if (logger != null) {
			logger.receiveMessage(messageF(object, id, message, level, args));
		}
	}
}
