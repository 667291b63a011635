package com.torrazo.sopclibrary.conan;

import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ICatalogCardFactory;
import com.torrazo.sopclibrary.conan.Analyzer.FactoryInfo;
import com.torrazo.sopclibrary.conan.Analyzer.IAnalyzerResults;
import com.torrazo.sopclibrary.conan.Catalog.CardInfo;
import com.torrazo.sopclibrary.library.SopcModelLibraryInitializer;
import com.torrazo.sopcmodel.util.MessageUtils;
import com.torrazo.utilities.AltArgs;
import com.torrazo.utilities.AltConsole;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.AltSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * This class was used in the classic SOPC world to bring together slightly
 * different ways to create and analyze Conan instances.
 */

@Deprecated
public class ConanUtils {
	private static final String ROOT_COMPONENTS_IPX = "root_components.ipx";
	public static final String LIBRARIAN_VERBOSE_CMD_LINE_SWITCH = "librarian-verbose";
	public static final String LIBRARIAN_PATH_CMD_LINE_SWITCH = "librarian-path";
	public static final String LIBRARIAN_FACTORY_PATH_CMD_LINE_SWITCH = "librarian-factory-path";
	public static final String LIBRARIAN_CACHE_DIRECTORY_CMD_LINE_SWITCH = "librarian-cache-directory";
	public static final String LIBRARIAN_IPX_FILE_CMD_LINE_SWITCH = "components-ipx";
	public static final String LIBRARIAN_PATH_DEFAULT_LINE_ARG = "$";
	public static final String LIBRARIAN_CACHE_ENVIRONMENT_VARIABLE = "IP_CACHEDIR";
	public static final String LIBRARIAN_DEFAULT_CACHE_LOCATION = ".altera.quartus/ip_cache/";
	/**
	 * Splits on runs of '+' or ',' and eats the spaces around them. For example, "a + b,,c" gives
	 * ["a", "b", "c"]. Spaces at the very start or end of the whole string are kept.
	 */
	private static final String PATH_SPLITTER = " *[+,]+ *";

	static final String QUARTUS_ROOTDIR = "QUARTUS_ROOTDIR";
	static final String SOPC_KIT_NIOS2 = "SOPC_KIT_NIOS2";
	static final String SOPC_KIT_NIOS2TEST = "SOPC_KIT_NIOS2TEST";
	static final String SOPC_BUILDER_PATH = "SOPC_BUILDER_PATH";
	static final String IP_ROOTDIR = "IP_ROOTDIR";

	// Older name for IP_ROOTDIR, still supported.
	static final String IP_ROOTDIR2 = "MEGACORE_ROOT";
	static final String IPX_IP_GLOBALDIR = "IP_GLOBALDIR";
	static final String IPX_IP_BUILTINSDIR = "IP_BUILTINSDIR";
	static final String IPX_IP_USERDIR = "IP_USERDIR";
	static final String IPX_IP_PROJECTDIR = "IP_PROJECTDIR";
	public static final String QUARTUS_FACTORIES_LOCATION = "common/librarian/factories/";
	public static final String QUARTUS_FACTORIES_PATTERN = "common/librarian/factories/*.jar";

	/**
	 * This is a list of known environment variables that affect where the
	 * librarian looks for plugins.
	 *
	 * @return A list of environment variable names.
	 */
	static public List<String> getAllRelevantEnvironmentVariableNames() {
		// A new list is built on each call, in a fixed order. IP_CACHEDIR is not part of it.
		List<String> result = new ArrayList<String>();
		result.add(QUARTUS_ROOTDIR);
		result.add(SOPC_KIT_NIOS2);
		result.add(SOPC_KIT_NIOS2TEST);
		result.add(SOPC_BUILDER_PATH);
		result.add(IP_ROOTDIR);
		result.add(IP_ROOTDIR2);

		return result;
	}

	/**
	 * Creates a Conan instance from the given arguments. No startCataloging is
	 * done.
	 */

	static public Conan createSopcLibrarian(IMessageLogger logger, String librarianPathArgument, String librarianFactoryPathArgument,
	        String librarianVerboseArgument, String projectDirectory, LinkedHashMap<String, String> additionalLibrarianPathsAndReasons) {
		// A null cache directory lets setCacheDirectory fall back to IP_CACHEDIR and then HOME.
		final Conan result = createConanShared(logger, librarianPathArgument, librarianFactoryPathArgument, librarianVerboseArgument,
		        projectDirectory, null, additionalLibrarianPathsAndReasons, null, false);
		return result;
	}

