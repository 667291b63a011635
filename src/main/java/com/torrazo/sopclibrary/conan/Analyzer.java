package com.torrazo.sopclibrary.conan;

import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.librarianinterfaces.ICatalogCardFactory;
import com.torrazo.sopclibrary.conan.Catalog.CardInfo;
import com.torrazo.sopclibrary.conan.legacyjarfactory.EntityClassLoader;
import com.torrazo.sopcmodel.util.CatalogCard;
import com.torrazo.sopcmodel.util.Message;
import com.torrazo.sopcmodel.util.MessageUtils;
import com.torrazo.utilities.AltConsole;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltFileTraverser;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.AltSystem;
import com.torrazo.utilities.Utilities;
import com.torrazo.utilities.altNode.AltNode;
import com.torrazo.utilities.altNode.AltNodeException;
import com.torrazo.utilities.altNode.AltNodeXML;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * This class implements the job of looking through a space of files
 * and putting them into a Catalog.
 * <p>
 * The analysis steps depend on what plugin factories are available.
 * <p>
 * For tidiness, we retain all the information about the factories we know,
 * not just the instances but also where we got them.
 * <p>
 * We can handle caching at this level.
 * When a factory is invoked on one file (or directory),
 * the cards so found can be cached back into another directory.
 * Thus, a later analysis step with the same factory on the same file
 * can reuse the cached cards instead of instantiating them.
 */
public class Analyzer {
    /**
     * Create an analyzer with no factories in it:
     * you really want some, use {@link #addFactory(ICatalogCardFactory, String, List)}
     * or {@link #instantiateFactories(String, IMessageLogger)}
     *
     * @return a new Analyzer, with no factories
     */
    public static Analyzer create() {
        return new Analyzer();
    }

    private Analyzer() {
    }

    /**
     * Receives each card as it is found, whether from an .ipx or from a factory.
     */
    protected interface IAnalyzerResults {
        public void addCard(CardInfo ci);
    }

    /**
     * Add a factory to the set we know,
     * unless a factory of the same class is already known.
     *
     * @param factory
     * @param path       where the factory came from
     * @param extensions the file suffixes the factory handles
     * @return the new factory info
     */
    public FactoryInfo addFactory(ICatalogCardFactory factory, String path, List<String> extensions) {
        FactoryInfo fi = new FactoryInfo();
        fi.factory = factory;
        fi.path = path;
        fi.extensions = extensions;
        // The returned info is not registered if a factory of the same class is already known.
        addFactory(fi);
        return fi;
    }

    protected void addFactory(FactoryInfo factoryInfo) {
        ICatalogCardFactory factory = factoryInfo.getFactory();
        if (factory != null) {
            // does it conflict with an extant one?
            String fName = factory.getClass().getName();
            // Duplicates are judged by the factory's class name, so a second instance of a known
            // class is dropped. A null factory is never added.
            FactoryInfo alreadyHere = getFactoryInfo(fName);
            if (alreadyHere == null) {
                factoryInfos.add(factoryInfo);
            }
        }
    }

    /**
     * Remove a factory from the set we know.
     *
     * @param factory
     */
    public void removeFactory(ICatalogCardFactory factory) {
        FactoryInfo removeMe = null;
        for (FactoryInfo fi : factoryInfos) {
            // Factories match by identity. If the same instance appears more than once, only the
            // last entry is removed.
            if (fi.factory == factory)
                removeMe = fi;
        }
        if (removeMe != null) {
            factoryInfos.remove(removeMe);
        }
    }

    /**
     * Obtain a copy of the factories we currently know about.
     *
     * @return
     */
    public List<FactoryInfo> getFactoryInfos() {
        // Callers may change the returned list without affecting the known factories.
        List<FactoryInfo> result = new ArrayList<FactoryInfo>();
        result.addAll(factoryInfos);
        return result;
    }

    /**
     * A counter that the anonymous directory gatherer can update.
     */
    static class MutableInteger {
        /**
         * The counter lives in an object so the anonymous gatherer can update it; a captured local
         * would have to be final.
         */
        public Integer value = 0;
    }

    /**
     * Search the given path; each file found is tried as an .ipx index
     * and with each known factory, and the cards found are handed
     * to analyzerResults.
     *
     * @param searchPath     the path to search
     * @param analyzerResults who-ya-gonna-call, we'll tell them what we found
     *
     * @return # of files examined
     */
    public synchronized int analyze(
            String searchPath,
            IAnalyzerResults analyzerResults,
            IMessageLogger logger
    ) {
        // reset state about path sources for this cycle
        pathsChecked = new ArrayList<String>();
        // analyzeInner is reentered from do1PathNode during this call. Being synchronized on the
        // same object, the nested calls do not block, and they all see this pathsChecked list.
        int result = analyzeInner(searchPath, analyzerResults, logger);
        return result;
    }

