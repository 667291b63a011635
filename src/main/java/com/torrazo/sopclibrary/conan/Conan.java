package com.torrazo.sopclibrary.conan;

import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.librarianinterfaces.ICatalogCardFactory;
import com.torrazo.librarianinterfaces.ICatalogCardProvider;
import com.torrazo.librarianinterfaces.ICatalogListener;
import com.torrazo.librarianinterfaces.ICatalogListener.CatalogChange;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.librarianinterfaces.ITestLibrarian;
import com.torrazo.librarianinterfaces.IVersion;
import com.torrazo.sopclibrary.conan.Analyzer.FactoryInfo;
import com.torrazo.sopclibrary.conan.Analyzer.IAnalyzerResults;
import com.torrazo.sopclibrary.conan.Catalog.CardInfo;
import com.torrazo.sopclibrary.conan.legacyjarfactory.JarFactory;
import com.torrazo.sopcmodel.extensions.ICatalogCardFactory2;
import com.torrazo.sopcmodel.util.CatalogCard;
import com.torrazo.sopcmodel.util.MessageLogger;
import com.torrazo.sopcmodel.util.MessageUtils;
import com.torrazo.utilities.AltConsole;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Internal implementation of the librarian, which uses pathnames and factories
 * to find and instantiate catatlog cards.
 * 
 */
public final class Conan implements ILibrarian, ITestLibrarian {

	/**
	 * CardCollector programmatically collects things found by the analyzer. It
	 * is used in the implementation of the ILibrarian analyse() methods.
	 */
	private static class CardCollector implements IAnalyzerResults {
		/**
		 * Collects every card reported since construction or the last clear(), whether or not a
		 * catalog is attached.
		 */
		private List<CardInfo> cardInfos = new ArrayList<CardInfo>();
		private Catalog catalog;

		/**
		 * @param catalog
		 *            is a catalog to which collected cards are also added, or
		 *            null to only collect them
		 */
		public CardCollector(Catalog catalog) {
			this.catalog = catalog;
		}

		public void clear() {
			cardInfos.clear();
		}

		public List<CardInfo> getCardInfos() {
			return cardInfos;
		}

		@Override
		public void addCard(CardInfo cardInfo) {
			// The card is always collected; it goes into the catalog only when one was given.
			cardInfos.add(cardInfo);
			if (catalog != null) {
				catalog.addCatalogCard(cardInfo);
			}
		}

	}

	private IMessageLogger logger = null;

	public static class PathInfo {
		// both path and path pattern are useful, so we can tell what the real
		// origin was
		protected String pathPattern = null; // this is where fully expanded
		// path pattern goes
		String description = null; // free-form textual description
		/**
		 * Kept as the caller passed it, so reports and getProjectSearchPath() show the real origin
		 * rather than the expanded pattern.
		 */
		protected String originalPathPatthern = null; // this  was passed in to addPluginPath(), maybe w/o trailing slashes, etc.

		/**
		 * The counters below are reset by addPluginPath(PathInfo) when the path is added, and
		 * updated by addPlugins() after each search.
		 */
		protected boolean beenSearched = false; // has this path been searched
		// yet?
		protected int pluginsFound = 0; // number of plugins fround the last time
		// this path was searched
		protected double timeSpentSearching = 0.0; // amount of time spent
		// during last search 
		protected int filesChecked = 0; // number of files checked

		public boolean getBeenSearched() {
			return beenSearched;
		}

		public String getDescription() {
			return description;
		}

		public String getOriginalPathPatthern() {
			return originalPathPatthern;
		}

		public String getPathPattern() {
			return pathPattern;
		}

		public int getPluginsFound() {
			return pluginsFound;
		}

		public double getTimeSpentSearching() {
			return timeSpentSearching;
		}

		@Override
		public String toString() {
			String result = "";

			result += filesChecked + " in ";
			result += this.pathPattern ;
			result += " (from: " + this.originalPathPatthern;
			if(beenSearched) {
			result += ", because " + this.description;
			result += ", found " + this.pluginsFound;
			result += " in " + this.timeSpentSearching + "s";
			result += ")";
			} else {
				result += ", not yet searched)" ;
			}
			return result;
		}