	/**
	 * Creates a Conan instance from the given command-line arguments. No
	 * startCataloging is done.
	 * <ul>
	 * <li>A cache path may be given by the 'librarian-cache-directory'
	 * argument. If none is given, IP_CACHEDIR is used if set. Otherwise,
	 * $HOME/.altera.quartus/ip_cache/ will be used.
	 * <li>The 'components-ipx' argument is not supported here.
	 * </ul>
	 *
	 * @param args
	 *            The arguments, or null.
	 * @return The Conan object.
	 */
	static public Conan createSopcLibrarian(IMessageLogger logger, String[] args, String projectDirectory,
	        LinkedHashMap<String, String> additionalLibrarianPathsAndReasons) {
		final AltArgs altArgs = new AltArgs(args);
		final String librarianPathArgument = altArgs.getSwitch(LIBRARIAN_PATH_CMD_LINE_SWITCH);
		final String librarianFactoryPathArgument = altArgs.getSwitch(LIBRARIAN_FACTORY_PATH_CMD_LINE_SWITCH);
		final String librarianVerbose = altArgs.getSwitch(LIBRARIAN_VERBOSE_CMD_LINE_SWITCH);
		final String librarianCacheDirectory = altArgs.getSwitch(LIBRARIAN_CACHE_DIRECTORY_CMD_LINE_SWITCH);
		// The switch is read and forwarded, and createConanShared throws if it is present.
		final String componentsIpx = altArgs.getSwitch(LIBRARIAN_IPX_FILE_CMD_LINE_SWITCH);
		Conan result = createConanShared(logger, librarianPathArgument, librarianFactoryPathArgument, librarianVerbose, projectDirectory,
		        componentsIpx, additionalLibrarianPathsAndReasons, librarianCacheDirectory, false);
		return result;
	}

	/**
	 * A variant of create Conan which also keeps the variation factories.
	 *
	 * @param logger
	 *            Where to write messages
	 * @param args
	 *            The arguments, or null.
	 * @param projectDirectory
	 *            the initial project directory, or null
	 * @param additionalLibrarianPathsAndReasons
	 *            additionalLibrarianPathsAndReasons
	 * @return A conan instance.
	 */
	static public Conan createJvgenLibrarian(IMessageLogger logger, String[] args, String projectDirectory,
	        LinkedHashMap<String, String> additionalLibrarianPathsAndReasons) {
		final AltArgs altArgs = new AltArgs(args);
		final String librarianPathArgument = altArgs.getSwitch(LIBRARIAN_PATH_CMD_LINE_SWITCH);
		final String librarianFactoryPathArgument = altArgs.getSwitch(LIBRARIAN_FACTORY_PATH_CMD_LINE_SWITCH);
		final String librarianVerbose = altArgs.getSwitch(LIBRARIAN_VERBOSE_CMD_LINE_SWITCH);
		final String librarianCacheDirectory = altArgs.getSwitch(LIBRARIAN_CACHE_DIRECTORY_CMD_LINE_SWITCH);
		final String componentsIpx = altArgs.getSwitch(LIBRARIAN_IPX_FILE_CMD_LINE_SWITCH);

		final Conan result = createConanShared(logger, librarianPathArgument, librarianFactoryPathArgument, librarianVerbose, projectDirectory,
		        componentsIpx, additionalLibrarianPathsAndReasons, librarianCacheDirectory, true);
		return result;
	}

	/**
	 * This is a slimmer-than-normal Conan variant for the BSP generator. Only
	 * BSP parts are searched. Only factories for _sw.tcl or MANIFEST.MF files
	 * are kept.
	 *
	 * @param librarianPathArgument
	 *            the ptf/ptr/jar path string
	 * @param librarianFactoryPathArgument
	 *            the factories string
	 * @param librarianVerboseArgument
	 *            verbosity setting
	 * @param librarianCacheDirectory
	 *            cache directory name
	 */
	static public Conan createBspGeneratorLibrarian(IMessageLogger logger, String librarianPathArgument, String librarianFactoryPathArgument,
	        String librarianVerboseArgument, String librarianCacheDirectory) {

		final Conan conan = Conan.create();
		setCacheDirectory(conan, librarianCacheDirectory);
		final String quartusRootDir = getEnvDir(QUARTUS_ROOTDIR);

		if (librarianFactoryPathArgument == null) {
			librarianFactoryPathArgument = LIBRARIAN_PATH_DEFAULT_LINE_ARG;
		}

		String[] factoryLocationPatterns = librarianFactoryPathArgument.split(PATH_SPLITTER);
		for (String aFactoryLocationPattern : factoryLocationPatterns) {
			aFactoryLocationPattern = aFactoryLocationPattern.trim();
			if (aFactoryLocationPattern.equals("$")) {
				addStandardFactoryPath(conan, quartusRootDir);
			} else {
				conan.addFactories(aFactoryLocationPattern, logger);
			}
		}
		// Only factories that list _sw.tcl or MANIFEST.MF survive. This includes any that came
		// from explicit patterns.
		pruneBspFactories(conan);

		if (librarianPathArgument == null) {
			librarianPathArgument = LIBRARIAN_PATH_DEFAULT_LINE_ARG;
		}

		String[] pluginLocationPatterns = librarianPathArgument.split(PATH_SPLITTER);
		for (String aPluginLocationPattern : pluginLocationPatterns) {
			aPluginLocationPattern = aPluginLocationPattern.trim();

			// The BSP "$" expansion adds no project-local paths, no SOPC Builder builtin jars and
			// no additional map entries, unlike createConanShared.
			if (aPluginLocationPattern.equals("$")) {
				addStandardBspGeneratorPluginPath(conan);
				addNios2TestKitPlugins(conan);
				addStandardMegacore(conan, quartusRootDir, true);
				String sopcBuilderPath = AltSystem.getenv(SOPC_BUILDER_PATH);
				addClassicPlugins(conan, sopcBuilderPath, ConanUtilsMessages.REASON_SOPC_BUILDER_PATH.toString(), true);
			}

			else {
				conan.addPluginPath(aPluginLocationPattern, ConanUtilsMessages.REASON_COMMAND_LINE_SWITCH);
			}
		}

		return conan;
	}