    private synchronized int analyzeInner(
            String searchPath,
            IAnalyzerResults analyzerResults,
            IMessageLogger logger
    ) {
        searchPath = AltFile.getAbsolutePath(null, searchPath);
        searchPath = AltFile.getCanonicalPath(searchPath);
        // Paths are compared only after being made absolute and canonical, so two spellings of one
        // directory count as the same. The list is shared with the searches started by .ipx path
        // nodes, which stops two index files that name each other's directories from looping. The
        // warning names the most recently checked path as the one that led here.
        if (pathsChecked.contains(searchPath)) {
            String recent = pathsChecked.get(pathsChecked.size() - 1);
            MessageUtils.warningF(logger, null, EMessageID.Other,
                                  ConanMessages.PATH_DUPLICATE, recent, searchPath);
            return 0;
        }
        pathsChecked.add(searchPath);
        final MutableInteger fileCount = new MutableInteger();
        // can an ipx even be here?
        final boolean canBeIpx =
                findWildcardIpx ||
                        (
                                searchPath != null &&
                                        searchPath.toLowerCase().endsWith(".ipx")
                        );
        AltFileTraverser.ITraverserGatherer gatherer =
                new AltFileTraverser.ITraverserGatherer() {
                    public boolean oneDirectory(List<String> files,
                                                List<String> subdirectories) {
                        // we will try it as an .ipx, then try it with the factories
                        int count = 0;
                        for (String filePath : files) {
                            // Every entry handed in is counted, including directory entries ending
                            // in "/".
                            fileCount.value++;
                            boolean isDirectory = filePath.endsWith("/");
                            if (isDirectory) {
                                continue;
                            }
                            // With findWildcardIpx off, a file is tried as an index only when the
                            // search path itself ends in ".ipx". A file read as an .ipx counts as
                            // one find and is not handed to the factories. Any other file falls
                            // through to them, since analyzeIpxFile returns false for it.
                            if (canBeIpx) {
                                boolean foundIndexFile = analyzeIpxFile(filePath, null,
                                                                        analyzerResults,
                                                                        logger);
                                if (foundIndexFile) {
                                    count++;
                                    continue;
                                }
                            }
                            count += analyzeOneFile(analyzerResults, logger, filePath, false);
                        }
                        // descend only if nothing was found here, unless asked to anyway
                        boolean continueDescent = false;
                        continueDescent |= (count == 0);
                        continueDescent |= descendAdjacentDirectories;
                        return continueDescent;
                    }
                };
        double t1 = System.currentTimeMillis();
        AltFileTraverser.searchDirectory(searchPath, gatherer);
        double t2 = System.currentTimeMillis();
        // Milliseconds become seconds; for example, 2500 ms gives 2.5.
        double t = (t2 - t1) / 1000.0;
        int result = fileCount.value;
        MessageUtils.infoF(logger, null, EMessageID.Other,
                           ConanMessages.ANALYZED_SEARCH_PATH,
                           searchPath, result, t);
        return result;
    }

    /**
     * We use this internally and for testing,
     * to allow a string-based test case.
     * You want other cases, just go through the top-level analyze(), que será será.
     *
     * @param fileContents
     * @param analyzerResults
     * @param logger
     */
    public void analyzeIpxString(String fileContents,
                                 IAnalyzerResults analyzerResults,
                                 IMessageLogger logger) {
        analyzeIpxFile("(built-in)", fileContents, analyzerResults, logger);
    }