		@Override
		public boolean equals(Object that) {
			// Equality depends only on the expanded pattern, so two entries with different origins
			// or descriptions but the same pattern are equal.
			if (!(that instanceof PathInfo))
				return false;

			String thisPattern = this.getPathPattern();
			String thatPattern = ((PathInfo) that).getPathPattern();
			if (thisPattern == null)
				return thatPattern == null;
			return thisPattern.equals(thatPattern);
		}

		/**
		 * Get the number of files checked
		 * 
		 * @return num files checked
		 */
		public int getFilesChecked() {
			return filesChecked;
		}

		/**
		 * Set the number of files checked.
		 * 
		 * @param filesChecked
		 */
		public void setFilesChecked(int filesChecked) {
			this.filesChecked = filesChecked;
		}
	};

	protected Analyzer analyzer = Analyzer.create();
	protected Catalog catalog = Catalog.create();
	private ConanPublicLibrarian publicLibrarian = new ConanPublicLibrarian();

	private List<PathInfo> searchPath = new ArrayList<PathInfo>();
	private List<String> factorySearchPath = new ArrayList<String>();

	/**
	 * Prefers the logger passed to the method, then the default logger, and finally a new
	 * MessageLogger.
	 */
	protected IMessageLogger getALogger(IMessageLogger methodLogger) {
		IMessageLogger result = methodLogger;
		if (result == null)
			result = logger;
		if (result == null)
			result = MessageLogger.create();
		return result;
	}

	private Conan() {
		// nothing to do
	}

	public static Conan create() {
		Conan result = new Conan();
		return result;
	}

	public int addFactories(String aFactoryLocationPattern,
			IMessageLogger logger) {
		// A null or empty pattern adds nothing and is not recorded in the factory search path.
		if (aFactoryLocationPattern == null
				|| aFactoryLocationPattern.length() == 0)
			return 0;
		ILibrarian publicLibrarian = this.getPublicLibrarian();

		// Matched case-insensitively, so "jarfactory" also installs the legacy factory; this
		// branch also skips the factory search path.
		if (aFactoryLocationPattern.toLowerCase().equals(
				JarFactory.class.getSimpleName().toLowerCase())) {
			// when passed the string JarFactory, we install the legacy
			// JarFactory
			ICatalogCardFactory jarFactory = new JarFactory();
			jarFactory.setLibrarian(publicLibrarian);
			// this is a legacy sopcbuilder jar file so use ".jar"
			addFactory(jarFactory, null, ".jar");
			return 1;
		}

		// Recorded before instantiation, so toString() lists the pattern even when it yields no
		// factories.
		factorySearchPath.add(aFactoryLocationPattern);

		int factoryCount = 0;

		// This reassigns the parameter, which hides the field; the default logger is left
		// unchanged.
		logger = getALogger(logger);
		List<FactoryInfo> factoryCandidates = Analyzer.instantiateFactories(
				aFactoryLocationPattern, logger);

		for (FactoryInfo fi : factoryCandidates) {
			ICatalogCardFactory factory = fi.getFactory();
			// Each factory gets the public librarian, not this one, so it cannot change the search
			// path or the catalog.
			factory.setLibrarian(publicLibrarian);
			analyzer.addFactory(fi);
			factoryCount++;
		}
		return factoryCount;
	}

	/**
	 * Get the infos of all installed factories.
	 * 
	 * @return The list of FactoryInfo records known to the analyzer.
	 */
	public List<FactoryInfo> getFactoryInfos() {
		return analyzer.getFactoryInfos();
	}

	/**
	 * Get the factory with the given name.
	 * 
	 * @param factoryName
	 *            is the factory to return
	 * @return the FactoryInfo of the named factory, or null if there is no such
	 *         factory.
	 */
	public FactoryInfo getFactoryInfo(String factoryName) {
		return analyzer.getFactoryInfo(factoryName);

	}

	public FactoryInfo getCatalogCardFactoryInfo(ICatalogCard card) {
		FactoryInfo result = null;
		CardInfo cardInfo = catalog.getCatalogCardInfo(card);
		if (cardInfo != null)
			result = cardInfo.getFactoryInfo();
		return result;
	}