	/**
	 * Creates a conan instance. This method (with its near duplication) exists
	 * because the three exported create methods are non-identical but have some
	 * common behavior.
	 *
	 * @param logger
	 *            where to log messages
	 * @param librarianFactoryPathArgument
	 *            pass null or "$" to get default values
	 * @param librarianVerboseArgument
	 *            true, false, or nothing.
	 * @param projectDirectory
	 *            project directory for project-oriented plugin discovery
	 * @param componentsIpx
	 *            must be null; any other value is rejected with an Error.
	 * @param additionalLibrarianPathsAndReasons
	 *            may be null
	 * @param librarianCacheDirectory
	 *            if not null, override cache with this instead.
	 * @param weLoveVariationFactory
	 *            if true, factories for .v and .vhd files are kept.
	 * @return a new Conan instance
	 */

	private static Conan createConanShared(IMessageLogger logger, String librarianPathArgument, String librarianFactoryPathArgument,
	        String librarianVerboseArgument, String projectDirectory, String componentsIpx,
	        LinkedHashMap<String, String> additionalLibrarianPathsAndReasons, String librarianCacheDirectory, boolean weLoveVariationFactory) {

		// Any non-null componentsIpx throws an Error, not an Exception, so handlers for Exception
		// do not catch it. Both args-based creators forward the components-ipx switch, so passing
		// that switch to them ends here.
		if (componentsIpx != null) {
			throw new Error("oof");
		}
		final Conan conan = Conan.create();
		setCacheDirectory(conan, librarianCacheDirectory);

		final String quartusRootDir = getEnvDir(QUARTUS_ROOTDIR);
		projectDirectory = AltFile.ensureTrailingSlash(projectDirectory);
		boolean librarianVerbose = AltString.stringToBoolean(librarianVerboseArgument);

		// setMessageLevel's return value is kept so the console level can be put back after setup.
		// This happens only when verbose was requested.
		int oldAltConsoleVerbosity = 0;
		if (librarianVerbose) {
			oldAltConsoleVerbosity = AltConsole.setMessageLevel(3);
		}

		if (librarianFactoryPathArgument == null) {
			librarianFactoryPathArgument = LIBRARIAN_PATH_DEFAULT_LINE_ARG;
		}

		String[] factoryLocationPatterns = librarianFactoryPathArgument.split(PATH_SPLITTER);
		for (String aFactoryLocationPattern : factoryLocationPatterns) {
			aFactoryLocationPattern = aFactoryLocationPattern.trim();
			if (aFactoryLocationPattern.equals("$")) {
				addStandardFactoryPath(conan, quartusRootDir);
			} else {
				conan.addFactories(aFactoryLocationPattern, logger);
			}
		}

		// Pruning runs only after every factory pattern has been added, so factories from explicit
		// patterns are filtered too. It also runs before plugin paths are registered.
		if (!weLoveVariationFactory) {
			// Under normal behavior, remove the variation factory.
			pruneFactories(conan);
		}

		if (librarianPathArgument == null) {
			librarianPathArgument = LIBRARIAN_PATH_DEFAULT_LINE_ARG;
		}

		String[] pluginLocationPatterns = librarianPathArgument.split(PATH_SPLITTER);
		for (String aPluginLocationPattern : pluginLocationPatterns) {
			aPluginLocationPattern = aPluginLocationPattern.trim();

			if (aPluginLocationPattern.equals("$")) {
				addStandardProjectLocalPlugins(conan, projectDirectory);
				addStandardQuartusRelativePlugins(conan, quartusRootDir);
				addStandardMegacore(conan, quartusRootDir, false);
				{
					String sopcBuilderPath = AltSystem.getenv(SOPC_BUILDER_PATH);
					addClassicPlugins(conan, sopcBuilderPath, ConanUtilsMessages.REASON_SOPC_BUILDER_PATH.toString(), false);
				}
				addNios2TestKitPlugins(conan);

				// Add any path pairs in the provided map.
				if (additionalLibrarianPathsAndReasons != null) {
					final Set<Entry<String, String>> entries = additionalLibrarianPathsAndReasons.entrySet();
					for (Entry<String, String> entry : entries) {
						String path = entry.getKey();
						String reason = entry.getValue();
						// Map-supplied reasons are shown with the deprecation prefix. Their paths
						// are expanded like classic SOPC_BUILDER_PATH entries.
						reason = ConanUtilsMessages.REASON_DEPRECATED_PREFIX.toString() + reason;
						List<String> expandedPaths = expandClassicLocationEntry(path, false);
						for (String anExpandedPath : expandedPaths) {
							conan.addPluginPath(anExpandedPath, reason);
						}
					}
				}
			} else {
				conan.addPluginPath(aPluginLocationPattern, ConanUtilsMessages.REASON_COMMAND_LINE_SWITCH);
			}
		}

		if (librarianVerbose) {
			AltConsole.setMessageLevel(oldAltConsoleVerbosity);
		}

		return conan;
	}