    /**
     * If you say you're giving us a filename,
     * we'll figure out what's in it.
     * If you say you've got real contents,
     * we'll just go with those.
     *
     * @param file
     * @param fileContents
     * @param analyzerResults
     * @param logger
     *
     * @return whether an .ipx was read
     */
    boolean analyzeIpxFile(String file, String fileContents,
                           IAnalyzerResults analyzerResults,
                           IMessageLogger logger) {
        double t1 = System.currentTimeMillis();
        boolean didIpxFile = false;
        AltNode ipx = null;
        // Given contents take precedence over the file name, which is then used only in messages
        // and to resolve relative paths. A file is read only when useLibraryIpx is set and its
        // name ends with ".ipx". This suffix test is case-sensitive, unlike the canBeIpx test on
        // the search path.
        if (fileContents != null) {
            try {
                ipx = AltNodeXML.xmlFromString(fileContents);
            } catch (Throwable t) {
                logIpxException(file, logger, t);
                ipx = null;
                file = null;
            }
        } else if (file != null && useLibraryIpx && file.endsWith(".ipx")) {
            try {
                ipx = AltNodeXML.xmlFromFileOrURL(file);
            } catch (AltNodeException e) {
                logIpxException(file, logger, e);
                ipx = null;
            }
        }
        if (ipx != null) {
            // Relative file and path attributes in the index resolve against the directory holding
            // the .ipx.
            String dirpath = AltFile.getDirectory(file);
            MessageUtils.infoF(logger, null, EMessageID.Other,
                               ConanMessages.ANALYZING_IPX,
                               file);
            int componentsIndexed = 0;
            int pathsIndexed = 0;
            // Children of any other kind are ignored. Nodes are handled in document order, so a
            // path node is searched before any later component nodes are added.
            for (AltNode childA : ipx.getChildren()) {
                String childKind = childA.getKey();
                if ("index".equals(childKind)) {
                    do1IndexNode(analyzerResults, logger, dirpath, childA);
                } else if ("component".equals(childKind) || "plugin".equals(childKind)) {
                    boolean gotComponent = do1ComponentNode(analyzerResults, logger,
                                                            dirpath, childA);
                    if (gotComponent) {
                        componentsIndexed++;
                    }
                } else if ("path".equals(childKind)) {
                    boolean gotPath = do1PathNode(analyzerResults, logger,
                                                  dirpath, childA);
                    if (gotPath) {
                        pathsIndexed++;
                    }
                } else if ("message".equals(childKind)) {
                    do1MessageNode(childA, file, logger);
                }
            }
            double t2 = System.currentTimeMillis();
            double ipxAnalysisTime = (t2 - t1) / 1000.0;
            MessageUtils.infoF(logger, null, EMessageID.Other,
                               ConanMessages.ANALYZED_IPX,
                               file, componentsIndexed, pathsIndexed, ipxAnalysisTime);
            // Any .ipx that parsed counts as read, even with no recognised children, so callers do
            // not also pass it to the factories.
            didIpxFile = true;
        }
        return didIpxFile;
    }

    /**
     * Nothing happens without a logger. A missing or unrecognised level falls back to Info. If
     * several text children exist, the last one wins, and a message with no text is dropped.
     */
    private void do1MessageNode(AltNode messageNode, String ipxFile, IMessageLogger logger) {
        if (logger == null)
            return;
        String text = null;
        String levelS = messageNode.getValue("level");
        EMessageLevel level = Utilities.valueOf(EMessageLevel.class, levelS);
        if (level==null)
            level = EMessageLevel.Info;
        for (AltNode child : messageNode.getChildren()) {
            // text children carry the message text
            if (child.getKind() == AltNode.KIND_TEXT) {
                text = child.getValue();
            }
        }
        if (text==null)
            return;
        // Variables in the message text expand just as in file paths.
        text = doVars(text);
        Message m = MessageUtils.messageF(this, EMessageID.Other, ConanMessages.IPX_MESSAGE,level, ipxFile, text);
        logger.receiveMessage(m);
    }

    private static void logIpxException(String file, IMessageLogger logger, Throwable e) {
        String complaint = e.toString();
        MessageUtils.errorF(logger, null, EMessageID.Other, ConanMessages.BAD_IPX, file, complaint);
    }

    private void do1IndexNode(IAnalyzerResults analyzerResults,
                              IMessageLogger logger,
                              String dirpath,
                              AltNode indexA) {
        // A node without a file attribute is ignored.
        String aCardFile = indexA.getValue("file");
        if (aCardFile != null) {
            aCardFile = doVars(aCardFile);
            aCardFile = AltFile.append(dirpath, aCardFile);
            // A nested index file is tried as an .ipx first and given to the factories only if
            // that fails. Nested index files are not entered in pathsChecked.
            boolean nestedIpxFile = analyzeIpxFile(aCardFile, null,
                                                   analyzerResults, logger);
            if (!nestedIpxFile) {
                this.analyzeOneFile(analyzerResults, logger, aCardFile, false);
            }
        }
    }

    private boolean do1ComponentNode(IAnalyzerResults analyzerResults, IMessageLogger logger, String dirpath, AltNode indexA) {
        CardInfo ci = ipxNodeToCardInfo(logger, dirpath, indexA);
        // Every component or plugin node yields a card, so this always reports success.
        analyzerResults.addCard(ci);
        return true;
    }

    /**
     * Given a component or plugin node from an .ipx,
     * build the card info it describes.
     *
     * @param logger
     * @param dirpath the directory of the .ipx file
     * @param ipxA
     *
     * @return
     */
    protected CardInfo ipxNodeToCardInfo(IMessageLogger logger, String dirpath, AltNode ipxA) {
        String cardFile = ipxA.getValue("file");
        cardFile = doVars(cardFile);
        cardFile = AltFile.getAbsolutePath(dirpath, cardFile);
        // Component nodes are stamped as module element classes on the node itself before
        // conversion. Plugin nodes keep whatever type and subtype they carry.
        if ("component".equals(ipxA.getKey())) {
            ipxA.setValue("type", IElementClass.class.getName());
            ipxA.setValue("subtype", IModule.class.getName());
        }
        String factoryName = ipxA.getValue("factory");
        // The factory attribute may give a full or a simple class name. An absent or unknown name
        // gives a null factory info.
        FactoryInfo fi = getFactoryInfo(factoryName);
        CardInfo ci = CacheUtils.cardNodeToCardInfo(ipxA, cardFile, fi, logger, null, null);
        // resolve each source file of the card relative to the card file
        CatalogCard card = (CatalogCard) ci.getCard();
        Collection<File> sourceFiles = card.getSourceFiles();
        List<String> fixedUpSourceFiles = new ArrayList<String>();
        for (File sourceFile : sourceFiles) {
            String s = sourceFile.getPath();
            s = doVars(s);
            // Source files resolve relative to the card file, not the .ipx directory.
            s = AltFile.getAbsolutePath(cardFile, s);
            fixedUpSourceFiles.add(s);
        }
        card.setSourceFiles(fixedUpSourceFiles);
        return ci;
    }