	public CardInfo getCardInfo(ICatalogCard card) {
		CardInfo cardInfo = catalog.getCatalogCardInfo(card);
		return cardInfo;
	}

	public void addFactory(ICatalogCardFactory2 factory) {
		addFactory(factory, null, factory.getFileExtensions());

	}

	@Deprecated
	public void addFactory(ICatalogCardFactory factory) {
		addFactory(factory, null, new String[0]);
	}

	@Deprecated
	public void addFactory(ICatalogCardFactory factory, String origin) {
		addFactory(factory, origin, new String[0]);
	}

	/**
	 * Add a factory programmatically.
	 * 
	 * @param factory
	 *            is the factory that adds plugin cards to the catalog
	 * @param origin
	 *            is a string for debug, to show where the factory came from
	 * @param extensions
	 *            is the extensions this factory handles, like ".jar" for
	 *            factories who handle *.jar
	 */
	public synchronized void addFactory(ICatalogCardFactory factory,
			String origin, String... extensions) {
		List<String> extensionsL = Arrays.asList(extensions);
		analyzer.addFactory(factory, origin, extensionsL);
		factory.setLibrarian(this.getPublicLibrarian());
	}

	public String getCacheDirectory() {
		String result = null;
		if (analyzer != null)
			result = analyzer.getCacheDirectory();
		return result;
	}

	public void setCacheDirectory(String cacheDirectory) {
		if (analyzer != null)
			analyzer.setCacheDirectory(cacheDirectory);
	}

	protected synchronized int addPluginsInner(PathInfo pathInfo,
			IMessageLogger logger) {
		String aPluginLocationPattern = pathInfo.getPathPattern();
		IMessageLogger unNullLogger = getALogger(logger);
		// The plugin count is the net growth of the catalog during this analysis.
		int cardCountBefore = catalog.getCatalogCardCount();

		IAnalyzerResults analyzerResults = getCardAdder(pathInfo);

		int filesChecked = analyzer.analyze(aPluginLocationPattern,
				analyzerResults, unNullLogger);
		// Accumulates across searches; addPluginPath(PathInfo) does not reset it.
		pathInfo.filesChecked += filesChecked;

		int cardCountAfter = catalog.getCatalogCardCount();

		int pluginCount = cardCountAfter - cardCountBefore;
		return pluginCount;
	}

	private IAnalyzerResults getCardAdder(final PathInfo pathInfo) {
		IAnalyzerResults analyzerResults = new IAnalyzerResults() {
			@Override
			public void addCard(CardInfo cardInfo) {
				// pathInfo is null for IPX strings, so those cards get no path info.
				if (pathInfo != null)
					cardInfo.setPathInfo(pathInfo);
				catalog.addCatalogCard(cardInfo);
			}
		};
		return analyzerResults;
	}

	protected synchronized int addPlugins(PathInfo ap, IMessageLogger logger) {
		// real searching goes here
		double startMillis = System.currentTimeMillis();
		int result = this.addPluginsInner(ap, logger);
		double endMillis = System.currentTimeMillis();

		ap.pluginsFound = result;
		// Set only after the analysis returns; if it throws, the path stays unsearched and is
		// tried again later.
		ap.beenSearched = true;
		ap.timeSpentSearching = (endMillis - startMillis) / 1000.0;
		return result;
	}

	protected int addAllPlugins(IMessageLogger logger) {
		logger = getALogger(logger);
		int result = 0;
		int pathCount  = searchPath.size();
		int pathIndex = 0;
		// The progress value advances for every path, including paths already searched, so it ends
		// at pathCount.
		MessageUtils.progressRange(logger, 0, pathCount);
		for (PathInfo ap : searchPath) {
			pathIndex++;
			MessageUtils.progressValue(logger, pathIndex);
			
			if (!ap.beenSearched) {
				// This is the catalog size so far, not the count for this path.
				int pluginCount = this.catalog.getCatalogCardCount();
				MessageUtils.progressF(logger, ConanMessages.ANALYZING_DIRECTORY, pluginCount, ap.originalPathPatthern,
						ap.description);
				result += this.addPlugins(ap, logger);
			}
		}
		// Listeners are told once, with no particular card, and only when new cards were found.
		if (result > 0)
			this.catalog.fireCatalogListeners(null,
					CatalogChange.UPDATED);
		return result;
	}