	/**
	 * Try to uncover a 'standard' components.ipx file.
	 *
	 * This updates both Conan and the logger.
	 *
	 * @param conan
	 *            a Conan instance to update
	 * @param logger
	 *            a logger to update
	 * @param quartusRootDir
	 *            an optional quartus root directory path
	 * @param projectDir
	 *            an optional project directory path
	 * @param commandLineIpx
	 *            an optional .ipx file explicity provided by the user
	 */
	protected static void addStandardIpx(final Conan conan, final IMessageLogger logger, final String quartusRootDir, final String projectDir,
	        final String commandLineIpx) {

		// Add a specific IPX file first.
		String ipxFile = null;

		// Precedence is: the command-line IPX, then root_components.ipx in the project, then the
		// one under sopc_builder/bin. Only the latter two are checked for existence.
		if (ipxFile == null) {
			if (commandLineIpx != null) {
				ipxFile = commandLineIpx;
			}
		}

		// Add an existing IPX file from the project directory.
		if (ipxFile == null) {
			if (projectDir != null) {
				ipxFile = AltFile.append(projectDir, ROOT_COMPONENTS_IPX);
				if (!AltFile.isExistingFile(ipxFile)) {
					ipxFile = null;
				}
			}
		}

		// Add an existing IPX file from the core root directory.
		if (ipxFile == null) {
			if (quartusRootDir != null) {
				ipxFile = AltFile.append(quartusRootDir, "sopc_builder/bin/" + ROOT_COMPONENTS_IPX);
				if (!AltFile.isExistingFile(ipxFile)) {
					ipxFile = null;
				}
			}
		}

		if (ipxFile != null) {
			conan.addPluginPath(ipxFile, "ipx file");
		} else {
			/**
			 * No IPX file was found. Fall back to the built-in one and add its
			 * entries to Conan explicitly.
			 */

			String bakedIpx = AltFile.readResource(ConanUtils.class, "Baked.ipx");
			// In the fallback, cards are put straight into the catalog as the built-in IPX is
			// analyzed, instead of being registered as a plugin path.
			IAnalyzerResults analyzerResults = new IAnalyzerResults() {
				@Override
				public void addCard(CardInfo cardInfo) {
					conan.getCatalog().addCatalogCard(cardInfo);
				}
			};
			MessageUtils.debugF(logger, null, EMessageID.Other, "Using built-in IPX file, development only!");
			conan.getAnalyzer().analyzeIpxString(bakedIpx, analyzerResults, logger);
		}
	}

	/**
	 * Remove factories that handle .v or .vhd files.
	 *
	 * This method isn't used for BSP functionality
	 *
	 * @param conan
	 *            the Conan object to modify
	 */
	private static void pruneFactories(final Conan conan) {

		Analyzer analyzer = conan.getAnalyzer();
		List<FactoryInfo> factoryInfos = analyzer.getFactoryInfos();
		for (FactoryInfo factoryInfo : factoryInfos) {
			ICatalogCardFactory factory = factoryInfo.getFactory();
			boolean weLikeThisFactory = islikeableFactory(factoryInfo);
			if (!weLikeThisFactory) {
				analyzer.removeFactory(factory);
			}
		}
	}

	private static void pruneBspFactories(final Conan conan) {

		Analyzer analyzer = conan.getAnalyzer();
		List<FactoryInfo> factoryInfos = analyzer.getFactoryInfos();
		for (FactoryInfo factoryInfo : factoryInfos) {
			ICatalogCardFactory factory = factoryInfo.getFactory();
			final boolean weLikeThisFactory = islikeableBspFactory(factoryInfo);
			if (!weLikeThisFactory) {
				analyzer.removeFactory(factory);
			}
		}
	}

	/**
	 * Remove one factory, identified by the factoryInfo.
	 * <p>
	 * This method does not directly update Conan, only the underlying analyzer.
	 */
	public static void pruneFactory(Conan conan, FactoryInfo factoryInfo) {

		final Analyzer analyzer = conan.getAnalyzer();
		List<FactoryInfo> factoryInfos = analyzer.getFactoryInfos();
		for (FactoryInfo fi : factoryInfos) {
			// Only the first equal entry is removed. If there is no match, the method does
			// nothing.
			if (fi.equals(factoryInfo)) {
				ICatalogCardFactory factory = fi.getFactory();
				analyzer.removeFactory(factory);
				break;
			}
		}
	}

	private static boolean islikeableFactory(FactoryInfo factoryInfo) {

		// Drop factories that handle Verilog or VHDL files
		List<String> extensions = factoryInfo.getExtensions();
		for (String extension : extensions) {
			// The match is exact and case-sensitive. A single .v or .vhd extension drops the
			// factory even if it handles other types. A factory with no extensions is kept.
			if (".v".equals(extension)) {
				return false;
			}
			if (".vhd".equals(extension)) {
				return false;
			}
		}

		return true;
	}