    private boolean do1PathNode(IAnalyzerResults analyzerResults,
                                IMessageLogger logger, String dirpath, AltNode pathA) {
        String path = pathA.getValue("path");
        // Without a path attribute the node is not counted as a path.
        if (path == null) {
            return false;
        }
        path = doVars(path);
        // we know paths are comma-delimited
        String[] searchPaths = path.split("[,]");
        // Blank pieces are skipped, so "a, ,b" searches only "a" and "b". Each piece resolves
        // against the .ipx directory. A piece already searched in this analyze() call is skipped
        // with a warning.
        for (String aSearchPath : searchPaths) {
            aSearchPath = aSearchPath.trim();
            if (aSearchPath.length() == 0)
                continue;
            // make it relative to this index file,
            // and try it
            aSearchPath = AltFile.getAbsolutePath(dirpath, aSearchPath);
            // The file count returned by the nested search is not added to the caller's count.
            analyzeInner(aSearchPath, analyzerResults, logger);
        }
        return true;
    }

    /**
     * Do a recursive string match
     * for how the file pathnames in ipx or path elements
     * can hold values like $MY_VAR, ${MY_VAR}, $$MY_VAR or $${MY_VAR}
     *
     * @param s
     *
     * @return an expanded string.
     */
    protected String doVars(String s) {
        // Only the bare $NAME or $$NAME form is tried here. The ${NAME} form is looked for only
        // when no bare form exists anywhere in the string. The lazy first group makes this match
        // the leftmost variable, and the recursive calls below expand the text on either side. For
        // example, "$$ROOT/lib/${HOME}" splits into "", "$$ROOT", "ROOT" and "/lib/${HOME}", and
        // the tail is then expanded through the brace pattern.
        String aPattern = "^(.*?)(\\$\\$?([a-zA-Z0-9_]+))(.*?)$";
        String[] parts = AltString.match(s, aPattern);
        if (parts == null) {
            // maybe the form was '${...}'?
            aPattern = "^(.*?)(\\$\\$?\\{([a-zA-Z0-9_]+)\\})(.*?)$";
            parts = AltString.match(s, aPattern);
        }
        if (parts != null) {
            String before = parts[1];
            String middleUnchanged = parts[2];
            String aVar = parts[3];
            String after = parts[4];
            String middle = middleUnchanged;
            String aVarValue = null;
            // $$ names a project variable, a single $ an environment variable;
            // unknown variables are left as written
            if (middleUnchanged.charAt(1) == '$') {
                // two dollars, a project variable
                aVarValue = this.projectVariables.get(aVar);
            } else {
                // A single dollar reads the environment. The brace form with one dollar also lands
                // here, because its second character is '{', not '$'.
                aVarValue = AltSystem.getenv(aVar);
            }
            if (aVarValue != null) {
                middle = aVarValue;
            }
            before = doVars(before);
            after = doVars(after);
            // The substituted value is not expanded again, so a value holding "$X" is kept as
            // written. An unknown variable keeps its original text, so "$X/lib" with X unset stays
            // "$X/lib". Both halves are strictly shorter than the input, so the recursion ends.
            s = before + middle + after;
        }
        return s;
    }

    /**
     * accepts a project variable for use in $$VARNAME or $${VARNAME} expansions
     *
     * @param key
     * @param value
     */
    public void setProjectVariable(String key, String value) {
        this.projectVariables.put(key, value);
    }

    /**
     * returns a value for whatever might be a project variable,
     * so, of course, this could return 'null'
     * @param key
     * @return
     */
    public String getProjectVariable(String key) {
        return this.projectVariables.get(key);
    }