	public void addPluginPath(String aPluginLocationPattern,
			String description) {
		if (aPluginLocationPattern == null)
			return;
		// An empty description is required, because addPluginPath(PathInfo) calls
		// description.length().
		if (description == null)
			description = "";

		String sanitizedPLP = aPluginLocationPattern;

		// fix silly slashes
		sanitizedPLP = AltFile.goodSlash(sanitizedPLP);

		// fix relative paths
		sanitizedPLP = AltFile.getAbsolutePath(".", sanitizedPLP);

		if (AltFile.isExistingDirectory(sanitizedPLP)) {
			sanitizedPLP = AltFile.ensureTrailingSlash(sanitizedPLP);
			sanitizedPLP = sanitizedPLP + "*";
		}

		PathInfo ap = new PathInfo();
		ap.pathPattern = sanitizedPLP;
		ap.originalPathPatthern = aPluginLocationPattern;
		ap.description = description;
		this.addPluginPath(ap);
	}

	public void addPluginPath(String aPluginLocationPattern,
			Enum<?> description) {
		String descriptionText;
		// description must not be null.
		descriptionText = description.toString();
		this.addPluginPath(aPluginLocationPattern, descriptionText);
	}

	/**
	 * Get a list of all search paths
	 * 
	 * @return list of PathInfo instances describing all search paths.
	 */
	public List<PathInfo> getPluginPaths() {
		// A new list, so callers cannot change the search path, but the PathInfo entries are
		// shared and show live counters.
		List<PathInfo> result = new ArrayList<PathInfo>();
		result.addAll(this.searchPath);
		return result;
	}

	public List<ICatalogCard> getCatalogCards(ICatalogCard criteria) {
		// Every unsearched path is searched before the query runs.
		this.addAllPlugins(null);
		List<ICatalogCard> result = this.catalog.getCatalogCards(criteria);
		return result;
	}

	public void addCatalogCard(ICatalogCard card) {
		this.catalog.addCatalogCard(card);
	}

	
	public void addItem(ICatalogCard item) {
		addCatalogCard(item);
	}
	
	public void removeCatalogCard(ICatalogCard card) {
		this.catalog.removeCatalogCard(card);
	}

	/**
	 * Internal primitive to add a search path. Better to use the string version
	 * of addPluginPath(), which deals with * and ** and ?.
	 * 
	 * @param ap
	 *            is a path to add to the search list
	 */
	private void addPluginPath(PathInfo ap) {
		ap.beenSearched = false;
		ap.timeSpentSearching = 0.0;
		ap.pluginsFound = 0;
		// Appended at the end, so it is searched after all earlier paths; duplicate patterns are
		// not filtered out.
		searchPath.add(ap);
		String msg = "adding search path ";
		msg += AltString.quote(ap.originalPathPatthern);
		msg += " as ";
		msg += AltString.quote(ap.pathPattern);
		if (ap.description.length() > 0)
			msg += " because " + ap.description;
		AltConsole.dprint(3, msg);
	}

	/**
	 * Returns the path info for the first path which has not been searched, or
	 * null if all paths have been searched.
	 * 
	 * @return the info record for the first unsearched path, or null if there
	 *         are none unsearched.
	 */
	protected PathInfo getFirstUnsearchedPath() {
		for (PathInfo ap : searchPath) {
			if (!ap.beenSearched)
				return ap;
		}
		return null;
	}

	class ConanPublicLibrarian implements ILibrarian {
		@Override
		public void setProjectSearchPath(Collection<File> path) {
			// The public librarian handed to factories and providers must not change the search
			// path or start cataloging.
			throw new IllegalAccessError();
		}

		@Override
		public Collection<File> getProjectSearchPath() {
			throw new IllegalAccessError();
		}

		@Override
		public void startCataloging(IMessageLogger logger) {
			throw new IllegalAccessError();
		}

