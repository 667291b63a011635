package com.torrazo.utilities.altNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A tree of keyed nodes. Each node has a key, an optional value, a kind and ordered children. A
 * node's named values are children too: a value child has a key and a value and no children.
 * Kinds: 0 a plain node (the default), 1 a value, 2 an XML element, 8 a comment, 11 the text
 * inside an XML element.
 */
public class AltNode {

	static final int KIND_NODE = 0;
	static final int KIND_VALUE = 1;
	public static final int KIND_ELEMENT = 2;
	static final int KIND_COMMENT = 8;
	public static final int KIND_TEXT = 11;

	private String key;
	private String value;
	private final int kind;
	private final List<AltNode> children = new ArrayList<AltNode>();

	/**
	 * A plain node without a key.
	 */
	public AltNode() {
		this(null);
	}

	/**
	 * A plain node with that key.
	 */
	public AltNode(String key) {
		this(key, null, KIND_NODE);
	}

	public AltNode(String key, String value, int kind) {
		this.key = key;
		this.value = value;
		this.kind = kind;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public int getKind() {
		return kind;
	}

	/**
	 * The value of the first child with that key, or null.
	 */
	public String getValue(String key) {
		AltNode child = getChild(key);
		return (child == null) ? null : child.value;
	}

	/**
	 * The value of the first child with that key as a number; 0 when absent or not a number.
	 */
	public long getValueLong(String key) {
		String v = getValue(key);
		if (v == null) {
			return 0;
		}
		try {
			return Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Sets the value of the first child with that key, or appends a new value child. The value is
	 * kept as String.valueOf(value); null stays null.
	 */
	public void setValue(String key, Object value) {
		String v = (value == null) ? null : String.valueOf(value);
		AltNode child = getChild(key);
		if (child != null) {
			child.value = v;
		} else {
			addChild(new AltNode(key, v, KIND_VALUE));
		}
	}

	/**
	 * The first child with that key, or null.
	 */
	public AltNode getChild(String key) {
		for (AltNode child : children) {
			if (key == null ? child.key == null : key.equals(child.key)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * The child at that index, or null when out of range.
	 */
	public AltNode getChild(int index) {
		if (index < 0 || index >= children.size()) {
			return null;
		}
		return children.get(index);
	}

	/**
	 * A new list holding the children, so the caller may change this node while iterating.
	 */
	public List<AltNode> getChildren() {
		return new ArrayList<AltNode>(children);
	}

	/**
	 * The children with that key, in order.
	 */
	public AltNode[] getChildren(String key) {
		List<AltNode> result = new ArrayList<AltNode>();
		for (AltNode child : children) {
			if (key == null ? child.key == null : key.equals(child.key)) {
				result.add(child);
			}
		}
		return result.toArray(new AltNode[0]);
	}

	public void addChild(AltNode child) {
		children.add(child);
	}

	/**
	 * Removes the first child with that key, if any.
	 */
	public void removeChild(String key) {
		AltNode child = getChild(key);
		if (child != null) {
			children.remove(child);
		}
	}

	/**
	 * An indented text form: "key = value" for values, "key value {" ... "}" for nodes with
	 * children and elements, "# text" for comments.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		appendText(sb, "");
		return sb.toString();
	}

	private void appendText(StringBuilder sb, String indent) {
		sb.append(indent);
		if (kind == KIND_COMMENT) {
			sb.append("# ").append(value == null ? "" : value.trim()).append("\n");
		} else if (kind == KIND_TEXT) {
			sb.append(value).append("\n");
		} else if (!children.isEmpty() || kind == KIND_ELEMENT) {
			sb.append(key);
			if (value != null) {
				sb.append(" ").append(value);
			}
			sb.append(" {\n");
			for (AltNode child : children) {
				child.appendText(sb, indent + "  ");
			}
			sb.append(indent).append("}\n");
		} else {
			sb.append(key).append(" = ").append(value).append("\n");
		}
	}

	/**
	 * Adds children to a node, with nested sections.
	 */
	public static class Builder {
		private final List<AltNode> stack = new ArrayList<AltNode>();

		/**
		 * @param node the node to add to; it stays current until a section begins
		 */
		public Builder(AltNode node) {
			stack.add(node);
		}

		private AltNode current() {
			return stack.get(stack.size() - 1);
		}

		public void addChild(AltNode node) {
			current().addChild(node);
		}

		public void addComment(String text) {
			current().addChild(new AltNode(null, text, KIND_COMMENT));
		}

		/**
		 * Adds an element child holding one text child.
		 */
		public void addXMLText(String key, String text) {
			AltNode element = new AltNode(key, null, KIND_ELEMENT);
			element.addChild(new AltNode(null, text, KIND_TEXT));
			current().addChild(element);
		}

		/**
		 * Appends a value child; the value is kept as String.valueOf(value), null stays null.
		 */
		public void addAssignment(String key, Object value) {
			String v = (value == null) ? null : String.valueOf(value);
			current().addChild(new AltNode(key, v, KIND_VALUE));
		}

		/**
		 * Adds a child node with that key and the name as its value, and makes it current until
		 * endSection.
		 */
		public void beginSection(String key, String name) {
			AltNode section = new AltNode(key, name, KIND_NODE);
			current().addChild(section);
			stack.add(section);
		}

		public void endSection() {
			if (stack.size() > 1) {
				stack.remove(stack.size() - 1);
			}
		}
	}
}