    /**
     * Run each known factory whose extensions match the file on it.
     * Factories that aren't discoverable are skipped unless allDiscoverable is set.
     * If a cache directory is set, cached cards are used where present,
     * and freshly found cards are written to the cache.
     *
     * @param analyzerResults
     * @param logger
     * @param filePath
     * @param allDiscoverable also use factories that aren't discoverable (e.g. testing)
     *
     * @return # of plugins found by the factories (cached cards aren't counted)
     */
    public synchronized int analyzeOneFile(
            IAnalyzerResults analyzerResults,
            IMessageLogger logger, String filePath,
            boolean allDiscoverable) {
        boolean doingCaching = (cacheDirectory != null);
        filePath = AltFile.getAbsolutePath(null, filePath);
        int result = 0;
        AltConsole.dprint(5, "examining " + filePath);
        // short form of the path for progress messages: parent directory name and file name
        String partialPath = AltFile.getName(AltFile.getParent(filePath));
        // For example, "/lib/ip/uart/uart.v" gives "uart/uart.v".
        partialPath = partialPath + "/" + AltFile.getName(filePath);
        for (FactoryInfo fi : factoryInfos) {
            // Non-discoverable factories run only when allDiscoverable is set.
            if (!fi.isDiscoverable() && !allDiscoverable) {
                continue;
            }
            ICatalogCardFactory f = fi.factory;
            List<String> extensions = fi.getExtensions();
            boolean handlesFile = false;
            String filePathLower = filePath.toLowerCase();
            for (String extension : extensions) {
                extension = extension.toLowerCase();
                // Suffixes match case-insensitively, so ".SV" in the manifest matches "top.sv". A
                // factory with an empty extension list never matches, while one whose list holds
                // "" matches every file.
                handlesFile |= filePathLower.endsWith(extension);
            }
            if (handlesFile) {
                if (doingCaching) {
                    List<CardInfo> cardInfos = CacheUtils.analyseFileFromCache(cacheDirectory, filePath, fi, logger);
                    // On a cache hit the cached cards are passed on and the factory is not run.
                    // These cards are not counted in the result.
                    if (cardInfos != null) {
                        for (CardInfo cardInfo : cardInfos) {
                            analyzerResults.addCard(cardInfo);
                        }
                        continue;
                    }
                }
                MessageUtils.progressF(logger, ConanMessages.ANALYZING_FILE, partialPath);
                Collection<ICatalogCard> cards = null;
                File file = new File(filePath);
                double t1 = System.currentTimeMillis();
                try {
                    cards = f.analyseFile(file, logger);
                } catch (Throwable t) {
                    String factoryOrigin = fi.path;
                    MessageUtils.errorF(logger, null, EMessageID.ValidationRelated,
                                        ConanMessages.FACTORY_ERROR,
                                        factoryOrigin, filePath, t.toString());
                    // fall out with 'cards' as null
                }
                double t2 = System.currentTimeMillis();
                double cardsAnalysisTime = (t2 - t1) / 1000.0;
                double cardAnalysisTime = 0;
                fi.analysisTime += cardsAnalysisTime;
                // A factory that threw or returned null is treated as having found no cards, so
                // the timing and cache write below still happen.
                if (cards == null) {
                    cards = Collections.emptyList();
                }
                List<CardInfo> cardInfos = new ArrayList<CardInfo>();
                int cardCount = cards.size();
                // pluginsFound counts every card returned, including null and skipped ones. The
                // result counts only the cards passed on.
                fi.pluginsFound += cardCount;
                // Each card gets an equal share of the file's time; for example, 0.6 s over 3
                // cards gives 0.2 s each. With no cards the share stays 0 rather than becoming
                // 0/0.
                if (cardCount > 0) {
                    cardAnalysisTime = cardsAnalysisTime / cardCount;
                }
                for (ICatalogCard card : cards) {
                    try {
                        if (card == null) {
                            continue;
                        }
                        Class<?> cardType = card.getType();
                        if (cardType == null) {
                            continue;
                        }
                        // A card whose type name contains "null" in any letter case is dropped, as
                        // are null cards and cards without a type.
                        if (cardType.getName().toLowerCase().contains("null")) {
                            AltConsole.dprint(5, " skipped null card " + card.getName());
                            continue;
                        }
                        AltConsole.dprint(5, " found " + card.getName());
                        CardInfo cardInfo = CardInfo.create();
                        cardInfo.setCard(card);
                        cardInfo.setCardFile(filePath);
                        cardInfo.setFactory(fi);
                        // this card's share of the file's analysis time
                        cardInfo.setAnalysisTime(cardAnalysisTime);
                        cardInfo.setLoaded(true);
                        cardInfos.add(cardInfo);
                        analyzerResults.addCard(cardInfo);
                        // A failure on one card drops only that card, and the rest are still
                        // processed.
                        result++;
                    } catch (Throwable t) {
                        // nothing - just don't add this card.
                    }
                }
                if (doingCaching) {
                    // The cache is written even when the list of cards is empty.
                    CacheUtils.writeCacheFile(cacheDirectory, filePath, fi, cardInfos, logger);
                }
            }
        }
        return result;
    }