	private static boolean islikeableBspFactory(FactoryInfo factoryInfo) {

		List<String> extensions = factoryInfo.getExtensions();
		for (String extension : extensions) {
			// This is the inverse rule: the factory is kept if any extension matches. A factory
			// with no extensions is dropped.
			if ("_sw.tcl".equals(extension)) {
				return true;
			}
			if ("MANIFEST.MF".equals(extension)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Attempt to figure out the cache directory and store it in a conan object.
	 * <p>
	 * The level of discovery order is:
	 * <ol>
	 * <li>if cachedir is explicitly set, it will be used
	 * <li>$IP_CACHEDIR
	 * <li>$HOME/.altera.quartus/ip_cache
	 * </ol>
	 * A value from the first two that AltString.stringToBoolean reads as false
	 * leaves the cache directory null.
	 *
	 * @param conan
	 *            a conan instance
	 * @param librarianCacheDirectory
	 *            a directory to use, if one was specified, which will be used
	 *            all by itself
	 */
	public static void setCacheDirectory(Conan conan, String librarianCacheDirectory) {
		if (conan == null) {
			return;
		}

		boolean gotCachedir = false;
		String cachedir = null;

		// Explicitly specified cachedir
		if (!gotCachedir) {
			if (librarianCacheDirectory != null) {
				// An explicit argument ends the search even when it reads as false. In that case
				// IP_CACHEDIR and HOME are not consulted and the cache stays null.
				cachedir = cachedirOrNull(librarianCacheDirectory);
				gotCachedir = true;
			}
		}

		// IP_CACHEDIR
		if (!gotCachedir) {
			String cachedirVar = getEnvDir(LIBRARIAN_CACHE_ENVIRONMENT_VARIABLE);
			if (cachedirVar != null) {
				cachedir = cachedirOrNull(cachedirVar);
				gotCachedir = true;
			}
		}

		// A default inside $HOME
		if (!gotCachedir) {

			String userHome = getUserHome();
			userHome = AltFile.ensureTrailingSlash(userHome);
			// With HOME=/home/u, the cache lands under /home/u/.altera.quartus/ip_cache/.
			cachedir = AltFile.getAbsolutePath(userHome, LIBRARIAN_DEFAULT_CACHE_LOCATION);
			gotCachedir = true;

		}

		conan.getAnalyzer().setCacheDirectory(cachedir);
	}

	/**
	 * Unlike setCacheDirectory, this does not accept a null conan.
	 */
	public static String getCacheDirectory(final Conan conan) {
		return conan.getAnalyzer().getCacheDirectory();
	}

	/**
	 * Locate the user's home directory. This comes from $HOME if possible,
	 * otherwise from the java system property.
	 *
	 * @return the location, with a trailing slash
	 */
	private static String getUserHome() {
		// An empty HOME is used as is here, whereas getEnvDir would treat it as unset.
		String userHome = AltSystem.getenv("HOME");
		if (userHome != null) {
			userHome = AltFile.ensureTrailingSlash(userHome);
			return userHome;
		}
		userHome = System.getProperty("user.home");
		userHome = AltFile.ensureTrailingSlash(userHome);
		return userHome;
	}

	private static void addStandardBspGeneratorPluginPath(Conan conan) {
		final String sopcKitNios = getEnvDir(SOPC_KIT_NIOS2);
		if (conan == null || sopcKitNios == null) {
			return;
		}

		// getEnvDir already added the trailing slash, so /opt/kit gives /opt/kit/library.ipx.
		String nios2LibraryPath = sopcKitNios + "library.ipx";
		conan.addPluginPath(nios2LibraryPath, ConanUtilsMessages.REASON_SOPC_KIT_NIOS2);
	}

	/**
	 * Add standard BSP file locations based on the given project directory.
	 * This usually has the form of an absolute path.
	 * <ul>
	 * <li>projectDir
	 * <li>projectDir/*&#47;*_sw.tcl
	 * <li>projectDir/ip/&ast;&ast;/*_sw.tcl
	 * <li>projectDir/../ip/&ast;&ast;/*_sw.tcl
	 * </ul>
	 *
	 * @param conan
	 *            Where the project directories will be added.
	 * @param projectDir
	 *            project directory
	 */
	public static void addStandardProjectBspGeneratorLibrarian(Conan conan, String projectDir) {
		if (projectDir == null || conan == null) {
			return;
		}

		projectDir = AltFile.ensureTrailingSlash(projectDir);
		conan.addPluginPath(projectDir, ConanUtilsMessages.REASON_CLASSIC_PROJECT_PLUGINS);
		conan.addPluginPath(projectDir + "*/*_sw.tcl", ConanUtilsMessages.REASON_UPGRADED_CLASSIC_PROJECT_SW_PLUGINS);
		conan.addPluginPath(projectDir + "ip/**/*_sw.tcl", ConanUtilsMessages.REASON_SINGLE_PROJECT_PLUGINS);
		conan.addPluginPath(projectDir + "../ip/**/*_sw.tcl", ConanUtilsMessages.REASON_MULTI_PROJECT_PLUGINS);

	}

	/**
	 * bspPartsOnly is unboxed below, so it must not be null.
	 */
	private static void addStandardMegacore(Conan conan, String quartusRootDir, Boolean bspPartsOnly) {
		if (conan == null || quartusRootDir == null) {
			return;
		}

		// IP_ROOTDIR and MEGACORE_ROOT are read with AltSystem.getenv directly. An empty value
		// therefore counts as set and suppresses the quartusRootDir fallback.
		String ipRoot = AltSystem.getenv(IP_ROOTDIR);

		// This is the old name, it should still be supported.
		if (ipRoot == null) {
			ipRoot = AltSystem.getenv(IP_ROOTDIR2);
		}

		if (ipRoot == null && quartusRootDir != null) {
			quartusRootDir = AltFile.ensureTrailingSlash(quartusRootDir);
			// For example, /q/quartus becomes /q/quartus/../ip/.
			ipRoot = quartusRootDir + "../ip/";
		}

		if (ipRoot != null) {
			ipRoot = AltFile.ensureTrailingSlash(ipRoot);
			final String ipRootLibraryIpx = ipRoot + "library.ipx";

			// An index file takes precedence over scanning. In BSP mode the scan is narrowed to
			// *_sw.tcl. If ipRoot is neither a file parent with library.ipx nor an existing
			// directory, nothing is added.
			if (AltFile.isExistingFile(ipRootLibraryIpx)) {
				/*
				 * The new standard entry for plugins is a library.ipx file
				 * located in the root of ip folders.
				 */
				conan.addPluginPath(ipRootLibraryIpx, ConanUtilsMessages.REASON_MEGACORE_ROOT_INDEX);
			}
			else if (AltFile.isExistingDirectory(ipRoot) && !bspPartsOnly) {
				/*
				 * If there is no index file, the contents of the megacore root
				 * directory are searched recursively.
				 */
				conan.addPluginPath(ipRoot + "**/*", ConanUtilsMessages.REASON_MEGACORE_ROOT_RECURSIVE);
			} else if (AltFile.isExistingDirectory(ipRoot) && bspPartsOnly) {
				conan.addPluginPath(ipRoot + "**/*_sw.tcl", ConanUtilsMessages.REASON_MEGACORE_ROOT_RECURSIVE);
			}
		}

	}

	/**
	 * Figures out what a particular location entry means and creates a list of
	 * absolute paths replacing that entry, but having the same semantic.
	 *
	 * @param path
	 *            a string
	 * @param bspPartsOnly
	 *            The search path points only at BSP parts
	 * @return a list of paths, possibly just the original path.
	 */
	protected static List<String> expandClassicLocationEntry(String path, Boolean bspPartsOnly) {
		// path must not be null. bspPartsOnly is unboxed and must not be null either.
		path = path.trim();
		path = AltFile.goodSlash(path);

		// Don't forget to handle the case where the incoming path is not of the correct type
		// yet (e.g. relative from the user's perspective).
		path = AltFile.getAbsolutePath(null, path);

		List<String> result = new ArrayList<String>();

		if (AltFile.isExistingDirectory(path)) {
			path = AltFile.ensureTrailingSlash(path);

			if (bspPartsOnly) {
				final String path1 = path + "*_sw.tcl";
				final String path2 = path + "*/*_sw.tcl";
				result.add(path1);
				result.add(path2);
			} else {
				final String path1 = path + "*";
				final String path2 = path + "*/class.ptf";
				result.add(path1);
				result.add(path2);
			}
		}

		else {
			result.add(path);
		}

		return result;
	}

	public static void addStandardFactoryPath(Conan conan, String quartusRootDir) {
		// TODO: This needs a much better replacement, but it is not quite the same as
		// a fully defined plugin location string (e.g. no wildcards). Can I come up with a
		// reasonable central location ("LIBRARIAN_PATH_DEFAULT_LINE_ARG") where the string could
		// be kept, and which is easier to digest?
		if (quartusRootDir == null) {
			quartusRootDir = AltSystem.getenv(QUARTUS_ROOTDIR);
		}

		if (quartusRootDir != null) {
			quartusRootDir = AltFile.ensureTrailingSlash(quartusRootDir);
			final String fPath = quartusRootDir + QUARTUS_FACTORIES_PATTERN;
			conan.addFactories(fPath, null);
		}

		// Always add jarfactory, regardless of whether it's in the plugins folder
		conan.addFactories("jarfactory", null);
	}

	// This is an approval process for 8.1 factories. List them all and classify them.
	private static enum EFactoryApproval {
		/**
		 * This factory supports on-disk files. Allow it to discover files in
		 * the Quartus plugin folder.
		 */
		DISCOVER_FILES,

		/**
		 * This factory is able to analyze components that we tell it to
		 * analyze, but it will be removed from the list of automatic catalog
		 * cards because we don't trust it to find those parts automatically.
		 * This archetype guarantees that the pieces that need it get to use it,
		 * but the variation factory won't swallow everything all the time.
		 */
		ANALYZE_ONLY,

		/**
		 * This factory is not approved for some reason. No warning.
		 */
		UNAPPROVED,

		/**
		 * This factory isn't on the list, cause a warning and don't allow it to
		 * analyze or discover anything.
		 */
		SURPRISE,
	}

	public static void addStandardFactoryPath81(final Conan conan, final IMessageLogger logger) {

		final String quartusRootdir = AltSystem.getenv(QUARTUS_ROOTDIR);
		Map<String, EFactoryApproval> approvals = new HashMap<String, EFactoryApproval>();

		// Keys are compared against FactoryInfo.getSimpleName() exactly and case-sensitively. Any
		// name missing from this table becomes SURPRISE and is removed.
		approvals.put("TclModuleFactory", EFactoryApproval.DISCOVER_FILES);
		approvals.put("EmbeddedSwTclDriverFactory", EFactoryApproval.DISCOVER_FILES);
		approvals.put("BeanElementFactory", EFactoryApproval.ANALYZE_ONLY);
		approvals.put("CuspFactory", EFactoryApproval.ANALYZE_ONLY);
		approvals.put("DSPBuilderFactory", EFactoryApproval.ANALYZE_ONLY);
		approvals.put("ImportFactory", EFactoryApproval.ANALYZE_ONLY);
		approvals.put("LegacyFactory", EFactoryApproval.DISCOVER_FILES);
		approvals.put("DDRLegacyFactory", EFactoryApproval.ANALYZE_ONLY);
		approvals.put("VariationFactory", EFactoryApproval.ANALYZE_ONLY);
		approvals.put("JarFactory", EFactoryApproval.ANALYZE_ONLY);

		// Call the standard 8.1 fallback
		addStandardFactoryPath(conan, quartusRootdir);

		// For each factory, we have to check the approval list.
		final List<FactoryInfo> fis = conan.getFactoryInfos();
		for (FactoryInfo fi : fis) {
			final String name = fi.getSimpleName();
			EFactoryApproval approval = approvals.get(name);

			if (approval == null) {
				approval = EFactoryApproval.SURPRISE;
			}

			// DISCOVER_FILES and ANALYZE_ONLY use continue, which skips the removeFactory call
			// below the switch. SURPRISE logs a warning and falls through into UNAPPROVED, whose
			// break reaches that removal.
			switch (approval) {
				case SURPRISE:
					MessageUtils.warningF(logger, conan, EMessageID.Other, ConanUtilsMessages.FACTORY_REJECTED, name);
					// Fall through to reject.
				case UNAPPROVED:
					break;
				case DISCOVER_FILES:
					fi.setDiscoverable(true);
					continue;
				case ANALYZE_ONLY:
					fi.setDiscoverable(false);
					continue;
			}

			// After this point, only reject things.
			conan.getAnalyzer().removeFactory(fi.getFactory());
		}
	}

	/**
	 * Adds the built-in SOPC Builder jars and the Quartus factories folder as
	 * plugin paths.
	 */
	private static void addStandardQuartusRelativePlugins(Conan conan, String quartusRootDir) {
		if (conan == null || quartusRootDir == null) {
			return;
		}

		// quartusRootDir is expected to end with a slash, as getEnvDir returns it.
		final String sopcModel = quartusRootDir + "sopc_builder/model/lib/";
		final String[] sopcBuilderBuiltins = { "com.torrazo.sopcmodel.jar", "com.torrazo.sopcmodel.atlantic.jar",
				"com.torrazo.sopcmodel.components.atlantic.jar", "com.torrazo.sopcmodel.components.atlantic.packetformatconverter.jar",
				"com.torrazo.sopcmodel.components.avalon.jar", "com.torrazo.nios2.jar", "com.torrazo.sopcmodel.components.custominstruction.jar",
				"com.torrazo.sopcmodel.components.c2h.jar" };

		for (String aBuiltin : sopcBuilderBuiltins) {
			String fullPath = sopcModel + aBuiltin;
			conan.addPluginPath(fullPath, ConanUtilsMessages.REASON_SOPC_BUILDER_BUILTINS);
		}

		String factoryFiles = quartusRootDir + QUARTUS_FACTORIES_LOCATION + "/*";
		conan.addPluginPath(factoryFiles, ConanUtilsMessages.REASON_QUARTUS_FACTORIES);
	}

	/**
	 * Add project-relative plugins.
	 */
	private static void addStandardProjectLocalPlugins(Conan conan, String projectDir) {
		if (projectDir == null || conan == null) {
			return;
		}

		projectDir = AltFile.ensureTrailingSlash(projectDir);
		conan.addPluginPath(projectDir, ConanUtilsMessages.REASON_CLASSIC_PROJECT_PLUGINS);
		conan.addPluginPath(projectDir + "*/class.ptf", ConanUtilsMessages.REASON_CLASSIC_PROJECT_PLUGINS);
		conan.addPluginPath(projectDir + "ip/**/*", ConanUtilsMessages.REASON_SINGLE_PROJECT_PLUGINS);
		conan.addPluginPath(projectDir + "../ip/**/*", ConanUtilsMessages.REASON_MULTI_PROJECT_PLUGINS);
		conan.addPluginPath(projectDir + "*/*_hw.tcl", ConanUtilsMessages.REASON_UPGRADED_CLASSIC_PROJECT_HW_PLUGINS);
	}

	private static void addClassicPlugins(Conan conan, String classicSearchPath, String reason, Boolean bspPartsOnly) {
		if (conan == null || classicSearchPath == null) {
			return;
		}

		// This uses a simpler splitter than PATH_SPLITTER.
		String[] bits = classicSearchPath.split("[,+]");

		for (String aPath : bits) {
			List<String> expandedPaths = expandClassicLocationEntry(aPath, bspPartsOnly);
			for (String expandedPath : expandedPaths) {
				conan.addPluginPath(expandedPath, reason);
			}
		}
	}

	private static void addNios2TestKitPlugins(Conan conan) {
		String sopcKitNios2Test = getEnvDir(SOPC_KIT_NIOS2TEST);
		if (conan == null || sopcKitNios2Test == null) {
			return;
		}

		// The reason shown for these paths is the literal "$SOPC_KIT_NIOS2TEST".
		String reason = "$" + SOPC_KIT_NIOS2TEST;
		conan.addPluginPath(sopcKitNios2Test + "components/*/class.ptf", reason);
		conan.addPluginPath(sopcKitNios2Test + "/lib/*.jar", reason);
	}

	/**
	 * Get the specified environment variable as a directory path. An empty
	 * value counts as unset.
	 *
	 * @param varName
	 *            the variable name
	 * @return the path, or null, with ensureTrailingSlash applied
	 */
	private static String getEnvDir(String varName) {
		String varValue = AltSystem.getenv(varName);

		// An empty value counts as unset, so callers can test for null alone. Set values always
		// end with a slash.
		if ("".equals(varValue)) {
			varValue = null;
		}

		if (varValue != null) {
			varValue = AltFile.ensureTrailingSlash(varValue);
		}
		return varValue;
	}

	/**
	 * Check cachedir for validity.
	 *
	 * @param possibleCachedir
	 *            a possible cachedir
	 * @return the given cachedir, or null.
	 */
	private static String cachedirOrNull(String possibleCachedir) {
		// The directory string itself goes through stringToBoolean. A value read as true is
		// returned unchanged as the path.
		final boolean hasCache = AltString.stringToBoolean(possibleCachedir);

		if (hasCache) {
			return possibleCachedir;
		}
		return null;
	}

	public static Conan createSopcPartsLibrary() {
		Conan result = Conan.create();

		SopcModelLibraryInitializer sopcLibraryInitializer = new SopcModelLibraryInitializer();
		sopcLibraryInitializer.addToLibrary(result, null);

		return result;
	}

	/**
	 * Creates and catalogs a Conan instance set up the 8.1 way.
	 * @param logger
	 *            an essential logger.
	 * @param productVersion
	 *            a product version, used in the per-user IP directory path.
	 * @param projectDirectory
	 *            the project directory.
	 * @param args
	 *            command-line style arguments.
	 */
	public static Conan createLibrarian81(IMessageLogger logger, String productVersion, String projectDirectory, String... args) {
		AltArgs altArgs = new AltArgs(args);
		String librarianVerboseArgument = altArgs.getSwitch(LIBRARIAN_VERBOSE_CMD_LINE_SWITCH);
		// Defaulting to "$" at lookup means the split below never sees null.
		String librarianFactoryPathArgument = altArgs.getSwitch(LIBRARIAN_FACTORY_PATH_CMD_LINE_SWITCH, LIBRARIAN_PATH_DEFAULT_LINE_ARG);
		String librarianPathArgument = altArgs.getSwitch(LIBRARIAN_PATH_CMD_LINE_SWITCH, LIBRARIAN_PATH_DEFAULT_LINE_ARG);
		String componentsIpx = altArgs.getSwitch(LIBRARIAN_IPX_FILE_CMD_LINE_SWITCH, null);

		projectDirectory = AltFile.ensureDirectorySlash(projectDirectory);
		String quartusRootdir = getEnvDir(QUARTUS_ROOTDIR);

		boolean librarianVerbose = AltString.stringToBoolean(librarianVerboseArgument);

		int oldAltConsoleVerbosity = 0;
		if (librarianVerbose) {
			oldAltConsoleVerbosity = AltConsole.setMessageLevel(3);
		}

		Conan conan = Conan.create();
		Analyzer analyzer = conan.getAnalyzer();

        /*
        Come up with our project variables.
        */

		// Fall back to the Quartus IP directory
		String ipGlobalDir = getEnvDir(IP_ROOTDIR);
		ipGlobalDir = AltFile.ensureTrailingSlash(ipGlobalDir);
		if (!AltFile.isExistingDirectory(ipGlobalDir)) {
			ipGlobalDir = AltFile.append(quartusRootdir, "../ip/");
		}

		// Per-user IP directory, by product version.
		String homeDir = getEnvDir("HOME");
		String ipUserDir = AltFile.append(homeDir, ".altera.quartus/ip/" + productVersion + "/");

		String ipProjectDir = AltFile.getAbsolutePath(projectDirectory);
		ipProjectDir = AltFile.ensureTrailingSlash(ipProjectDir);
		String quartusBuiltinsDir = quartusRootdir;

		// The project variables are set before any plugin path is added. addStandardIpx's fallback
		// analyzes the built-in IPX immediately, so the variables must already be in place.
		analyzer.setProjectVariable(IPX_IP_GLOBALDIR, ipGlobalDir);
		analyzer.setProjectVariable(IPX_IP_BUILTINSDIR, quartusBuiltinsDir);
		analyzer.setProjectVariable(IPX_IP_PROJECTDIR, ipProjectDir);
		analyzer.setProjectVariable(IPX_IP_USERDIR, ipUserDir);

		// Now proceed to factories.
		String[] factoryPaths = librarianFactoryPathArgument.split(PATH_SPLITTER);
		for (String aFactoryPath : factoryPaths) {
			// Each factory entry added before "$" is also screened by the approval table, because
			// addStandardFactoryPath81 checks every factory Conan holds at that moment. Entries
			// after "$" are not screened. Tokens are not trimmed here, so only an exact "$"
			// matches.
			if ("$".equals(aFactoryPath)) {
				addStandardFactoryPath81(conan, logger);
			} else {
				conan.addFactories(aFactoryPath, logger);
			}
		}

		// Add the location paths, like the .ptf path and the .ipx path.
		String[] pluginPaths = librarianPathArgument.split(PATH_SPLITTER);
		for (String aPluginPath : pluginPaths) {
			if ("$".equals(aPluginPath)) {
				addStandardIpx(conan, logger, quartusRootdir, projectDirectory, componentsIpx);
			}

			else {
				conan.addPluginPath(aPluginPath, ConanUtilsMessages.REASON_COMMAND_LINE_SWITCH);
			}
		}

		// This creator, unlike the others, starts cataloging itself. Verbosity is restored only
		// afterwards, so cataloging output stays verbose.
		conan.startCataloging(logger);

		if (librarianVerbose) {
			AltConsole.setMessageLevel(oldAltConsoleVerbosity);
		}

		return conan;
	}

}
