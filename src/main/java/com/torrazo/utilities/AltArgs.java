package com.torrazo.utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Command-line switches. "--name=value" and "-x=value" give a value; "--name value" and
 * "-x value" take the next argument when the switch is registered, is not BOOLEAN and its argument
 * can be spaced (an argument starting with "--" is never taken); any other bare "--name" or "-x"
 * reads "true". "-x" names the switch whose very short name is x. Other arguments are positional
 * and read under "1", "2", ... in order. A switch nobody registered is still readable by name.
 */
public class AltArgs {

	/**
	 * What a switch's value is.
	 */
	public enum ESwitchKind {
		BOOLEAN, STRING, FILE
	}

	/**
	 * One registered switch: its names, kind, default value and help.
	 */
	public static class SwitchDescription {
		private String name;
		private String veryShortName;
		private String helpText;
		private String veryShortHelpText;
		private ESwitchKind kind;
		private boolean required;
		private String defaultValue;
		private boolean argumentCanBeSpaced;

		public static SwitchDescription create() {
			return new SwitchDescription();
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setVeryShortName(String veryShortName) {
			this.veryShortName = veryShortName;
		}

		public void setHelpText(String helpText) {
			this.helpText = helpText;
		}

		public void setVeryShortHelpText(String veryShortHelpText) {
			this.veryShortHelpText = veryShortHelpText;
		}

		public void setKind(ESwitchKind kind) {
			this.kind = kind;
		}

		public boolean isRequired() {
			return required;
		}

		/**
		 * Null counts as not required.
		 */
		public void setRequired(Boolean required) {
			this.required = (required != null) && required.booleanValue();
		}

		public void setDefaultValue(String defaultValue) {
			this.defaultValue = defaultValue;
		}

		public void setArgumentCanBeSpaced(boolean argumentCanBeSpaced) {
			this.argumentCanBeSpaced = argumentCanBeSpaced;
		}
	}

	private String[] argv;
	private final List<SwitchDescription> switches = new ArrayList<SwitchDescription>();
	private String help;
	private String toolName;
	private String toolVersion;

	/**
	 * An AltArgs with no arguments and no switches.
	 */
	public static AltArgs create() {
		return new AltArgs(null);
	}

	/**
	 * @param argv the arguments; null or empty means none
	 */
	public AltArgs(String[] argv) {
		setArgv(argv);
	}

	/**
	 * Replaces the arguments; null means none.
	 */
	public void setArgv(String[] argv) {
		this.argv = (argv == null) ? new String[0] : argv.clone();
	}

	public void addSwitch(SwitchDescription sd) {
		if (sd != null) {
			switches.add(sd);
		}
	}

	/**
	 * Adds a paragraph to the tool's help text.
	 */
	public void addHelp(String text) {
		if (text == null) {
			return;
		}
		help = (help == null) ? text : help + "\n" + text;
	}

	public void setToolName(String toolName) {
		this.toolName = toolName;
	}

	public void setToolVersion(String toolVersion) {
		this.toolVersion = toolVersion;
	}

	/**
	 * The value given on the command line, else the registered switch's default value, else null.
	 */
	public String getSwitch(String name) {
		if (name == null) {
			return null;
		}
		Map<String, String> values = parse();
		if (values.containsKey(name)) {
			return values.get(name);
		}
		SwitchDescription sd = findByName(name);
		if (sd != null) {
			return sd.defaultValue;
		}
		return null;
	}

	/**
	 * As getSwitch(name), with the fallback in place of null.
	 */
	public String getSwitch(String name, String fallback) {
		String result = getSwitch(name);
		return (result == null) ? fallback : result;
	}

	/**
	 * The tool's name and version, its help, then one line per registered switch.
	 */
	public String getHelpText() {
		StringBuilder sb = new StringBuilder();
		String title = "";
		if (toolName != null) {
			title = toolName;
		}
		if (toolVersion != null) {
			title = title.isEmpty() ? toolVersion : title + " " + toolVersion;
		}
		if (!title.isEmpty()) {
			sb.append(title).append("\n");
		}
		if (help != null) {
			sb.append(help).append("\n");
		}
		for (SwitchDescription sd : switches) {
			if (sd.name == null) {
				continue;
			}
			sb.append("  ");
			if (AltString.stringIsInt(sd.name)) {
				int n = AltString.stringToInt(sd.name);
				sb.append(sd.name).append(AltString.ordinalSuffix(n)).append(" arg");
			} else {
				sb.append("--").append(sd.name);
				if (sd.veryShortName != null) {
					sb.append(", -").append(sd.veryShortName);
				}
			}
			if (sd.kind == ESwitchKind.FILE) {
				sb.append(" <file>");
			} else if (sd.kind != ESwitchKind.BOOLEAN) {
				sb.append(" <value>");
			}
			if (sd.required) {
				sb.append(" (required)");
			}
			if (sd.defaultValue != null && !sd.defaultValue.isEmpty()) {
				sb.append(" default: ").append(sd.defaultValue);
			}
			if (sd.helpText != null) {
				sb.append(" : ").append(sd.helpText);
			}
			sb.append("\n");
		}
		return sb.toString();
	}

	private SwitchDescription findByName(String name) {
		for (SwitchDescription sd : switches) {
			if (name.equals(sd.name)) {
				return sd;
			}
		}
		return null;
	}

	private SwitchDescription findByVeryShortName(String veryShortName) {
		for (SwitchDescription sd : switches) {
			if (veryShortName.equals(sd.veryShortName)) {
				return sd;
			}
		}
		return null;
	}

	/**
	 * Reads the arguments into name-value pairs; a later occurrence of a switch wins.
	 */
	private Map<String, String> parse() {
		Map<String, String> result = new HashMap<String, String>();
		int position = 0;
		for (int i = 0; i < argv.length; i++) {
			String arg = argv[i];
			if (arg == null) {
				continue;
			}
			boolean isLong = arg.startsWith("--") && arg.length() > 2;
			boolean isShort = !isLong && arg.startsWith("-") && !arg.startsWith("--") && arg.length() > 1;
			if (!isLong && !isShort) {
				position++;
				result.put(String.valueOf(position), arg);
				continue;
			}
			String body = arg.substring(isLong ? 2 : 1);
			String value = null;
			int eq = body.indexOf('=');
			if (eq >= 0) {
				value = body.substring(eq + 1);
				body = body.substring(0, eq);
			}
			SwitchDescription sd = isLong ? findByName(body) : findByVeryShortName(body);
			String name = (sd != null) ? sd.name : body;
			if (value == null) {
				boolean takesNext = sd != null && sd.kind != ESwitchKind.BOOLEAN && sd.argumentCanBeSpaced
						&& i + 1 < argv.length && argv[i + 1] != null && !argv[i + 1].startsWith("--");
				if (takesNext) {
					i++;
					value = argv[i];
				} else {
					value = "true";
				}
			}
			if (name != null) {
				result.put(name, value);
			}
		}
		return result;
	}
}