		@Override
		public synchronized ICatalogCard findCatalogCard(Class<?> type,
				Class<?> subtype, String name, IVersion version,
				IMessageLogger logger) {
			ICatalogCard result = null;
			// Without a version, every path is searched up front; with one, paths are searched
			// lazily below.
			if (version == null) {
				addAllPlugins(logger);
			}
			// Searches one unsearched path at a time, in order, and stops at the first match; when
			// all paths are searched the result stays null.
			for (;;) {
				List<ICatalogCard> cards = Conan.this.getCatalog().getCatalogCards(
						type, subtype, name, version, null);
				if (cards.size() >= 1) {
					result = cards.get(0);
					break;
				}

				PathInfo ap = getFirstUnsearchedPath();
				if (ap == null)
					break;

				// addPlugins() marks the path searched, so the next getFirstUnsearchedPath() moves
				// on and the loop ends.
				addPlugins(ap, logger);
			}
			return result;
		}

		@Override
		public List<ICatalogCard> analyse(File file, boolean addToLibrary,
				IMessageLogger logger) {
			// catalog plugins add* plugins from outside and can't change the
			// library
			if (addToLibrary)
				throw new IllegalAccessError("plugins may not modify catalog");

			List<ICatalogCard> result = Conan.this.analyse(file, addToLibrary,
					logger);
			return result;
		}

		@Override
		public List<ICatalogCard> getCatalog(Class<?> type) {
			IMessageLogger logger = getALogger(null);
			addAllPlugins(logger);
			return catalog.getCatalogCards(type, null, null, null, null);
		}

		@Override
		public void addCatalogListener(ICatalogListener listener) {
			catalog.addCatalogListener(listener);
		}

		@Override
		public void removeCatalogListener(ICatalogListener listener) {
			catalog.removeCatalogListener(listener);
		}

		public boolean hasExtension(Class aClass) {
			return false;
		}

		public <T> T getExtension(Class<T> aClass) {
			return null;
		}
	}

	protected Analyzer getAnalyzer() {
		return analyzer;
	}

	protected Catalog getCatalog() {
		return catalog;
	}

	public ConanPublicLibrarian getPublicLibrarian() {
		return publicLibrarian;
	}

	public IMessageLogger getLogger() {
		return logger;
	}

	/**
	 * Set the default message logger returned by getLogger().
	 * 
	 * @param defaultLogger
	 */
	public void setLogger(IMessageLogger defaultLogger) {
		this.logger = defaultLogger;
	}

	/**
	 * Replaces the search path with the given files, each added through
	 * addVintageLibrarianPath(). Not recommended, because the collection is
	 * unordered.
	 */
	@Override
	public void setProjectSearchPath(Collection<File> path) {
		AltConsole.dprint(3,
						"setProjectSearchPath is not recommended, because it is unordered.");
		// Both the search path and the catalog are emptied first; a null collection leaves them
		// empty.
		searchPath.clear();
		catalog.clear();

		if (path != null) {
			for (File file : path) {
				String originalFile = file.toString(); 
				// Paths are added in the collection's iteration order, which decides search order.
				this.addVintageLibrarianPath(originalFile);
			}
		}
	}

	private static final String LIBRARY_IPX = "library.ipx";

	public void addVintageLibrarianPath(String aPath) {
		String path = aPath;
		path = AltFile.getAbsolutePath(null, path);
		// fix silly slashes
		path = AltFile.goodSlash(path);

		String pathPattern = null;

		// check for the many incarnations of librarian ipx files
		// - A directory containing library.ipx
		// - A directory containing .recurs
		// - A directory NOT containing .recurs
		// - A file exactly matching the path.
		if (AltFile.isExistingDirectory(path)) {
			// a directory: use its library.ipx, or add its contents with a
			// wild card, recursively if it contains .recurs or recurs.
            path = AltFile.ensureTrailingSlash(path);

            if(AltFile.isExistingFile(path + LIBRARY_IPX))
                pathPattern = path + LIBRARY_IPX;
            else if(AltFile.isExistingFile(path + ".recurs"))
                pathPattern = path + "**/*";
            else if(AltFile.isExistingFile(path + "recurs"))
                pathPattern = path + "**/*";
            else
    			pathPattern = path + "*";
		} else if (!path.contains("*") && !AltFile.isExistingFile(path)) {
			// no wild card and not an existing file: pretend it was meant to
			// be a directory.
			path = AltFile.ensureTrailingSlash(path);
			pathPattern = path + "*";
		} else {
			// an explicit wild card pattern or an existing file is used
			// as-is.
			pathPattern = path;
		}

		PathInfo ap = new PathInfo();
		ap.pathPattern = pathPattern;
		// Every path added this way gets the same description, whatever the caller.
		ap.description = "ILibrarian.setProjectSearchPath()";
		ap.originalPathPatthern = aPath;
		Conan.this.addPluginPath(ap);
	}