    /**
     * There might be a jar listing a manifest that includes the magic
     * 'EntityLoader' main attribute; we will spot that
     * and return it to the caller
     *
     * @param factoryJarOrDir a jar (or dir) that might be desired,
     *
     * @return whether the jar asks for an EntityClassLoader
     */
    private static boolean factoryJarWantsEntityClassLoader(File factoryJarOrDir) {
        if (factoryJarOrDir != null && factoryJarOrDir.exists()) {
            Manifest mf = AltFile.getManifest(factoryJarOrDir);
            if (mf == null)
                return false;
            Attributes mainAttributes = mf.getMainAttributes();
            String wantEntityLoaderS = mainAttributes.getValue(ENTITY_LOADER);
            // Without a manifest or the EntityLoader main attribute, the answer is false.
            boolean wantEntityLoader = AltString.stringToBoolean(wantEntityLoaderS);
            return wantEntityLoader;
        }
        return false;
    }

    /**
     * Examine the given jar's manifest,
     * decide which entries are interesting,
     * and populate the result with 'factory class name' = extensions
     *
     * @param factoryJarOrDir
     *
     * @return
     */
    private static Map<String, String[]> examineFactoryJar(File factoryJarOrDir) {
        Map<String, String[]> result = new HashMap<String, String[]>();
        // for each name-group within the manifest attributes, listed,
        // see if it's got a true-ish value of our 'is a factory' marker
        // if so, get the factory's classname and its extensions list
        if (factoryJarOrDir != null && factoryJarOrDir.exists()) {
            Manifest mf = AltFile.getManifest(factoryJarOrDir);
            if (mf == null)
                return result;
            Map<String, Attributes> map = mf.getEntries();
            for (Map.Entry<String, Attributes> entry : map.entrySet()) {
                // Each named manifest section whose ICatalogCardFactory attribute reads as true is
                // taken as a factory, with the section name as its class name.
                String factoryClassName = entry.getKey();
                Attributes attrs = entry.getValue();
                String factoryAttributeS = attrs.getValue(ICATALOG_CARD_FACTORY);
                boolean isFactory = AltString.stringToBoolean(factoryAttributeS);
                if (isFactory) {
                    // factory, yes.
                    // we count a factory with no extensions,
                    // as one that is "always called" for every file
                    String extensions = attrs.getValue(EXTENSIONS);
                    if (extensions == null)
                        extensions = "";

                    // Entries are split on commas with any surrounding spaces, so " .v , .sv "
                    // gives ".v" and ".sv". A missing or empty Extensions value gives a
                    // one-element array holding "". That entry matches every file in
                    // analyzeOneFile, because every path ends with the empty string.
                    String[] szExtensions = extensions.trim().split("\\s*,\\s*");
                    result.put(factoryClassName, szExtensions);
                }
            }
            return result;
        }
        return result;
    }

