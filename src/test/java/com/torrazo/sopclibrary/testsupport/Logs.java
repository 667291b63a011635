package com.torrazo.sopclibrary.testsupport;

import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.sopcmodel.util.Message;
import com.torrazo.sopcmodel.util.MessageLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads what a MessageLogger kept.
 */
public final class Logs {

	private Logs() {
	}

	/** The texts of the kept messages of one level, in order. */
	public static List<String> texts(MessageLogger log, EMessageLevel level) {
		List<String> result = new ArrayList<String>();
		for (Message m : log.getMessages())
			if (m.getLevel() == level)
				result.add(m.getProblemDescription());
		return result;
	}
}