	/**
	 * Get the project search path
	 * 
	 * @return a list of the original patterns (as File objects) added to this
	 *         conan librarian, using either addPluginPath(String, String) or
	 *         addPluginPath(String, Enum) or setProjectSearchPath().
	 */
	@Override
	public Collection<File> getProjectSearchPath() {
		List<File> result = new ArrayList<File>();

		for (PathInfo pathInfo : searchPath) {
			// Returns the patterns as originally given, not the expanded ones.
			String pattern = pathInfo.originalPathPatthern;
			File file = new File(pattern);
			result.add(file);
		}

		return result;
	}

	@Override
	public synchronized void startCataloging(IMessageLogger logger) {
		addAllPlugins(logger);
		// Duplicates are pruned only after every path has been searched.
		this.getCatalog().pruneDuplicates();
	}

	@Override
	public ICatalogCard findCatalogCard(Class<?> type, Class<?> subtype,
			String name, IVersion version, IMessageLogger logger) {
		return publicLibrarian.findCatalogCard(type, subtype, name, version,
				logger);
	}

	@Override
	public List<ICatalogCard> analyse(File file, boolean addToLibrary,
			IMessageLogger logger) {
		logger = getALogger(logger);
		String filePath = AltFile.getAbsolutePath(file);

		// Without addToLibrary no catalog is given, so cards are only collected.
		Catalog catalog = (addToLibrary) ? getCatalog() : null;

		CardCollector cardCollector = new CardCollector(catalog);

		this.analyzer.analyzeOneFile(cardCollector, logger, filePath, true);

		List<CardInfo> cardInfos = cardCollector.getCardInfos();
		List<ICatalogCard> result = new ArrayList<ICatalogCard>();
		for (CardInfo cardInfo : cardInfos) {
			ICatalogCard card = cardInfo.getCard();
			// Each result is a new CatalogCard made from the found card, carrying its file path
			// and factory name.
			CatalogCard card2 = CatalogCard.create(card);
			card2.setFilePath(cardInfo.getCardFile());
			// Every collected card must have a factory info here.
			card2.setFactoryName(cardInfo.getFactoryInfo().getSimpleName());
			result.add(card2);
		}
		return result;
	}

	@Override
	public List<ICatalogCard> getCatalog(Class<?> type) {
		return publicLibrarian.getCatalog(type);
	}

	// Pass-through methods that are not in ILibrarian
	// These methods are useful, but not standard enough
	// across Librarian implementations to be in ILibrarian.

	public List<ICatalogCard> getCatalog(Class<?> type, Class<?> subtype) {
		CatalogCard criteria = CatalogCard.create();
		criteria.setType(type);
		criteria.setSubtype(subtype);
		// Goes through getCatalogCards(), so unsearched paths are searched first.
		List<ICatalogCard> result = getCatalogCards(criteria);
		return result;
	}

	public void addCatalogListener(ICatalogListener listener) {
		publicLibrarian.addCatalogListener(listener);
	}

	public void removeCatalogListener(ICatalogListener listener) {
		publicLibrarian.removeCatalogListener(listener);
	}

	public boolean hasExtension(Class aClass) {
		return publicLibrarian.hasExtension(aClass);
	}

	public <T> T getExtension(Class<T> aClass) {
		return publicLibrarian.getExtension(aClass);
	}