    /**
     * Given a path to search, find and instantiate factories.
     * <p>
     * We examine jars and jar-like directories
     * whose manifest marks entries as 'ICatalogCardFactory';
     * a META-INF/MANIFEST.MF match stands for the directory holding it.
     * Each factory's manifest entry lists the file extensions it wants to see.
     *
     * @param factoryPathPattern another search path (or paths, w/wildcards)
     * @param logger
     *
     * @return the factory infos found
     */
    public static List<FactoryInfo> instantiateFactories(String factoryPathPattern, IMessageLogger logger) {
        List<FactoryInfo> result = new Vector<FactoryInfo>();
        // find each jar,
        List<String> factoryJarPathCandidates =
                AltFileTraverser.searchDirectory(factoryPathPattern);
        for (String aFactoryJarPath : factoryJarPathCandidates) {
            if (aFactoryJarPath.endsWith("MANIFEST.MF")) {
                // a manifest file: use the directory two levels up
                String metaMfDir = AltFile.getParent(aFactoryJarPath);
                // A manifest path stands for the directory two levels up. For example,
                // "x/classes/META-INF/MANIFEST.MF" becomes "x/classes/", which is then examined and
                // loaded as a directory.
                String classesDir = AltFile.getParent(metaMfDir);
                aFactoryJarPath = classesDir;
            }
            File file = new File(aFactoryJarPath);
            Map<String, String[]> factoriesAndExtensions = examineFactoryJar(file);
            // Candidates without factory entries get no class loader.
            if (factoriesAndExtensions.size() > 0) {
                // only look for a loader
                // if we found one or more factories
                boolean wantEntityLoader = factoryJarWantsEntityClassLoader(file);
                ClassLoader loader;
                if (wantEntityLoader) {
                    loader = EntityClassLoader.create(file);
                } else {
                    loader = null;
                    try {
                        String aFactoryJarFileUrl = "file:" + aFactoryJarPath;
                        URL url = new URL(aFactoryJarFileUrl);
                        URL[] urls = { url };
                        // The new loader delegates to the one that loaded Analyzer, so a loaded
                        // factory sees the same ICatalogCardFactory type and the cast below
                        // succeeds. All factories of one jar share this loader.
                        loader = new URLClassLoader(urls, Analyzer.class.getClassLoader());
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
                for (Map.Entry<String, String[]> entry : factoriesAndExtensions.entrySet()) {
                    String factoryClass = entry.getKey();
                    String[] extensions = entry.getValue();
                    try {
                        Class<?> c = loader.loadClass(factoryClass);
                        // Each factory class needs a public no-argument constructor.
                        ICatalogCardFactory ccf = (ICatalogCardFactory) c.newInstance();
                        FactoryInfo fi = new FactoryInfo();
                        fi.factory = ccf;
                        fi.path = aFactoryJarPath;
                        fi.pathPattern = factoryPathPattern;
                        fi.extensions = Arrays.asList(extensions);
                        result.add(fi);
                    } catch (Throwable t) {
                        // A factory that fails to load is reported and skipped, and the others in
                        // the jar are still tried.
                        AltConsole.dprint(3, "Could not load factory " + factoryClass + ", " + t.getMessage());
                        MessageUtils.warningF(logger, null, EMessageID.Other,
                                              ConanMessages.LOADING_ERROR,
                                              factoryClass, t.toString() + t.getMessage() + "\n" + Arrays.toString(t.getStackTrace()));
                    }
                }
            }
        }
        // The factories found are only returned; callers register them through addFactory.
        return result;
    }


    /**
     * top level index files may come from whatever we might find at the library path level.
     * as these may contain local filenames, just what we might want when hunting through filesystems
     * for stuff that resembles a library, we need to be able to turn this off.
     *
     * @return whether we can use library ipx files.
     */
    public boolean getUseLibraryIpx() {
        return useLibraryIpx;
    }

    public void setUseLibraryIpx(boolean useLibraryIpx) {
        this.useLibraryIpx = useLibraryIpx;
    }

    /**
     * Lists the known factories, with where they came from and their extensions.
     * @return
     */
    @Override
    public String toString() {
        String result = "";
        int fCount = 0;
        if (factoryInfos != null)
            fCount = factoryInfos.size();
        result = result + "factories: " + fCount + "\n";
        if (fCount > 0) {
            for (FactoryInfo fi : factoryInfos) {
                ICatalogCardFactory f = fi.factory;
                String extensionsS = AltString.join(fi.getExtensions(), " ");
                String fPath = fi.path;
                String fName = f.getClass().getName();
                result = result + fName + "@" + fPath + " {" + extensionsS + "}\n";
            }
        }
        return result;
    }

    private boolean useLibraryIpx = true;
    private boolean findWildcardIpx = true;


    /**
     * Whether to keep descending into the subdirectories
     * of a directory in which plugins were found.
     */
    boolean descendAdjacentDirectories = false;

    private String cacheDirectory = null;


    /**
     * The factories we know about.
     */
    private List<FactoryInfo> factoryInfos = new ArrayList<FactoryInfo>();

    /**
     * The paths already searched during one analyze() call,
     * so that each is searched only once.
     */
    private List<String> pathsChecked = new ArrayList<String>();
    /**
     * Values for $$NAME and $${NAME}; a single-dollar $NAME reads the environment instead.
     */
    private Map<String, String> projectVariables = new HashMap<String, String>();

    /**
     * A factory together with where it came from,
     * the file extensions (suffixes) it wants to see,
     * and statistics about its analysis.
     */
    public static class FactoryInfo {
        List<String> extensions;
        ICatalogCardFactory factory;
        String path;
        String pathPattern;
        private boolean discoverable;
        private int filesChecked;
        int cacheFilesChecked;
        int pluginsFound;
        int cachePluginsFound;
        double analysisTime;
        double cacheAnalysisTime;

        /**
         * Factories start out discoverable, so analyzeOneFile uses them during ordinary searches.
         */
        public FactoryInfo() {
            // discoverable by default
            setDiscoverable(true);
        }

        public String getName() {
            if (factory != null)
                return factory.getClass().getName();
            return "null";
        }

        public String getSimpleName() {
            if (factory != null)
                return factory.getClass().getSimpleName();
            return "null";
        }

        /**
         * Never null, so callers can iterate without a check.
         */
        public List<String> getExtensions() {
            if (extensions == null)
                return new ArrayList<String>();
            return extensions;
        }

        public ICatalogCardFactory getFactory() {
            return factory;
        }

        public String getFactoryFile() {
            if (path == null)
                return "";
            return path;
        }

        public String getPathPattern() {
            if (pathPattern == null)
                return "";
            return pathPattern;
        }

        public double getAnalysisTime() {
            return analysisTime;
        }

        public int getPluginsFound() {
            return pluginsFound;
        }

        @Override
        public String toString() {
            String result = "";
            // The simple class name is right-aligned in 20 columns. The figures prefixed with "c"
            // are the cache counterparts.
            result = String.format(
                    "%20s %d/c%d files, %d/c%d found, in %.3fs/c%.3fs",
                    factory.getClass().getSimpleName(),
                    filesChecked, cacheFilesChecked,
                    pluginsFound, cachePluginsFound,
                    analysisTime, cacheAnalysisTime
            );
            result = result + " {" + AltString.join(getExtensions(), ",") + "}";
            result = result + "\n";
            return result;
        }

        protected void setAnalysisTime(double analysisTime) {
            this.analysisTime = analysisTime;
        }

        protected void setExtensions(List<String> extensions) {
            this.extensions = extensions;
        }

        protected void setExtensions(String... extensions) {
            this.extensions = Arrays.asList(extensions);
        }

        protected void setFactory(ICatalogCardFactory factory) {
            this.factory = factory;
        }

        protected void setPath(String path) {
            this.path = path;
        }

        protected void setPathPattern(String pathPattern) {
            this.pathPattern = pathPattern;
        }

        protected void setPluginsFound(int pluginsFound) {
            this.pluginsFound = pluginsFound;
        }

        public double getCacheAnalysisTime() {
            return cacheAnalysisTime;
        }

        public void setCacheAnalysisTime(double cacheAnalysisTime) {
            this.cacheAnalysisTime = cacheAnalysisTime;
        }

        public int getCachePluginsFound() {
            return cachePluginsFound;
        }

        public void setCachePluginsFound(int cachePluginsFound) {
            this.cachePluginsFound = cachePluginsFound;
        }

        public int getCacheFilesChecked() {
            return cacheFilesChecked;
        }

        public void setCacheFilesChecked(int cacheFilesChecked) {
            this.cacheFilesChecked = cacheFilesChecked;
        }

        public int getFilesChecked() {
            return filesChecked;
        }

        public void setFilesChecked(int filesChecked) {
            this.filesChecked = filesChecked;
        }

        /**
         * Some factories may be turned off
         * to be invoked only explicitly.
         * This turns off their discovery during pathfinding.
         *
         * @return
         */
        public boolean isDiscoverable() {
            return discoverable;
        }

        public void setDiscoverable(boolean discoverable) {
            this.discoverable = discoverable;
        }
    }

    // values expected in manifest
    private static final String EXTENSIONS = "Extensions";
    /**
     * ICatalogCardFactory and Extensions are read from per-class manifest sections, and
     * EntityLoader from the main section.
     */
    private static final String ICATALOG_CARD_FACTORY = "ICatalogCardFactory";
    private static final String ENTITY_LOADER = "EntityLoader";

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    /**
     * this cache will remember what plugins were found in given path.
     * Later analysis calls can then reuse them.
     *
     * @param cacheDirectory can be relative to current dir
     */
    public void setCacheDirectory(String cacheDirectory) {
        // Caching is on as soon as a directory is set. Relative paths resolve against the current
        // directory, and a trailing slash is added.
        cacheDirectory = AltFile.getAbsolutePath(null, cacheDirectory);
        cacheDirectory = AltFile.ensureTrailingSlash(cacheDirectory);
        this.cacheDirectory = cacheDirectory;
    }

    /**
     * given a factory's name, look thru our collection of factory infos
     * for the one matching.
     * We match on the FQCN first, then case-insensitively on the simple class name.
     *
     * @param factoryName a name, or a FQCN
     *
     * @return the matching factory info, or null
     */
    protected FactoryInfo getFactoryInfo(String factoryName) {
        // An exact class-name match wins over a simple-name match, and within each pass the first
        // registered factory wins. A null name matches nothing.
        if (factoryName == null)
            return null;
        List<FactoryInfo> infos = getFactoryInfos();
        for (FactoryInfo fi : infos) {
            ICatalogCardFactory f = fi.getFactory();
            String s = f.getClass().getName();
            if (factoryName.equals(s)) {
                return fi;
            }
        }
        factoryName = factoryName.toLowerCase();
        for (FactoryInfo fi : infos) {
            ICatalogCardFactory f = fi.getFactory();
            String s = f.getClass().getSimpleName().toLowerCase();
            if (factoryName.equals(s)) {
                return fi;
            }
        }
        return null;
    }

    /**
     * Did you ask that we also descend into the subdirectories
     * of directories where plugins were found?
     *
     * @return
     */
    public boolean isDescendAdjacentDirectories() {
        return descendAdjacentDirectories;
    }

    public void setDescendAdjacentDirectories(boolean descendAdjacentDirectories) {
        this.descendAdjacentDirectories = descendAdjacentDirectories;
    }

    /**
     * Should we examine lone '*.ipx' files
     * when we stumble across one?
     * If this is off, we'll still look for them when we were pointed at them.
     *
     * @return
     */
    public boolean isFindWildcardIpx() {
        return findWildcardIpx;
    }

    public void setFindWildcardIpx(boolean findWildcardIpx) {
        this.findWildcardIpx = findWildcardIpx;
    }
}
