/*
 * Shared machinery for command-line tools: switch definitions come from resource bundles named
 * after each class in the runtime class chain, arguments are parsed through AltArgs, and
 * runTheTool runs help, then validate, then act. setup runs once, lazily, and must run before
 * switches are read by enum; getAltArgs, setArgs, validate, act and runTheTool call it first.
 * Logged messages go to an anonymous Logger whose only handler is the inner CmdLineToolLogHandler,
 * which counts them by level and either prints them to stderr or collects them. print and println
 * likewise write to stdout or collect into outputText, depending on the echo flag.
 */
package com.torrazo.sopclibrary.tools;

import com.torrazo.utilities.AltArgs;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.AltSystem;
import com.torrazo.utilities.StringResource;
import com.torrazo.utilities.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class CmdLineToolBase
{
	// Argument access
	private String argv[]; 
	/**
	 * Replaced by setLogger; the constructor leaves CmdLineToolLogHandler as this logger's only
	 * handler.
	 */
	private Logger logger;
	private AltArgs args;
	/**
	 * Filled by setup from every class's Switches enum; getSwitch(Enum) uses it to turn an enum
	 * constant into the switch name AltArgs knows.
	 */
	private Map<Enum<?>, AltArgs.SwitchDescription> switchDescriptions; // so we can get name from Enum value

	// Output
	protected boolean echoLogToConsole;
	/**
	 * Governs print, while echoLogToConsole governs the log handler; setEchoToConsole sets both
	 * together.
	 */
	protected boolean echoOutputToConsole;
	/**
	 * logText and logRecords only grow while echoLogToConsole is false.
	 */
	protected String logText;
	protected List<LogRecord> logRecords;
	protected String outputText;
	/**
	 * The four counters are bumped by the log handler whether or not echo is on.
	 */
	protected int errorCount;
	protected int warningCount;
	protected int debugCount;
	protected int infoCount;
	
	/**
	 * Guards setup so the class chain is walked and switches are registered only once per
	 * instance.
	 */
	private boolean didSetup;

	public String[] getArgv()
	{
		return argv;
	}
	

	/**
	 * Found by setup through reflection on the binary name "<class>$Switches"; E_HELP is the
	 * switch that helpIfHelp tests.
	 */
	public enum Switches
	{
		E_HELP;
	}
	
	/**
	 * Message keys whose text logMessage looks up in the bundle named after the enclosing class.
	 */
	public enum Msgs
	{
		MISSING_REQUIRED_SWITCH
	}
	
	/**
	 * Output and log echo start on, so a tool prints to the console unless a caller turns echo
	 * off.
	 */
	protected CmdLineToolBase()
	{
		setEchoToConsole(true);
		logRecords = new ArrayList<LogRecord>();
		logText = "";
		outputText = "";
		errorCount = 0;
		warningCount = 0;
		infoCount = 0;
		debugCount = 0;
		
		// tool's logger, just used for messages
		logger = Logger.getAnonymousLogger();
		// Remove default console handlers
		for (Handler handler : logger.getHandlers()) {
			logger.removeHandler(handler);
		}
		// Without this the anonymous logger would also pass records to the root logger's handlers,
		// giving a second copy of each message.
		logger.setUseParentHandlers(false);
		// now add tool's handler
		Handler handler = new CmdLineToolLogHandler();
		logger.addHandler(handler);
        
        switchDescriptions = new HashMap<Enum<?>, AltArgs.SwitchDescription>();
		args = AltArgs.create();

        didSetup = false;
	}
	
	/**
	 * Walks from the runtime class up to Object. For SbCatalog it tries SbCatalog$Switches, then
	 * CmdLineToolBase$Switches, then java.lang.Object$Switches, which does not exist.
	 */
	protected void setup()
	{
		if (didSetup) return;
		
		// configure switches from each class in the hierarchy that has a Switches enum
		Class<?> currentClass = getClass();
		// True only on the first pass, so only the most derived class supplies the tool-level
		// Help, Name and Version.
		boolean isMainClass = true;
		while (currentClass != null)
		{
			String myClassName = currentClass.getName();
			String switchesClassName = myClassName + "$Switches";
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Enum<?>> switchesClass = (Class<? extends Enum<?>>)Class.forName(switchesClassName);
				configureAltArgsFromPropertiesFile(switchesClass, currentClass, args, switchDescriptions, isMainClass);
			} catch (Throwable e) { // class may not have a Switches enum
			}
			isMainClass = false;
			currentClass = currentClass.getSuperclass();
		}

        didSetup = true;
	}

	public AltArgs getAltArgs()
	{
		setup();
		return args;
	}
	
	protected void setLogger(Logger logger)
	{
		this.logger = logger;
	}
	
	/**
	 * setup must run first so every switch is registered before AltArgs sees argv.
	 */
	public void setArgs(String ... argv)
	{
		setup();
		this.argv = argv;
		args.setArgv(argv);
	}

	/**
	 * Returns null when help was not asked for, which tells runTheTool to go on to validation.
	 */
	protected String helpIfHelp()
	{
		boolean help = getSwitchBoolean(Switches.E_HELP);
		String result = null;
		if (help) {
			result = getHelp(null);	
		}
		return result;
	}
	
	/**
	 * helpArgument is not used; the text always comes from AltArgs.
	 */
	public String getHelp(String helpArgument)
	{
		String result = args.getHelpText();
		return result;
	}
	
	/**
	 * Returns 1 if any required switch has no value and logs one error for each missing switch, so
	 * every missing switch is reported, not just the first.
	 */
	protected int validate()
	{
		int result = 0;
		
		setup();

		// iterate over all switch descriptions, checking required switches
		for (Map.Entry<Enum<?>, AltArgs.SwitchDescription> e : switchDescriptions.entrySet()) {
			AltArgs.SwitchDescription sd = e.getValue();
			boolean required = sd.isRequired();
			if (required) {
				String name = sd.getName();
				String v = args.getSwitch(name);
				if (v == null) {
					// A named switch prints as "--name"; a switch named by digits is positional,
					// so "2" prints as "2", then its ordinal suffix, then " arg".
					String switchPrintedName = "--" + name;
					if (AltString.stringIsInt(name)) {
						int n = AltString.stringToInt(name);
						switchPrintedName = name + AltString.ordinalSuffix(n) + " arg";
					}
					logError(Msgs.MISSING_REQUIRED_SWITCH, switchPrintedName);
					result = 1;
				}
			}
		}
		return result;
	}

	/**
	 * The base action does nothing and returns 0; subclasses override it and call super.act so
	 * setup still runs.
	 */
	protected int act()
	{
		setup();
		return 0;
	}

	// runs the tool: help, then validation, then the action
	public int runTheTool(String ... argv)
	{
		setup();
		setArgs(argv);
		String helpString = helpIfHelp();
		if (helpString != null) {
			print(helpString);
			return 0;
		}
		int resultCode;
		
		resultCode = validate();
		if (resultCode != 0) return resultCode;
		
		resultCode = act();
		if (resultCode != 0) return resultCode;
		
		return resultCode;
	}

	
	/**
	 * The message enum's class name is cut at the first '$' to get the bundle name, and the
	 * constant name is the key. For example, CmdLineToolBase.Msgs.MISSING_REQUIRED_SWITCH looks up
	 * "MISSING_REQUIRED_SWITCH" in the bundle "com.torrazo.sopclibrary.tools.CmdLineToolBase"; if
	 * no text is found, msg.toString() is used.
	 */
	public void logMessage(Enum<?> msg, Level msgLevel, Object... printfArgs) {
		String outerClassName = null;
		String msgS = null;
		if (msg == null) msgS = "";
		else {
			outerClassName = msg.getClass().getName();
			// strip off any nested class part
			int d = outerClassName.indexOf('$');
			if (d>0) {
				outerClassName = outerClassName.substring(0, d);
			}
			
			msgS = StringResource.getResourceBundleValue(outerClassName, msg.name(), null);
			if (msgS == null) msgS = msg.toString();
		}
		// The resolved text is a format string, so a '%' in it is read as a format specifier; a
		// null msg formats "".
		msgS = String.format(msgS, printfArgs);
		
		LogRecord logRecord = new LogRecord(msgLevel, msgS);
		// Slot 1 carries the message enum so code reading the records can tell which message was
		// logged.
		logRecord.setParameters(new Object[] {null,  msg});
		logger.log(logRecord);
	}
	
	public void logError(Enum<?> msg, Object... printfArgs)
	{
		logMessage(msg, Level.SEVERE, printfArgs);
	}
	 
	
	public void logWarning(Enum<?> msg, Object... printfArgs)
	{
		logMessage(msg, Level.WARNING, printfArgs);
	}

	public void logInfo(Enum<?> msg, Object... printfArgs)
	{
		logMessage(msg, Level.INFO, printfArgs);
	}


	
	public String getSwitch(String sw)
	{
		String result = args.getSwitch(sw);
		return result;
	}

	/**
	 * Returns null when the enum was never registered, for example before setup has run or when
	 * its class has no bundle.
	 */
	public String getSwitch(Enum<?> sw)
	{
		AltArgs.SwitchDescription sd = switchDescriptions.get(sw);
		if (sd == null) return null;
		String n = sd.getName();
		String result = args.getSwitch(n);
		return result;
	}
	
	public int getSwitchInt(Enum<?> sw)
	{
		String s = getSwitch(sw);
		int result = AltString.stringToInt(s);
		return result;
	}

	public boolean getSwitchBoolean(Enum<?> sw)
	{
		String s = getSwitch(sw);
		boolean result = AltString.stringToBoolean(s);
		return result;
	}

	/**
	 * The switch value is turned into an absolute path.
	 */
	public String getSwitchFile(Enum<?> sw) 
	{
		String result = getSwitch(sw);
		result = AltFile.getAbsolutePath(result);
		return result;
	}
	
	/**
	 * The bundle's base name is the class's full name, loaded with the default locale through that
	 * class's own loader; returns null if there is none.
	 */
	private static ResourceBundle getBundle(Class<?> klazz)
	{
		ResourceBundle bundle = null;
		try {
			String name = klazz.getName();
			bundle = ResourceBundle.getBundle(name, Locale.getDefault(), klazz.getClassLoader());
		} catch (MissingResourceException ex) {
		}
		return bundle;
	}
	
	/**
	 * The key is "<CONSTANT>.<property>", such as "E_XML.Name", or just the property name when
	 * switchEnum is null; returns null if the bundle lacks the key.
	 */
	private static String get1Prop(ResourceBundle bundle, Enum<?> switchEnum, String propertyName)
	{
		String result = null;
		String key = propertyName;
		if (switchEnum != null) {
			key = switchEnum.name() + "." + key;
		}
		if (bundle.containsKey(key)) {
			result = bundle.getString(key);
		}
		return result;
	}
	
	/**
	 * Returns without registering anything when the class has no bundle. Otherwise every enum
	 * constant gets a SwitchDescription, and any field the bundle does not supply is left null.
	 */
	public static void configureAltArgsFromPropertiesFile(
			Class<? extends Enum<?>> klazz,
			Class<?> toolClass,
			AltArgs args,
			Map<Enum<?>, AltArgs.SwitchDescription> switchDescriptions,
			boolean isMainClass)
	{
		ResourceBundle bundle = getBundle(toolClass);
		if (bundle == null) return;

		if (isMainClass)
		{
			String help = get1Prop(bundle, null, "Help");
			if (help != null) {
				args.addHelp(help);
			}

			String toolName = get1Prop(bundle, null, "Name");
			if (toolName != null) {
				args.setToolName(toolName);
			}

			String toolVersion = get1Prop(bundle, null, "Version");
			if (toolVersion != null) {
				args.setToolVersion(toolVersion);
			}
		}
		
		for (Enum<?> e : klazz.getEnumConstants())
		{
			String switchName = get1Prop(bundle, e, "Name");
			String switchVeryShortName = get1Prop(bundle, e, "VeryShortName");
			// The Kind text is turned into an ESwitchKind constant through Utilities.valueOf.
			AltArgs.ESwitchKind switchKind = Utilities.valueOf(AltArgs.ESwitchKind.class, get1Prop(bundle, e, "Kind"));
			Boolean switchRequired = AltString.stringToBoolean(get1Prop(bundle, e, "Required"));
			String switchHelp = get1Prop(bundle, e, "Help");
			String switchVeryShortHelp = get1Prop(bundle, e, "VeryShortHelp");
			String switchDefaultValue = get1Prop(bundle, e, "DefaultValue");

			AltArgs.SwitchDescription sd = AltArgs.SwitchDescription.create();
			sd.setName(switchName);
			sd.setVeryShortName(switchVeryShortName);
			sd.setHelpText(switchHelp);
			sd.setVeryShortHelpText(switchVeryShortHelp);
			sd.setKind(switchKind);
			sd.setRequired(switchRequired);
			sd.setDefaultValue(switchDefaultValue);
			// Every switch registered here gets spaced arguments enabled.
			sd.setArgumentCanBeSpaced(true);
			args.addSwitch(sd);
			
			// A null map is allowed; the switches are then only added to AltArgs.
			if (switchDescriptions != null) {
				switchDescriptions.put(e, sd);
			}
		}
		
	}

	
	/**
	 * Writes each record as "<dateTime> <Label>: <message>". Level is compared by identity with
	 * SEVERE, WARNING and INFO; any other level, such as FINE or CONFIG, is labelled and counted
	 * as Debug.
	 */
	protected class CmdLineToolLogHandler extends Handler
	{

		@Override
		public void close() throws SecurityException
		{
		}

		@Override
		public void flush()
		{
		}

		@Override
		public void publish(LogRecord record)
		{
			String s = AltString.dateTime();
			s += " ";
			String lS = "";
	        Level level = record.getLevel();
			if (level == Level.SEVERE) {
				lS = "Error";
			} else if (level == Level.WARNING) {
				lS = "Warning";
			} else if (level == Level.INFO) {
				lS = "Info";
			} else {
				lS = "Debug";
			}
			if (level == Level.SEVERE) {
				errorCount += 1;
			} else if (level == Level.WARNING) {
				warningCount += 1;
			} else if (level == Level.INFO) {
				infoCount += 1;
			} else {
				debugCount += 1;
			}
			// getMessage is already formatted by logMessage, so no parameter substitution happens
			// here.
			s += lS + ": " + record.getMessage();
			if (echoLogToConsole) {
				AltSystem.err().println(s);
			} else {
				// With echo off, both the text line and the record itself are kept.
				logText += s + "\n";
				logRecords.add(record);
			}
				
		}
		
	}
	
	/**
	 * Joins the pieces with no separator, and each piece goes through string concatenation.
	 */
	public void print(Object ... thingsToPrint)
	{
		String s = "";
		for (Object o : thingsToPrint) {
			s += o; // uses toString, if o is null it uses "null"
		}
		if (isEchoToConsole()) {
			AltSystem.out().print(s);
		} else {
			outputText += s;
		}
	}

	public void println(Object ... thingsToPrint)
	{
		print(thingsToPrint);
		// The newline goes through print too, so it follows the same destination as the text.
		print("\n");
	}
	
	public boolean isEchoToConsole()
	{
		return echoOutputToConsole;
	}

	public void setEchoToConsole(boolean echoToConsole)
	{
		echoOutputToConsole = echoToConsole;
		echoLogToConsole = echoToConsole;
	}
	
	public int getErrorCount()
	{
		return errorCount;
	}

	public int getWarningCount()
	{
		return warningCount;
	}

	public int getDebugCount()
	{
		return debugCount;
	}

	public int getInfoCount()
	{
		return infoCount;
	}

	public String getLogText()
	{
		return logText;
	}

	/**
	 * Returns a copy, so callers cannot change the stored list.
	 */
	public List<LogRecord> getLogRecords()
	{
		return new ArrayList<LogRecord>(logRecords);
	}
	
	/**
	 * Each line is Level.toString plus the message, for example "SEVERE: ..."; it holds only
	 * records captured while echo was off.
	 */
	public String getLogRecordsText()
	{
		String s = "";
		for (LogRecord r : getLogRecords()) {
			s += r.getLevel() + ": " + r.getMessage() + "\n";
		}
		return s;
	}
	
	public String getOutputText()
	{
		return outputText;
	}


	public Logger getLogger() 
	{
		return logger;
	}
}
