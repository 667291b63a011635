/*
 * Converts catalog cards to and from an XML cache text kept under a cache directory, one cache
 * file per analysed file and factory. writeCacheFile builds the text through cardsToCache and
 * catalogCardToCacheNode, recording the size and last-modified time of the analysed file and of
 * each card's source files. analyseFileFromCache locates that file again, and cacheToCards rejects
 * it when any recorded size or time differs from the disk; otherwise it rebuilds cards through
 * cardNodeToCardInfo. Each rebuilt card holds a CardThawer that runs the factory's real analysis
 * only when the card's object is first requested, and thawers from one cache file share a list so
 * one analysis can fill them all.
 */
package com.torrazo.sopclibrary.conan;

import com.torrazo.entityinterfaces.elementclassext.IElementClassDocumentationInfo;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ECatalogCardTag;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.librarianinterfaces.ICatalogCardFactory;
import com.torrazo.librarianinterfaces.IVersion;
import com.torrazo.sopcmodel.extensions.ICatalogCard2;
import com.torrazo.sopcmodel.util.CatalogCard;
import com.torrazo.sopcmodel.util.MessageLogger;
import com.torrazo.sopcmodel.util.MessageUtils;
import com.torrazo.sopcmodel.util.Version;
import com.torrazo.utilities.AltConsole;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.Utilities;
import com.torrazo.utilities.altNode.AltNode;
import com.torrazo.utilities.altNode.AltNodeXML;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CacheUtils {

   /**
    * Keys for the recorded length and last-modified time, used both on the cache root (for the
    * analysed file) and on each sourceFile node; cacheToCards compares them against the disk.
    */
   public static final String SIZE = "size";
   public static final String TIMESTAMP = "timestamp";

   /**
    * Node names and value keys of the cache XML; the writer and the reader below must use the same
    * names or cached values read back as null.
    */
   public static final String CACHE = "cache";
   public static final String FACTORY = "factory";
   public static final String FILE = "file";
   public static final String SUBTYPE = "subtype";
   public static final String TYPE = "type";
   public static final String VERSION = "version";
   public static final String DESCRIPTION = "description";
   public static final String CATEGORIES = "categories";
   public static final String TAGS = "tags";
   public static final String TAG2 = "tag2";
   public static final String DISPLAY_NAME = "displayName";
   public static final String NAME = "name";
   public static final String CATALOG_CARD = "catalogCard";
   public static final String KEY = "key";
   public static final String VALUE = "value";
   public static final String SOURCE_FILE = "sourceFile";
   public static final String DOCUMENT_URL = "documentUrl";
   public static final String URL = "url";

   /**
    * Joins tags and categories into one string value; the reader splits on it again with
    * String.split, where this text has no regex-special characters, so it matches literally.
    */
   public static final String BREAKER = " /// ";

   //-------------------------------------------------------------------
   protected static String cardsToCache (String cardFile,
                                         Analyzer.FactoryInfo factoryInfo,
                                         List <Catalog.CardInfo> cardInfos,
                                         IMessageLogger logger) {
      if (logger == null) {
         logger = MessageLogger.create ();
      }

      AltNode cache = new AltNode (CACHE);
      long timestamp = getFileTimestamp (cardFile);
      long fileSize = getFileLength (cardFile);

      String factoryName = "";
      if (factoryInfo != null) {
         ICatalogCardFactory factory = factoryInfo.getFactory ();
         if (factory != null) {
            factoryName = factory.getClass ().getSimpleName ();
         }
      }

      cache.setValue (FILE, cardFile);
      cache.setValue (TIMESTAMP, timestamp);
      cache.setValue (SIZE, fileSize);
      cache.setValue (FACTORY, factoryName);

      for (Catalog.CardInfo ci : cardInfos) {
         AltNode cardNode = cardInfoToCacheNode (logger, ci);
         if (cardNode != null) {
            cache.addChild (cardNode);
         }
      }

      String result = AltNodeXML.toXmlString (cache);

      return result;
   }

   /**
    * Delegates with the card and card file taken from the CardInfo; no base directory is passed,
    * so the stored card file path goes to AltFile.getRelativePath with a null base.
    */
   @Deprecated
   //-------------------------------------------------------------------
   public static AltNode cardInfoToCacheNode (IMessageLogger logger,
                                              Catalog.CardInfo ci) {
      ICatalogCard c = ci.getCard ();
      String cardInfoCardFile = ci.getCardFile ();
      AltNode result = catalogCardToCacheNode (logger, c, cardInfoCardFile);
      return result;
   }

   //-------------------------------------------------------------------
   public static AltNode catalogCardToCacheNode (IMessageLogger logger, ICatalogCard c, String cardInfoCardFile) {
      AltNode result = catalogCardToCacheNode (logger, c, cardInfoCardFile, null);
      return result;
   }

   /**
    * could result in null, if error occurs
    */
   //-------------------------------------------------------------------
   public static AltNode catalogCardToCacheNode (IMessageLogger logger, ICatalogCard c,
                                                 String cardInfoCardFile,
                                                 String ipxBaseDir) {

      // The path the card itself reports through ICatalogCard2 wins; the caller's path is used
      // only when the card is not an ICatalogCard2 or reports null.
      String cardFile = null;
      ICatalogCard2 c2 = null;
      if (c instanceof ICatalogCard2) {
         c2 = (ICatalogCard2) c;
      }
      if (c2 != null) {
         cardFile = c2.getCardFile ();
      }
      if (cardFile == null) {
         cardFile = cardInfoCardFile;
      }

      String cardFileRelative = AltFile.getRelativePath (ipxBaseDir, cardFile);

      String name = c.getName ();
      AltNode cardNode = null;
      try {
         String displayName = c.getDisplayName ();
         IVersion versionT = c.getVersion ();
         String version = Version.toString (versionT);
         Class <?> typeT = c.getType ();
         Class<?> subtypeT = c.getSubtype ();
         String type = (typeT != null) ? typeT.getName () : "";
         String subtype = (subtypeT != null) ? subtypeT.getName () : "";
         String description = c.getDescription ();

         // Each tag present on the card becomes "KEY=value", and the pieces are joined with
         // BREAKER, e.g. two tags give "A=x /// B=y"; tags whose value is null are skipped.
         List <String> tagsS = new ArrayList<String> ();
         for (ECatalogCardTag key : ECatalogCardTag.values ()) {
            String value = c.getTag (key);
            if (value != null) {
               String tagString = key + "=" + value;
               tagsS.add (tagString);
            }
         }
         String tags = AltString.join (tagsS, BREAKER);

         Collection <String> categoriesT = c.getCategories ();
         String categories = AltString.join (categoriesT, BREAKER);

         cardNode = new AltNode (CATALOG_CARD, null, AltNode.KIND_ELEMENT);
         cardNode.setValue (NAME, name);
         cardNode.setValue (FILE, cardFileRelative);
         cardNode.setValue (DISPLAY_NAME, displayName);
         cardNode.setValue (VERSION, version);
         cardNode.setValue (DESCRIPTION, description);
         cardNode.setValue (TAGS, tags);
         cardNode.setValue (CATEGORIES, categories);
         cardNode.setValue (TYPE, type);
         cardNode.setValue (SUBTYPE, subtype);
         // Each source file's time and size are read from its absolute path before the path is
         // made relative to the card file; cacheToCards resolves it back against the analysed file
         // and compares both numbers.
         Collection <File> cardSourceFiles = c.getSourceFiles ();
         if (cardSourceFiles != null) {
            for (File cardSourceFile : cardSourceFiles) {
               if (cardSourceFile != null) {
                  String cardSourceFilePath = cardSourceFile.getAbsolutePath ();
                  long sourceFileTimestamp = getFileTimestamp (cardSourceFilePath);
                  long sourceFileSize = getFileLength (cardSourceFilePath);
                  cardSourceFilePath = AltFile.getRelativePath (cardFile, cardSourceFilePath);
                  AltNode sourceFileNode = new AltNode (SOURCE_FILE, null, AltNode.KIND_ELEMENT);
                  sourceFileNode.setValue (FILE, cardSourceFilePath);
                  sourceFileNode.setValue (TIMESTAMP, sourceFileTimestamp);
                  sourceFileNode.setValue (SIZE, sourceFileSize);
                  cardNode.addChild (sourceFileNode);
               }
            }
         }

         // Extra tags, kept in the order getTags2 returns them, and document links exist only on
         // ICatalogCard2, each stored as its own child node.
         if (c2 != null) {
            List <String> tags2 = c2.getTags2 ();
            for (String key : tags2) {
               String value = c2.getTag2 (key);
               AltNode tag2Node = new AltNode (TAG2);
               tag2Node.setValue (KEY, key);
               tag2Node.setValue (VALUE, value);
               cardNode.addChild (tag2Node);
            }

            List <IElementClassDocumentationInfo.IDocumentUrl> docs = c2.getDocumentUrls ();
            if (docs != null) {
               for (IElementClassDocumentationInfo.IDocumentUrl doc : docs) {
                  AltNode docUrlNode = new AltNode (DOCUMENT_URL);
                  docUrlNode.setValue (DISPLAY_NAME, doc.getTitle ());
                  // The doc type is stored by enum constant name; cardNodeToCardInfo turns it back
                  // with Utilities.valueOf.
                  docUrlNode.setValue (TYPE, doc.getType ().name ());
                  docUrlNode.setValue (URL, doc.getUrl ());
                  cardNode.addChild (docUrlNode);
               }
            }
         }
      } catch (Throwable t) {
         MessageUtils.errorF (logger, c, EMessageID.Other,
                              ConanMessages.LOADING_ERROR, name, t.toString () + t.getMessage ());
         cardNode = null;
      }
      return cardNode;
   }

   //-------------------------------------------------------------------
   private static long getFileLength (String filePath) {
      if (!AltFile.isExistingFile (filePath)) {
         return 0;
      }
      File file = new File (filePath);
      long result = file.length ();
      return result;
   }

   //-------------------------------------------------------------------
   private static long getFileTimestamp (String filePath) {
      if (!AltFile.isExistingFile (filePath)) {
         return 0;
      }
      File file = new File (filePath);
      long result = file.lastModified ();
      return result;
   }

   //-------------------------------------------------------------------
   private static String getXmlValue (AltNode node, String key) {
      String result = node.getValue (key);
      if (result == null) {
         // value stored as text inside a child element
         AltNode child = node.getChild (key);
         if (child != null && child.getKind () == AltNode.KIND_ELEMENT) {
            AltNode xmlText = child.getChild (0);
            if (xmlText != null && xmlText.getKind () == AltNode.KIND_TEXT) {
               result = xmlText.getValue ();
            }
         }
      }
      return result;
   }

   //-------------------------------------------------------------------
   protected static List <Catalog.CardInfo> cacheToCards (Analyzer.FactoryInfo factoryInfo,
                                                          String cacheContents,
                                                          IMessageLogger logger) {
      List <Catalog.CardInfo> result = cacheToCards (null, factoryInfo, cacheContents, logger);
      return result;
   }

   //-------------------------------------------------------------------
   private static List <Catalog.CardInfo> cacheToCards (String cacheFilePath,
                                                        Analyzer.FactoryInfo factoryInfo,
                                                        String cacheContents,
                                                        IMessageLogger logger) {

      // Returns null when there is no factory or the text cannot be parsed; a null result means no
      // usable cards, distinct from an empty list for a valid cache with no cards.
      if (factoryInfo == null) {
         return null;
      }
      if (logger == null) {
         logger = MessageLogger.create ();
      }
      List <Catalog.CardInfo> result = new ArrayList<Catalog.CardInfo> ();
      AltNode cacheNode = null;
      try {
         cacheNode = AltNodeXML.xmlFromString (cacheContents);
      } catch (Throwable t) {
         return null;
      }

      // cacheFilePath here is the analysed file whose time and size were stored on the root, not
      // the .cache file itself; a mismatch in either number drops the whole cache.
      if (cacheFilePath != null) {
         factoryInfo.cacheFilesChecked++;
         long fileTimestamp =      getFileTimestamp (cacheFilePath);
         long fileLength =         getFileLength (cacheFilePath);
         long cacheTimestamp =     cacheNode.getValueLong (TIMESTAMP);
         long cacheLength =        cacheNode.getValueLong (SIZE);
         if (fileTimestamp != cacheTimestamp || fileLength != cacheLength) {
            AltConsole.dprint (4,
                               "cache file \"" + cacheFilePath + "\" out of date (timestamp " +
                               fileTimestamp + " vs " + cacheTimestamp + ")");
            return null;
         }
      }

      // Holds each card's resolved source file paths, keyed by the card node objects from the
      // first getChildren call; a card whose node is not found here gets null, and
      // cardNodeToCardInfo then gathers its paths itself.
      Map <AltNode, List <String>> sourceFilePathsByCard = new HashMap<AltNode, List <String>> ();

      // Every source file of every card is checked before any card is built, so one stale source
      // file discards the whole cache. Each card is given the paths of its own source files.
      AltNode[] cardNodes = cacheNode.getChildren (CATALOG_CARD);
      for (AltNode cardNode : cardNodes) {
         List <String> sourceFilePathsForCard = new ArrayList<String> ();
         sourceFilePathsByCard.put (cardNode, sourceFilePathsForCard);
         AltNode[] sourceFileNodes = cardNode.getChildren (SOURCE_FILE);
         for (AltNode sourceFileNode : sourceFileNodes) {
            factoryInfo.cacheFilesChecked++;
            String sourceFilePath = sourceFileNode.getValue (FILE);
            // Stored paths are relative to the analysed file, e.g. "src/A.java" beside "/p/x.jar"
            // resolves against "/p/x.jar" before its time and size are read.
            sourceFilePath = AltFile.getAbsolutePath (cacheFilePath, sourceFilePath);
            sourceFilePathsForCard.add (sourceFilePath);
            long fileTimestamp =    getFileTimestamp (sourceFilePath);
            long fileLength =       getFileLength (sourceFilePath);
            long cacheTimestamp =   sourceFileNode.getValueLong (TIMESTAMP);
            long cacheLength =      sourceFileNode.getValueLong (SIZE);
            if (fileTimestamp != cacheTimestamp || fileLength != cacheLength) {
               AltConsole.dprint (4,
                                  "source file \"" + sourceFilePath + "\" out of date (timestamp " +
                                  fileTimestamp + " vs " + cacheTimestamp + ")");
               return null;
            }
         }
      }

      // The root's file value applies to every card; each card's own file value is used only when
      // the root has none.
      String cardFile = getXmlValue (cacheNode, FILE);

      // One list shared by all thawers made from this cache, so thawing any card also fills its
      // siblings from the same analysis.
      List <CardThawer> clutch = new ArrayList<CardThawer> ();

      AltNode[] catalogCardNodes = cacheNode.getChildren (CATALOG_CARD);
      for (AltNode cardNode : catalogCardNodes) {

         Catalog.CardInfo cardInfo = cardNodeToCardInfo (cardNode, cardFile,
                                                         factoryInfo, logger,
                                                         sourceFilePathsByCard.get (cardNode),
                                                         clutch);
         result.add (cardInfo);
      }

      return result;
   }

   //-------------------------------------------------------------------
   public static Catalog.CardInfo cardNodeToCardInfo (AltNode cardNode,
                                                      String cardFile,
                                                      Analyzer.FactoryInfo factoryInfo,
                                                      IMessageLogger logger,
                                                      List <String> sourceFilePathsForCard,
                                                      List <CardThawer> clutch) {
      String name =         getXmlValue (cardNode, NAME);
      String displayName =  getXmlValue (cardNode, DISPLAY_NAME);
      String version =      getXmlValue (cardNode, VERSION);
      String type =         getXmlValue (cardNode, TYPE);
      String subtype =      getXmlValue (cardNode, SUBTYPE);
      String description =  getXmlValue (cardNode, DESCRIPTION);
      String categories =   getXmlValue (cardNode, CATEGORIES);
      String tags =         getXmlValue (cardNode, TAGS);
      if (cardFile == null) {
         cardFile =           getXmlValue (cardNode, FILE);
      }

      // Type and subtype become null when the class name is empty, missing or cannot be loaded in
      // this class loader.
      Version version1 = Version.create (version);

      Class <?> typeT = classForNameOrNull (type);
      Class <?> subtypeT = classForNameOrNull (subtype);
      if (sourceFilePathsForCard == null) {
         AltNode[] sourceFileNodes = cardNode.getChildren (SOURCE_FILE);
         for (AltNode sfn : sourceFileNodes) {
            String sf = sfn.getValue (FILE);
            if (sf != null) {
               if (sourceFilePathsForCard == null) {
                  sourceFilePathsForCard = new ArrayList<String> ();
               }
               sourceFilePathsForCard.add (sf);
            }
         }
      }

      Map <String, String> tags2 = new LinkedHashMap <String, String> ();
      AltNode[] tag2Nodes = cardNode.getChildren (TAG2);
      for (AltNode t2n : tag2Nodes) {
         String key =   t2n.getValue (KEY);
         String value = t2n.getValue (VALUE);
         tags2.put (key, value);
      }

      // A missing categories value becomes "", which split turns into a one-element array holding
      // the empty string.
      if (categories == null) {
         categories = "";
      }
      String[] categoriesT = categories.split (BREAKER);

      Map <ECatalogCardTag, String> tagsT = new HashMap<ECatalogCardTag, String> ();
      if (tags == null) {
         tags = "";
      }
      // Each piece is split at its first "=" only, so "B=y=z" gives key "B" and value "y=z";
      // pieces without "=", such as the single "" from an empty tags value, are skipped.
      String[] tagsS = tags.split (BREAKER);
      for (String tag : tagsS) {
         String[] parts = tag.split ("=", 2);
         if (parts != null && parts.length == 2) {
            String keyS = parts[0].trim ();
            String valueS = parts[1].trim ();
            // Keys that give no enum constant are reported as a warning and dropped rather than
            // failing the card.
            ECatalogCardTag key = Utilities.valueOf (ECatalogCardTag.class, keyS);
            if (key != null) {
               tagsT.put (key, valueS);
            }
            else {
               MessageUtils.warningF (logger, null, EMessageID.Other, "cache file trouble " + keyS);
            }
         }
      }

      CatalogCard card = CatalogCard.create ();

      card.setName (name);
      card.setDisplayName (displayName);

      card.setVersion (version1);

      card.setDescription (description);
      card.setCategories (categoriesT);
      card.setTags (tagsT);
      card.setType (typeT);
      card.setSubtype (subtypeT);
      card.setSourceFiles (sourceFilePathsForCard);
      card.setTags2 (tags2);
      card.setFilePath (cardFile);
      if (factoryInfo != null) {
         card.setFactoryName (factoryInfo.getSimpleName ());
      }

      AltNode[] docNodes = cardNode.getChildren (DOCUMENT_URL);
      for (AltNode docNode : docNodes) {
         String title = docNode.getValue (DISPLAY_NAME);
         String docType = docNode.getValue (TYPE);
         // An unknown doc type name gives a null constant, which is passed on to addDocumentUrl
         // unchanged.
         IElementClassDocumentationInfo.IDocumentUrl.EDocType eDocType =
           Utilities.valueOf (IElementClassDocumentationInfo.IDocumentUrl.EDocType.class, docType);
         String url = docNode.getValue (URL);
         card.addDocumentUrl (title, eDocType, url);
      }

      Catalog.CardInfo cardInfo = Catalog.CardInfo.create ();

      cardInfo.setCard (card);
      cardInfo.setCardFile (cardFile);
      cardInfo.setFactory (factoryInfo);
      // Marked unloaded: only the thawer sets it to true once the factory has produced a matching
      // live card.
      cardInfo.setLoaded (false);

      CardThawer thawer = CardThawer.create (cardInfo, factoryInfo, cardFile);
      card.setObjectGetter (thawer);

      // Without a clutch the thawer matches only its own card; with one, it registers itself so
      // any sibling's thaw can fill it.
      if (clutch != null) { 
         clutch.add (thawer);
         thawer.setClutch (clutch);
      }

      return cardInfo;
   }

   // returns null if no cache dir is defined or no usable cache file exists
   //-------------------------------------------------------------------
   public static List <Catalog.CardInfo> analyseFileFromCache (String cacheDirectory,
                                                               String filepath,
                                                               Analyzer.FactoryInfo factoryInfo,
                                                               IMessageLogger logger) {
      double t1 = System.currentTimeMillis ();

      if (cacheDirectory == null) {
         return null;
      }

      if (!AltFile.isExistingDirectory (cacheDirectory)) {
         return null;
      }

      // The cache file lives under a subfolder named after the factory class, so two factories
      // analysing the same file keep separate caches.
      ICatalogCardFactory factory = factoryInfo.getFactory ();
      String cacheFilePath = concoctCacheFilepath (cacheDirectory, filepath, factory);
      if (!AltFile.isExistingFile (cacheFilePath)) {
         return null;
      }

      String cacheFilePathDisplay = justNameAndParent (cacheFilePath);

      MessageUtils.progressF (logger, ConanMessages.MESSAGE_READING_CACHE, cacheFilePathDisplay);
      String cacheContents = AltFile.readFile (cacheFilePath);
      // The analysed file's path, not the cache file's, is passed so the root timestamp and size
      // are compared with the file that was analysed.
      List <Catalog.CardInfo> cardInfos = cacheToCards (filepath, factoryInfo, cacheContents, logger);

      double t2 = System.currentTimeMillis ();
      double cardsCacheAnalysisTime = (t2 - t1) / 1000.0;

      factoryInfo.cacheFilesChecked++;
      factoryInfo.cacheAnalysisTime += cardsCacheAnalysisTime;
      if (cardInfos != null) {
         factoryInfo.cachePluginsFound += cardInfos.size ();
      }

      return cardInfos;
   }

   //-------------------------------------------------------------------
   private static String concoctCacheFilepath (String cacheDirectory, String filepath,
                                               ICatalogCardFactory factory) {
      filepath = AltFile.getAbsolutePath (null, filepath);
      String factoryName = factory.getClass ().getSimpleName ();
      String cacheFilename = concoctCacheFilename (filepath);
      cacheDirectory = AltFile.ensureTrailingSlash (cacheDirectory);
      String cacheFilepath = cacheDirectory + factoryName + "/" + cacheFilename;
      return cacheFilepath;
   }

   //-------------------------------------------------------------------
   public static String writeCacheFile (String cacheDirectory,
                                        String filepath,
                                        Analyzer.FactoryInfo factoryInfo,
                                        List <Catalog.CardInfo> cardInfos,
                                        IMessageLogger logger
                                       ) {
      ICatalogCardFactory factory = factoryInfo.getFactory ();
      String cacheFilePath = concoctCacheFilepath (cacheDirectory, filepath, factory);

      // The progress message shows the analysed file's parent and name, not the cache file's.
      String cacheFilePathDisplay = justNameAndParent (filepath);

      MessageUtils.progressF (logger, ConanMessages.MESSAGE_WRITING_CACHE,
                              cacheFilePathDisplay);

      cacheDirectory = AltFile.getAbsolutePath (null, cacheDirectory);
      cacheDirectory = AltFile.ensureTrailingSlash (cacheDirectory);

      String cacheFileContents = cardsToCache (filepath, factoryInfo,
                                               cardInfos, logger
                                              );
      if (cacheFileContents == null) {
         String factoryName = factoryInfo.getFactory ().getClass ().getSimpleName ();
         MessageUtils.warningF (logger, null, EMessageID.Other,
                                ConanMessages.CACHE_WRITE_FAILED,
                                factoryName, "");
         return null;
      }

      // The cache file path, not the directory, is handed to ensureDirectory; a false result skips
      // writing and makes the method return null.
      boolean ensuredCacheDirectory = AltFile.ensureDirectory (cacheFilePath);
      if (!ensuredCacheDirectory) {
         MessageUtils.warningF (logger, null, EMessageID.Other,
                                ConanMessages.CACHE_DIRECTORY_UNUSABLE,
                                cacheFilePath);
         cacheFilePath = null;
      }
      else {
         try {
            AltFile.writeFileX (cacheFilePath, cacheFileContents);
         } catch (IOException e) {
            String eString = e.toString ();
            MessageUtils.warningF (logger, null, EMessageID.Other,
                                   ConanMessages.CACHE_WRITE_FAILED,
                                   cacheFilePath, eString);
            cacheFilePath = null;
         }
      }

      // notes.txt is written into the cache root from the bundled cacheNotes.txt resource even
      // when the cache file itself could not be written.
      if (cacheDirectory != null) {
         String notesTxtPath = cacheDirectory + "notes.txt";
         String notesTxt = AltFile.readResource (CacheUtils.class, "cacheNotes.txt");
         if (notesTxt != null) {
            AltFile.writeFile (notesTxtPath, notesTxt);
         }
      }

      return cacheFilePath;
   }

   //-------------------------------------------------------------------
   private static String justNameAndParent (String filePath) {
      String parentDir = AltFile.getParent (filePath);
      parentDir = AltFile.ensureTrailingSlash (AltFile.getName (parentDir));
      String result = AltFile.getName (filePath);
      result = parentDir + result;
      return result;
   }

   //-------------------------------------------------------------------
   protected static String concoctCacheFilename (String filepath) {
      String cacheFilename = AltFile.getAbsolutePath (null, filepath);
      cacheFilename = cacheFilename.toLowerCase ();
      // non-ASCII letters are dropped here
      cacheFilename = cacheFilename.replaceAll ("[^a-z0-9\\-_./]+", "");
      cacheFilename = cacheFilename.replaceAll ("^[^a-z0-9]+", "");
      cacheFilename = cacheFilename.replaceAll ("/", "_") + ".cache";
      return cacheFilename;
   }

   //-------------------------------------------------------------------
   private static class CardThawer implements CatalogCard.IObjectGetter {
      public static CardThawer create (Catalog.CardInfo coldCardInfo,
                                       Analyzer.FactoryInfo info,
                                       String filepath) {
         CardThawer result = new CardThawer ();
         result.coldCardInfo = coldCardInfo;
         result.factoryInfo = info;
         result.filepath = filepath;
         return result;
      }

      /**
       * Becomes true only when a matching analysed card was found; until then every getObject call
       * repeats the analysis.
       */
      private boolean thawed = false;
      private Object object = null;
      private Catalog.CardInfo coldCardInfo = null;
      private Analyzer.FactoryInfo factoryInfo = null;
      private String filepath = null;
      /**
       * Shared with every thawer created from the same cache text; null when the card was rebuilt
       * on its own.
       */
      private List <CardThawer> clutch = null;

      @Override
      //-------------------------------------------------------------------
      public <T> T getObject (Class <T> klazz, IMessageLogger logger) {
         // Once thawed, later calls return the cached object without analysing again; before that,
         // a missing factory info returns null.
         if (!thawed) {
            double t1 = System.currentTimeMillis ();
            Analyzer.FactoryInfo fi = factoryInfo;
            if (fi != null) {
               ICatalogCardFactory factory = fi.getFactory ();
               if (filepath == null) {
                  filepath = "";
               }
               File file = new File (filepath);
               Collection <ICatalogCard> cards = factory.analyseFile (file, logger);
               ICatalogCard coldCard = null;
               if (coldCardInfo != null) {
                  coldCard = coldCardInfo.getCard ();
               }
               // A missing card file is reported against the cached card, but the factory's result
               // is still used.
               if (!AltFile.isExistingFile (filepath)) {
                  MessageUtils.errorF (logger, coldCard, EMessageID.Other,
                                       ConanMessages.MISSING_FILE, filepath);
               }
               if (cards != null) {

                  int cardCount = cards.size ();
                  boolean requiresVersionMatch = false;

                  // When several analysed cards share the cached card's name, type and subtype,
                  // the version must also match; e.g. two cards "Foo" at 1.0 and 2.0 in one file
                  // set requiresVersionMatch so the 2.0 cache entry never takes the 1.0 object.
                  if (cardCount > 1) {
                     int matchCount = 0;
                     String coldCardName = coldCard.getName ();
                     if (coldCardName == null) {
                        coldCardName = "";
                     }
                     Class coldCardType = coldCard.getType ();
                     Class coldCardSubtype = coldCard.getSubtype ();
                     for (ICatalogCard card : cards) {
                        if (coldCardName.equals (card.getName ()) &&
                            coldCardType == card.getType () &&
                            coldCardSubtype == card.getSubtype ()) {
                           matchCount++;
                        }
                        if (matchCount > 1) {
                           requiresVersionMatch = true;
                        }
                     }
                  }

                  for (ICatalogCard card : cards) {
                     thaw1Card (card, logger, requiresVersionMatch);
                  }
                  // The thaw time is added, in seconds, to the factory's analysis time, and every
                  // analysed card counts as found, whether or not it matched.
                  double t2 = System.currentTimeMillis ();
                  double thawTime = (t2 - t1) / 1000.0;
                  factoryInfo.setAnalysisTime (factoryInfo.getAnalysisTime () + thawTime);
                  factoryInfo.setPluginsFound (factoryInfo.getPluginsFound () + cardCount);
               }
            }
         }
         // Unchecked cast: the caller's klazz is not checked, and the result is null whenever no
         // analysed card matched.
         return (T) object;
      }

      void setClutch (List <CardThawer> clutch) {
         this.clutch = clutch;
      }

      /**
       * Copies an analysed card's object to every thawer whose cached card it matches. Alone, the
       * match is by name, type and subtype, with the version required only when
       * requiresVersionMatch is set; a differing version then still thaws but logs a warning. With
       * a clutch, cardMatch also demands equal versions and requiresVersionMatch is ignored.
       */
      private void thaw1Card (ICatalogCard card, IMessageLogger logger, boolean requiresVersionMatch) {
         Class <?> cardType = card.getType ();
         if (clutch == null) {
            ICatalogCard coldCard = coldCardInfo.getCard ();
            String cardName = card.getName ();
            String coldCardName = coldCard.getName ();
            Class <?> coldCardType = coldCard.getType ();
            Class <?> cardSubtype = card.getSubtype ();
            Class <?> coldCardSubtype = coldCard.getSubtype ();
            IVersion cardVersion = card.getVersion ();
            IVersion coldCardVersion = coldCard.getVersion ();
            if (seq (cardName, coldCardName) &&
                cardType == coldCardType &&
                cardSubtype == coldCardSubtype) {

               boolean versionMatch = Version.equals (cardVersion, coldCardVersion);

               if (versionMatch || !requiresVersionMatch) { // the second will be for two similar cards from the same file
                  this.object = card.getObject (cardType);

                  this.thawed = true;
                  this.coldCardInfo.setLoaded (true);

                  if (!versionMatch) {
                     MessageUtils.warningF (logger, card, EMessageID.Other,
                                            ConanMessages.VERSION_MISMATCH,
                                            Version.toString (coldCardVersion),
                                            Version.toString (cardVersion));
                  }
               }
            }
         }
         else {
            // One analysis fills every sibling thawer, so sibling cards already thawed here skip
            // their own analysis later.
            for (CardThawer siblingThawer : clutch) {
               Catalog.CardInfo siblingCardInfo = siblingThawer.coldCardInfo;
               ICatalogCard siblingCard = siblingCardInfo.getCard ();
               if (siblingCard != null && cardMatch (card, siblingCard)) {
                  siblingThawer.object = card.getObject (cardType);
                  siblingThawer.thawed = true;
                  siblingThawer.coldCardInfo.setLoaded (true);
               }
            }
         }
      }

      /**
       * Multi-line debug text with the cached card's name (when known), the card file, the thawed
       * flag and the factory's simple class name, or "(none)" without factory info.
       */
      public String toString () {
         String name = null;
         if (coldCardInfo != null) {
            ICatalogCard card = coldCardInfo.getCard ();
            if (card != null) {
               name = card.getName ();
            }
         }
         String result = "";
         if (name != null) {
            result += "cardThawer name: " + name + '\n';
         }
         result += "cardThawer file: " + filepath + '\n';
         result += "cardThawer thawed: " + thawed + '\n';
         String factoryName = null;
         if (factoryInfo != null) {
            factoryName = factoryInfo.getFactory ().getClass ().getSimpleName ();
         }
         else {
            factoryName = "(none)";
         }
         result += "cardThawer factory: " + factoryName + '\n';
         return result;
      }
   }

   /**
    * Null-safe string equality: two nulls are equal, one null is unequal to any string.
    */
   static boolean seq (String s1, String s2) {
      if (s1 == s2) {
         return true;
      }
      if (s1 == null && s2 != null) {
         return false;
      }
      if (s1 != null && s2 == null) {
         return false;
      }
      boolean result = s1.equals (s2);
      return result;
   }

   //-------------------------------------------------------------------
   static boolean cardMatch (ICatalogCard card1, ICatalogCard card2) {
      String name1 = card1.getName ();
      String name2 = card2.getName ();
      boolean nameEqual = seq (name1, name2);
      if (!nameEqual) {
         return false;
      }
      IVersion version1 = card1.getVersion ();
      IVersion version2 = card2.getVersion ();
      int versionCompare = Version.compare (version1, version2);
      if (versionCompare != 0) {
         return false;
      }
      Class <?> type1 = card1.getType ();
      Class <?> type2 = card2.getType ();
      if (type1 != type2) {
         return false;
      }
      Class <?> subtype1 = card1.getSubtype ();
      Class <?> subtype2 = card2.getSubtype ();
      if (subtype1 != subtype2) {
         return false;
      }
      return true;
   }

   //-------------------------------------------------------------------
   private static Class <?> classForNameOrNull (String className) {
      Class <?> result = null;
      try {
         result = Class.forName (className);
      } catch (Throwable e) {
      }
      return result;
   }
}
