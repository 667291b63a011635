/*
 * Mutable record of one message: an id fixed at creation, then a level, text, object and object
 * name set through setters; MessageLogger reads the level and text to choose a java.util.logging
 * level.
 */
package com.torrazo.sopcmodel.util;

import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.EMessageLevel;

/**
 * One message for an IMessageLogger: a level, a text, and the object it is about.
 */
public class Message {

	/**
	 * Fixed at creation; the other fields stay null until their setters run.
	 */
	private final EMessageID id;
	private EMessageLevel level;
	private String problemDescription;
	private Object object;
	private String objectName;

	private Message(EMessageID id) {
		this.id = id;
	}

	public static Message create(EMessageID id) {
		return new Message(id);
	}

	public EMessageLevel getLevel() {
		return level;
	}

	public void setLevel(EMessageLevel level) {
		this.level = level;
	}

	public String getProblemDescription() {
		return problemDescription;
	}

	public void setProblemDescription(String problemDescription) {
		this.problemDescription = problemDescription;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	/**
	 * @return "Level: text"
	 */
	@Override
	public String toString() {
		// An unset level or text prints as null, e.g. "null: null".
		return level + ": " + problemDescription;
	}
}