	@Override
	public String toString() {
		String result = "";

		result += "# factory paths\n";

		List<FactoryInfo> factoryInfos = getFactoryInfos();
		int factoryCount = factoryInfos.size();

		if (factorySearchPath != null)
			for (String factoryPath : factorySearchPath)
				result += "#     " + factoryPath + "\n";

		result += "#     (" + factoryCount + " " 
				+ AltString.plural(factoryCount, "factory", "factories") 
				+ " found)\n";

		result += "# search paths\n";
		if (searchPath != null) {
			for (PathInfo ap : searchPath) {
				int count = ap.pluginsFound;
				// Unsearched paths show "?"; "%3s" right-aligns to width 3, e.g. "[  7] ".
				String countS = "" + ((ap.beenSearched) ? count : "?");
				countS = String.format("[%3s] ", countS);

				result += "# " + countS + ap.pathPattern + " (" 
						+ ap.originalPathPatthern + " because " + ap.description + ") ";
				if (ap.beenSearched)
					result += ap.pluginsFound + " found in "
							+ ap.timeSpentSearching + "s";
				result += "\n";
			}
		}

		if (catalog != null)
			result += "#  catalog: " + catalog.getCatalogCardCount() + "\n";

		return result;
	}

	public void addFactory(File factoryJar, IMessageLogger logger) {
		String factoryLocation = factoryJar.getAbsolutePath();
		addFactories(factoryLocation, logger);
		
	}

	public void addFactory(ICatalogCardFactory factory,
			Collection<String> extensions, IMessageLogger logger) {
		// The extensions are copied into a new list.
		analyzer.addFactory(factory, null, new ArrayList<String>(extensions));
		factory.setLibrarian(this.getPublicLibrarian());
	}

	/**
	 * Remove a factory from the analyzer.
	 * 
	 * @param factory
	 */
	public void removeFactory(ICatalogCardFactory factory) {
		analyzer.removeFactory(factory);
	}

	/**
	 * Controls a behavior in how the analyzer scans directory trees.
	 * 
	 * @param descendAdjacentDirectories
	 */
	public void setDescendAdjacentDirectories(boolean descendAdjacentDirectories) {
		analyzer.setDescendAdjacentDirectories(descendAdjacentDirectories);
	}

	public void setFindWildcardIpx(boolean findWildcardIpx) {
		analyzer.setFindWildcardIpx(findWildcardIpx);
	}

	public void setProjectVariable(String key, String value) {
		analyzer.setProjectVariable(key, value);
	}

	private static class ConanTLAdder implements ICatalogCardProvider.Adder {
		private Conan conan;

		public ConanTLAdder(Conan conan) {
			this.conan = conan;
		}

		public void add(ICatalogCard card, String cookie) {
			// Cards from providers go straight into the catalog, without path info.
			conan.addCatalogCard(card);
		}
	}

	/**
	 * Registers a card provider; the cards it supplies are added to the
	 * catalog through a ConanTLAdder.
	 * 
	 * @see ConanTLAdder
	 * @param cardProvider
	 *            is the card provider to add
	 */
	public void addCatalogCardProvider(ICatalogCardProvider cardProvider) {
		ICatalogCardProvider.Adder myAdder = new ConanTLAdder(this);
		// The librarian is set before initialise() so the provider can use it while adding cards.
		cardProvider.setLibrarian(this.getPublicLibrarian());
		cardProvider.initialise(myAdder);
	}

	/**
	 * Remove a catalog card provider. Does nothing.
	 * 
	 * @param cardProvider
	 * @deprecated
	 */
	@Deprecated
	public void removeCatalogCardProvider(ICatalogCardProvider cardProvider) {
		// none.
	}

	/**
	 * Does nothing.
	 * 
	 * @param fQuartusRootDir
	 * @throws FileNotFoundException
	 * @throws IllegalArgumentException
	 * @deprecated
	 */
	@Deprecated
	public void setQuartusRootDir(File fQuartusRootDir)
			throws FileNotFoundException, IllegalArgumentException {
		// nothing to do.
	}

	public void analyzeIpxString(String baseDirectory,
			                     String ipxString, 
			                     IMessageLogger logger) {
		// Cards from an IPX string are added to the catalog without path info.
		IAnalyzerResults results = getCardAdder(null);
		analyzer.analyzeIpxFile(baseDirectory, ipxString, results, logger);
	}
}
